/*
 * Runs the app's sync end to end under Robolectric against an in-process ApiServer, checking
 * results in the local content provider and in the server's library maps. Before each test the
 * server is started, the account is signed in, and the server library is seeded with four
 * documents, a group, a folder, one file with bytes and one annotation. Each test then runs
 * sync(), a FullSyncRequest or an interactor, and reads the outcome back. The work runs on several
 * threads: the service, SyncOperationInteractor.backgroundExecutor and the downloader's
 * databaseExecutor. So the helpers queue a latch task on an executor, or idle the main looper, to
 * know that earlier work has finished. goOffline and goOnline must bracket offline edits in that
 * order, with the NetworkInfo from the first passed to the second.
 */
package com.evmetor.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.DocumentFileLoader;
import com.evmetor.content.DocumentXLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.FoldersTable;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.interactor.FileInsertFromLocalFileInteractor;
import com.evmetor.interactor.FolderInsertInteractor;
import com.evmetor.interactor.PdfAnnotationInsertInteractor;
import com.evmetor.interactor.ReadPositionInsertInteractor;
import com.evmetor.model.DocumentFile;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.document.pdf_reader.PdfReaderTest;
import com.evmetor.ui.root.StartTest;
import com.evmetor.util.FileUtils;
import com.evmetor.widget.FileDownloadView;
import com.evmetor.interactor.SyncOperationInteractor;
import com.evmetor.sdk.model.Document;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import apiserver.ApiServer;

/** The sync's jobs, run by the app's SyncService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * Started anew in signIn for every test; tests change its library maps directly to decide what
     * the next sync will see.
     */
    private ApiServer server;
    private Application app;
    /**
     * Profile id of the signed-in account, read from the server state. put() stamps it as owner,
     * and the annotation and read-position fixtures use it as profile_id.
     */
    private String me;

    @Before
    public void signIn() throws Exception {
        server = StartTest.startServerAndHost();
        me = server.state.accountByEmail("ada@example.org").profileId;
        app = RuntimeEnvironment.getApplication();
        StartTest.signInWithPassword();
        // The fixtures match aFullSyncPullsTheLibrary: d1 and d2 are personal, d3 is trashed, and
        // d4 belongs to g1. d1 is also filed in f1 and owns file1 and annotation a1.
        put(server.library.documents, "{id:'d1', title:'Photosynthesis', type:'journal', notes:'Light', created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}");
        put(server.library.documents, "{id:'d2', title:'Respiration', type:'journal', created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}");
        put(server.library.documents, "{id:'d3', title:'Old notes', trashed:true, created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}");
        put(server.library.groups, "{id:'g1', name:'Botany lab', access_level:'private', role:'member', tags:['plants'], disciplines:[], owning_profile_id:'someone', created:'2020-01-01T00:00:00.000Z'}");
        // Lists the signed-in profile among g1's members next to its owning profile, so the group
        // and its document d4 belong to this account's library.
        server.library.groupMembers.put("g1", new ArrayList<>(List.of("someone", me)));
        put(server.library.documents, "{id:'d4', group_id:'g1', title:'Stomata', created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z'}");
        put(server.library.folders, "{id:'f1', name:'Plants', added:'2020-01-01T00:00:00.000Z'}");
        // Only d1 is in f1, which is why a single title has fk_folder_local_id set after the first
        // sync.
        server.library.folderDocuments.put("f1", new ArrayList<>(List.of("d1")));
        // The filehash 'abc' is the same as annotation a1's filehash, which ties the annotation to
        // this file.
        put(server.library.files, "{id:'file1', document_id:'d1', file_name:'photo.pdf', filehash:'abc', size:3, mime_type:'application/pdf', added:'2020-01-01T00:00:00.000Z'}");
        // The bytes served for file1. withDownloadsOnSyncTheFilesComeToo compares the downloaded
        // copy with them, and the read-position test replaces them with a three-page PDF.
        server.library.fileBytes.put("file1", "%PDF-1.4 photosynthesis".getBytes(StandardCharsets.US_ASCII));
        put(server.library.annotations, "{id:'a1', document_id:'d1', profile_id:'" + me + "', type:'sticky_note', text:'Check', filehash:'abc', "
                + "created:'2020-01-01T00:00:00.000Z', last_modified:'2020-01-01T00:00:00.000Z', privacy_level:'private', "
                + "positions:[{top_left:{x:1,y:2}, bottom_right:{x:3,y:4}, page:1}]}");
    }

    /**
     * Parses the lenient JSON written above (single quotes, unquoted keys) and stores it under its
     * id. Putting an object whose id is already present replaces the stored one.
     */
    private void put(java.util.Map<String, JsonObject> items, String json) {
        JsonObject item = JsonParser.parseString(json).getAsJsonObject();
        // Only top-level items get an owner. For example, d1, f1 and g1 get owner = me, while d4
        // (group_id), file1 and a1 (document_id) do not.
        if (!item.has("group_id") && !item.has("document_id")) item.addProperty("owner", me);
        items.put(item.get("id").getAsString(), item);
    }

    @After
    public void stopServer() throws InterruptedException {
        // Stops the server started in signIn, so the next test begins with its own instance.
        StartTest.stopWhenIdle(server);
    }

    /** Runs one sync on the service, as BaseActivity starts it, and waits for its end. */
    private void sync() throws InterruptedException {
        // Builds a new service instance on each call. create() runs onCreate before sync() is
        // called.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.sync();
        // Polls up to 1000 times, sleeping 10 ms each time (about 10 s), while idling the main
        // looper so the service's main-thread posts run. The assertion below fails if the service
        // never stops itself within that time.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle delivers anything the service posted just before it stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        Intent end = null;
        // Scans every broadcast the app has sent, including those of earlier syncs in the same
        // test, and keeps the last one whose event key is above 1, so the newest end wins. If
        // there is none, end stays null and the assertion below throws.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (SyncServiceBroadcaster.SYNC_SERVICE_BROADCAST_ACTION.equals(sent.getAction()) && sent.getIntExtra("syncEventKey", -1) > 1) end = sent;
        }
        // the service's last word: completed (2), not failed
        assertEquals(end.getStringExtra("errorMessage"), 2, end.getIntExtra("syncEventKey", -1));
    }

    /** Edits then made through the interactors are stored locally only. */
    private NetworkInfo goOffline() {
        // With a null active network, any code that asks the ConnectivityManager sees no
        // connection. The previous info is returned so that goOnline can restore it.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return network;
    }

    private void goOnline(NetworkInfo network) throws InterruptedException {
        // the interactors' own pushes, queued on their executor, have found no network
        CountDownLatch queued = new CountDownLatch(1);
        // The latch task is queued behind the interactors' pushes, so those pushes have already
        // run without a network. Restoring the network before this point could let them reach the
        // server, and the later check that the server still has the old title would then fail.
        SyncOperationInteractor.backgroundExecutor.execute(queued::countDown);
        queued.await();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private Uri localUri(Uri table, String idColumn, String remoteIdColumn, String remoteId) {
        // Finds the local id of the row whose remote-id column equals remoteId and appends it to
        // the table URI; for example "d1" gives the documents URI plus d1's _document_id. get(0)
        // throws if no row matches, as happens before the first sync.
        return Uri.withAppendedPath(table, column(table, idColumn, remoteIdColumn + "=?", remoteId).get(0));
    }

    /**
     * Returns a single column as strings, sorted by that same column, so expected lists are
     * written in that order. Integer columns come back as their text, such as "3". A null
     * selection returns every row.
     */
    private List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, args, column)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /** Opens the document as the library list does and taps its file, as a person does to read it. */
    private DocumentActivity tapTheFileOf(String documentId) throws InterruptedException {
        // Called before the activity is built; the activity below opens on the local URI of the
        // given remote document.
        StartTest.host();
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, DocumentActivity.createIntentForViewingDocument(app,
                localUri(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "_document_id", "document_remote_id", documentId), false)).setup().get();
        // The click goes to the parent of the download view, which is where the tap is made.
        StartTest.waitFor(() -> activity.findViewById(R.id.downloadView) != null);
        ((View) activity.findViewById(R.id.downloadView).getParent()).performClick();
        return activity;
    }

    /** Waits for the downloader's last progress write. */
    private void downloadEnded() throws InterruptedException {
        // Uses the same latch pattern on the downloader's database executor, then idles the main
        // looper so that results posted back from that write are handled too.
        CountDownLatch written = new CountDownLatch(1);
        EvmetorApplication.getDownloader().databaseExecutor.execute(written::countDown);
        written.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFullSyncPullsTheLibrary() throws Exception {
        sync();

        // fk_group_id = 0 is the personal library, and trashed = 0 leaves out d3, so only d1 and
        // d2 remain, in title order.
        assertEquals(List.of("Photosynthesis", "Respiration"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "fk_group_id=0 AND trashed=0"));
        assertEquals(List.of("Old notes"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "trashed=1"));
        // The subquery turns the remote group id g1 into its local _id, so only d4 is matched.
        assertEquals(List.of("Stomata"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "fk_group_id=(SELECT _id FROM groups_table WHERE group_id=?)", "g1"));
        assertEquals(List.of("Plants"), column(EvmetorContentProvider.FOLDERS_CONTENT_URI, "name", null));
        assertEquals(List.of("Photosynthesis"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "fk_folder_local_id IS NOT NULL"));
        assertEquals(List.of("file1"), column(EvmetorContentProvider.FILES_CONTENT_URI, "file_remote_id", null));
        assertEquals(List.of("Check"), column(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, "text", null));
    }

    @Test
    public void aFirstSyncStoresTheServersReadPositionAndTheReaderOpensOnItsPage() throws Exception {
        // Serves a three-page PDF so that the reader can open on page 3.
        server.library.fileBytes.put("file1", Files.readAllBytes(PdfReaderTest.pdf("one", "two", "three").toPath()));
        // A server read position for file1 at page 3, which the first sync must store locally.
        server.library.readPositions.add(JsonParser.parseString("{id:'r1', file_id:'file1', profile_id:'" + me + "', page:3, "
                + "vertical_position:0, date:'2020-01-02T00:00:00.000Z'}").getAsJsonObject());

        sync();

        assertEquals(List.of("3"), column(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, "read_position_page", null));
        DocumentActivity activity = tapTheFileOf("d1");
        StartTest.waitFor(() -> activity.findReaderFragment() != null && activity.findReaderFragment().pdfFragment != null
                && activity.findReaderFragment().pdfFragment.getDocument() != null);
        // The stored page is 3, and the test expects page index 2, so the reader's index counts
        // from zero.
        StartTest.waitFor(() -> activity.findReaderFragment().pdfFragment.getPageIndex() == 2);
        // Lets the download started by the tap finish writing before the final wait and the
        // teardown.
        downloadEnded();
        // the details reload once the file is stored
        StartTest.waitFor(() -> ((FileDownloadView) activity.findViewById(R.id.downloadView)).downloadState == 101);
    }

    @Test
    public void aRefusedDownloadShowsTheServersMessage() throws Exception {
        sync();
        // Set after the sync, so file1 is already in the local library when the server refuses to
        // hand over its bytes with this message.
        server.library.unavailableFiles.put("file1", "This article may not be shared in your country");

        tapTheFileOf("d1");

        // The server's message reaches the user as the text of a notification. The wait ends once
        // any posted notification carries it.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StartTest.waitFor(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "This article may not be shared in your country".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // Lets the downloader finish its database work before the server is stopped.
        downloadEnded();
    }

    @Test
    public void withDownloadsOnSyncTheFilesComeToo() throws Throwable {
        // the request the service runs when the setting is on (through the service, its progress
        // and end broadcasts can come in one main-looper turn, and Robolectric hands both to the
        // one instance of the manifest's receiver: "Broadcast already finished")
        new FullSyncRequest(app, EvmetorApplication.getRequestsFactoryEx(), new DatabaseUpdater(app), true).sync();
        // the downloader writes each file's progress on its own database thread
        CountDownLatch written = new CountDownLatch(1);
        // Only one task is queued, after the sync has returned; once it has run, the earlier
        // progress writes on that executor are done.
        EvmetorApplication.getDownloader().databaseExecutor.execute(written::countDown);
        written.await();
        shadowOf(Looper.getMainLooper()).idle();

        Uri photo = localUri(EvmetorContentProvider.FILES_CONTENT_URI, "_file_id", "file_remote_id", "file1");
        // The test expects file1's download_progress to read "101" once its bytes are stored.
        assertEquals(List.of("101"), column(photo, "download_progress", null));
        // file_system_name is the name of the stored copy inside the current files folder, and its
        // bytes must equal the server's.
        File downloaded = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), column(photo, "file_system_name", null).get(0));
        assertArrayEquals(server.library.fileBytes.get("file1"), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void editsMadeOfflineArePushedByTheNextSync() throws Exception {
        // The first sync creates d1's local row, which the offline edit below changes.
        sync();
        Uri photosynthesis = localUri(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "_document_id", "document_remote_id", "d1");
        NetworkInfo network = goOffline();

        // The builder sets only title and notes, which are exactly the two fields checked on the
        // server afterwards.
        Document edit = new Document.Builder().setTitle("Photosynthesis in algae").setNotes("Light and dark").build();
        new DocumentUpdateInteractor(app, EvmetorApplication.getRequestsFactoryEx())
                .executeBlocking(new DocumentUpdateInteractor.Params(photosynthesis, edit, null, null));
        new FolderInsertInteractor(app, EvmetorApplication.getRequestsFactoryEx())
                .executeBlocking(new FolderInsertInteractor.Params("Algae", 0L, FoldersTable.NON_FOLDER_LOCAL_ID));
        goOnline(network);
        // Shows that the offline edit has not reached the server yet, so the change seen after the
        // next sync must come from that sync.
        assertEquals("Photosynthesis", server.library.documents.get("d1").get("title").getAsString());

        sync();

        JsonObject pushed = server.library.documents.get("d1");
        assertEquals("Photosynthesis in algae", pushed.get("title").getAsString());
        assertEquals("Light and dark", pushed.get("notes").getAsString());
        List<String> folders = new ArrayList<>();
        server.library.folders.values().forEach(folder -> folders.add(folder.get("name").getAsString()));
        // The comparison uses the iteration order of the server's folders map: the seeded Plants
        // first, then Algae pushed by the sync.
        assertEquals(List.of("Plants", "Algae"), folders);
    }

    @Test
    public void aFileAnAnnotationAndAReadPositionMadeOfflineArePushedByTheNextSync() throws Exception {
        sync();
        Uri respiration = localUri(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "_document_id", "document_remote_id", "d2");
        Uri photo = localUri(EvmetorContentProvider.FILES_CONTENT_URI, "_file_id", "file_remote_id", "file1");
        byte[] pdf = "%PDF-1.4 respiration".getBytes(StandardCharsets.US_ASCII);
        // Writes the PDF into the files folder under the same name that is passed to the file
        // interactor below.
        Files.write(new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), "respiration.pdf").toPath(), pdf);
        NetworkInfo network = goOffline();

        // The params are the local id of d2 (the last segment of its URI), the mime type, the
        // SHA-1 of the bytes, their length and the stored file name.
        new FileInsertFromLocalFileInteractor(app, EvmetorApplication.getRequestsFactoryEx()).executeBlocking(new FileInsertFromLocalFileInteractor.Params(
                Long.parseLong(respiration.getLastPathSegment()), "application/pdf", FileUtils.getStreamSha1(new ByteArrayInputStream(pdf)), pdf.length, "respiration.pdf", null));
        // Loads file1 as a DocumentFile through its owning document: the file URI gives the
        // document's local id, that gives the DocumentX, and its files give file1. The highlight
        // below is attached to this file.
        DocumentFile file = DocumentXLoader.loadDocumentX(app, Uri.withAppendedPath(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                String.valueOf(DocumentFileLoader.loadDocumentFile(app, photo).getDocumentLocalId()))).getFiles().getFile("file1");
        new PdfAnnotationInsertInteractor(app, EvmetorApplication.getRequestsFactoryEx()).executeBlocking(new PdfAnnotationInsertInteractor.Params(
                file, Annotation.Type.HIGHLIGHT, 0xffff00, "Chlorophyll", me, new Annotation.Position(new Point(1, 2), new Point(3, 4), 2)));
        // Stores a read position at page 5 for file1 while offline; the assertions below expect
        // page 5 on the server.
        new ReadPositionInsertInteractor(app, EvmetorApplication.getRequestsFactoryEx()).executeBlocking(new ReadPositionInsertInteractor.Params(photo, 5, 120));
        goOnline(network);
        // Counts the notifications sent so far, so that the check after the sync looks only at
        // URIs notified during it.
        int notified = shadowOf(app.getContentResolver()).getNotifiedUris().size();
        sync();

        // The upload is found by its document_id d2; get() throws if the sync created no such
        // file.
        JsonObject uploaded = server.library.files.values().stream().filter(f -> f.get("document_id").getAsString().equals("d2")).findFirst().get();
        assertArrayEquals(pdf, server.library.fileBytes.get(uploaded.get("id").getAsString()));
        // d2's local file row now carries the remote id the server gave to the upload.
        assertEquals(List.of(uploaded.get("id").getAsString()), column(EvmetorContentProvider.FILES_CONTENT_URI, "file_remote_id", "fk_document_local_id=?", respiration.getLastPathSegment()));
        // the file's observers hear of its new remote id
        Uri uploadedFile = localUri(EvmetorContentProvider.FILES_CONTENT_URI, "_file_id", "file_remote_id", uploaded.get("id").getAsString());
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().subList(notified, shadowOf(app.getContentResolver()).getNotifiedUris().size())
                .stream().anyMatch(n -> n.uri.equals(uploadedFile)));
        JsonObject highlight = server.library.annotations.values().stream().filter(a -> a.get("type").getAsString().equals("highlight")).findFirst().get();
        assertEquals("Chlorophyll", highlight.get("text").getAsString());
        assertEquals(2, highlight.getAsJsonArray("positions").get(0).getAsJsonObject().get("page").getAsInt());
        assertEquals(List.of(highlight.get("id").getAsString()), column(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, "annotation_id", "text=?", "Chlorophyll"));
        // Exactly one read position exists on the server, the one pushed for file1 at page 5.
        assertEquals(1, server.library.readPositions.size());
        assertEquals("file1", server.library.readPositions.get(0).get("file_id").getAsString());
        assertEquals(5, server.library.readPositions.get(0).get("page").getAsInt());
    }

    @Test
    public void anEditMadeOnlineIsPushedAtOnce() throws Exception {
        sync();
        Uri respiration = localUri(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "_document_id", "document_remote_id", "d2");

        new DocumentUpdateInteractor(app, EvmetorApplication.getRequestsFactoryEx())
                .executeBlocking(new DocumentUpdateInteractor.Params(respiration, new Document.Builder().setNotes("Mitochondria").build(), null, null));
        CountDownLatch pushed = new CountDownLatch(1);
        // The online update queues its push on this executor, so the latch task runs after that
        // push.
        SyncOperationInteractor.backgroundExecutor.execute(pushed::countDown);
        pushed.await();

        assertEquals("Mitochondria", server.library.documents.get("d2").get("notes").getAsString());
        // A doc_sync_state of 0 means no local change is still pending, so the push has cleared
        // the flags.
        assertEquals(List.of("0"), column(respiration, "doc_sync_state", null));
    }

    @Test
    public void aDocumentDeletedOnTheServerLeavesTheLibrary() throws Exception {
        sync();
        server.library.documents.remove("d2");
        // Removing d2 and recording its deletion on the server is what the next sync must apply by
        // dropping the local row.
        server.library.deleted("documents", "d2", me, null);

        sync();

        assertEquals(List.of("Photosynthesis"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "fk_group_id=0 AND trashed=0"));
    }

    @Test
    public void waitingForASyncJustStartedLastsUntilItHasPulledTheLibrary() throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // as the settings' database reset waits, off the main thread, asked while the sync starts
        Thread waiting = new Thread(service::waitUntilFinished);
        // While this block holds the service's lock, the sync is started and the waiter is left
        // BLOCKED entering a monitor. This ensures it has asked only after sync() began.
        synchronized (service) {
            service.sync();
            waiting.start();
            while (waiting.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
        }
        // The sync needs main-looper turns to progress, so the looper is idled between short joins
        // until the waiter returns.
        while (waiting.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiting.join(10);
        }

        // By the time waitUntilFinished returned, the personal documents must already be stored.
        assertEquals(List.of("Photosynthesis", "Respiration"), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", "fk_group_id=0 AND trashed=0"));
    }
}
