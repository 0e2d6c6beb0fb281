/*
 * Robolectric tests drive the document screen and its import paths against the app's content
 * provider: each test writes rows through the shared resolver, opens DocumentActivity or an import
 * activity, then polls with waitFor until the views or the database reach the expected state.
 * signIn runs before every test to start the server, sign in and store the signed-in profile row,
 * and stop shuts the server down after it. Small helpers insert documents and read single columns
 * back, while openForm, save and importPdf chain the PDF extraction activity, the create form and
 * its save. Where work runs on background executors, a test queues a latch task behind it and
 * waits on the latch before checking results.
 */
package com.evmetor.ui.document;

import static com.evmetor.ui.root.StartTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.DocumentMetadataExtractionFromHtmlServiceBroadcaster;
import com.evmetor.backend.DocumentMetadataExtractionFromHtmlService;
import com.evmetor.ui.document_data_extraction_pdf.DataExtractionPdfActivity;
import com.evmetor.ui.document.document_data_extraction_html.DocumentOngoingDataExtractionDialogFragment;
import com.evmetor.ui.document_import_html.DocumentImportHtmlActivity;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.root.StartTest;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.DocumentTypesTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.SyncOperationInteractor;
import com.evmetor.model.DocumentX;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.ui.document.pdf_reader.GoToPageDialogFragment;
import com.evmetor.ui.document.pdf_reader.PsPdfReaderFragment;
import com.evmetor.util.FileUtils;
import com.evmetor.ui.document.document_details_and_note.DocumentDetailsAndNotesFragment;
import com.evmetor.ui.document.document_note.DocumentNotesFragment;
import com.evmetor.ui.document.document_note.DocumentNotesPresenterImpl;
import com.evmetor.widget.EditTextWithClearButton;
import com.evmetor.widget.FoldableTextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

/** The document screen (DocumentActivity) on the local database, signed in to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DocumentScreensTest {

    /**
     * Resolver of the Robolectric application, used by every test and helper to write and read
     * rows.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set in signIn before each test and handed to stopWhenIdle after it, so every test gets its
     * own server.
     */
    ApiServer server;

    @Before
    public void signIn() throws Exception {
        server = StartTest.startServerAndHost();
        StartTest.signInWithPassword();
        // Row for the signed-in profile, flagged with me=1; the notes test waits until its
        // presenter has loaded a profile before typing.
        ContentValues me = new ContentValues();
        me.put("profile_id", server.state.accountByEmail("ada@example.org").profileId);
        me.put("first_name", "Ada");
        me.put("last_name", "Lovelace");
        me.put("me", 1);
        resolver.insert(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, me);
    }

    @After
    public void stop() throws InterruptedException {
        // Runs after every test, passing or failing, with the server started in signIn.
        StartTest.stopWhenIdle(server);
    }

    Uri insertDocument(String title, String source, int year) {
        // Defaults to CONFIRMED; tests that need a pending or failed metadata state call the
        // four-argument form.
        return insertDocument(title, source, year, DocumentX.MetadataState.CONFIRMED);
    }

    Uri insertDocument(String title, String source, int year, DocumentX.MetadataState state) {
        ContentValues values = new ContentValues();
        // Every document goes into group 0.
        values.put("fk_group_id", 0L);
        values.put("title", title);
        values.put("source", source);
        values.put("year", year);
        values.put("type", DocumentTypesTable.DOC_TYPE_DEFAULT_NAME);
        values.put("created", System.currentTimeMillis());
        // already read: opening it changes nothing, so no push of its own runs beside the job's
        values.put("read", 1);
        values.put("metadata_state", state.toValue());
        // The returned row URI ends in the local id, which other helpers pass as
        // fk_document_local_id.
        return resolver.insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, values);
    }

    String column(Uri document, String column) {
        try (Cursor cursor = resolver.query(document, new String[]{column}, null, null, null)) {
            // Null when the row is missing; getString also returns numeric columns as text, which
            // is why tests compare against strings such as "1".
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A column of the document's file. */
    String fileColumn(Uri document, String column) {
        // Files are matched on the document's local id, the last segment of its URI; with several
        // files only the first row returned is read.
        try (Cursor cursor = resolver.query(EvmetorContentProvider.FILES_CONTENT_URI, new String[]{column},
                "fk_document_local_id=?", new String[]{document.getLastPathSegment()}, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A PDF of blank pages with the title in its document information. */
    static File pdf(File file, String title, int pages) throws Exception {
        // try-with-resources closes the PDFBox document after it is saved, whether or not save
        // succeeds.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.getDocumentInformation().setTitle(title);
            document.save(file);
        }
        return file;
    }

    /** The create form of the intent, once its identifier types (a first sync leaves them) are in. */
    DocumentActivity openForm(Intent form) throws InterruptedException {
        // Stores the single identifier type "doi" before the activity is built, so the form finds
        // it as it would after a first sync.
        new DatabaseUpdater(RuntimeEnvironment.getApplication()).insertOrReplaceIdentifierTypes(Map.of("doi", "DOI"));
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, form).setup().get();
        // The form counts as ready only once the title field is both inflated and enabled; testing
        // it for null first keeps the predicate from throwing while the layout is still loading.
        waitFor(() -> activity.findViewById(R.id.docTitleEditText) != null
                && activity.<EditTextWithClearButton>findViewById(R.id.docTitleEditText).isEnabled());
        return activity;
    }

    /** Up saves the form; returns the document the screen then opens, once the save's pushes have run. */
    Uri save(DocumentActivity form) throws InterruptedException {
        // Up is the action that saves the form; the screen then finishes and opens the saved
        // document.
        form.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> form.isFinishing());
        // the pushes are queued on the interactors' one thread before the screen finishes
        CountDownLatch pushed = new CountDownLatch(1);
        // Per the comment above, the executor runs one task at a time, so this latch task only
        // runs after the pushes queued before it.
        SyncOperationInteractor.backgroundExecutor.execute(pushed::countDown);
        pushed.await();
        // The activity started once the form finishes is the saved document's screen, and its
        // documentId extra is the new document's URI.
        return shadowOf(form).getNextStartedActivity().getParcelableExtra("documentId");
    }

    /**
     * A PDF opened with the app, delivered where the manifest's filters send it, its details looked
     * up and the create form saved as they fill it; returns the new document.
     */
    Uri importPdf(Intent view) throws InterruptedException {
        // Resolves the intent against the manifest's filters, and setClassName then makes it
        // explicit so Robolectric builds the activity those filters choose.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        DataExtractionPdfActivity extraction = Robolectric.buildActivity(DataExtractionPdfActivity.class, view).setup().get();
        // The extraction activity finishes after starting the create form; that form's intent is
        // the next started activity and feeds openForm.
        waitFor(() -> extraction.isFinishing());
        return save(openForm(shadowOf(extraction).getNextStartedActivity()));
    }

    DocumentActivity open(Uri document) {
        // as the library list opens it, from an activity
        android.app.Activity library = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        return Robolectric.buildActivity(DocumentActivity.class,
                DocumentActivity.createIntentForViewingDocument(library, document, false)).setup().get();
    }

    static String text(DocumentActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns null while the view is not inflated, so waitFor predicates keep polling instead
        // of failing.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void theDetailsOfADocumentAreShownFromTheProvider() throws Exception {
        DocumentActivity activity = open(insertDocument("Algae blooms in lakes", "Freshwater Biology", 2019));

        // Details load asynchronously, so the title is polled before the other fields are checked.
        waitFor(() -> "Algae blooms in lakes".equals(text(activity, R.id.docTitle)));
        assertTrue(text(activity, R.id.docSource).contains("Freshwater Biology"));
        assertTrue(text(activity, R.id.docYearAndVolume).contains("2019"));
    }

    @Test
    public void aDocumentsMetadataEditedInTheFormIsSaved() throws Exception {
        // Starts as CONFIRMATION_PENDING so the test can see that saving from the form moves it to
        // CONFIRMED.
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019, DocumentX.MetadataState.CONFIRMATION_PENDING);
        DocumentActivity activity = open(document);
        waitFor(() -> "Algae blooms".equals(text(activity, R.id.docTitle)));

        // The edit action swaps the details for the form, which is ready once its title field is
        // enabled.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_doc));
        waitFor(() -> activity.findViewById(R.id.docTitleEditText) != null
                && activity.<EditTextWithClearButton>findViewById(R.id.docTitleEditText).isEnabled());
        activity.<EditTextWithClearButton>findViewById(R.id.docTitleEditText).setText("Algae blooms in lakes");
        // Up saves the edited form; the save reaches the database asynchronously, hence the poll
        // on the title column.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        waitFor(() -> "Algae blooms in lakes".equals(column(document, "title")));
        assertEquals(DocumentX.MetadataState.CONFIRMED.toValue(), column(document, "metadata_state"));
    }

    @Test
    public void aNoteTypedOnTheNotesPageIsSaved() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        DocumentActivity activity = open(document);
        // the notes page once its note and the signed-in profile have loaded, as a person sees it
        DocumentNotesFragment[] page = new DocumentNotesFragment[1];
        waitFor(() -> {
            // Child fragments are rescanned on every poll because the notes page may be added
            // after the details fragment exists.
            Fragment details = activity.getSupportFragmentManager().findFragmentByTag(DocumentDetailsAndNotesFragment.FRAGMENT_TAG);
            for (Fragment f : details.getChildFragmentManager().getFragments()) {
                if (f instanceof DocumentNotesFragment) {
                    page[0] = (DocumentNotesFragment) f;
                }
            }
            // savedNote and the presenter's meProfile are read straight from the fragment, which
            // shares this test's package.
            return page[0] != null && page[0].savedNote != null
                    && ((DocumentNotesPresenterImpl) page[0].presenter).meProfile != null;
        });

        // The text is set between gaining and losing focus, since the test expects the note to be
        // saved when the editor loses focus.
        page[0].noteEditor.requestFocus();
        page[0].noteEditor.setText("Read the methods again");
        page[0].noteEditor.clearFocus();

        // String.valueOf turns a missing or null notes column into "null", so the check keeps
        // failing rather than throwing.
        waitFor(() -> String.valueOf(column(document, "notes")).contains("Read the methods again"));

        // a second edit of the same text is saved too
        page[0].noteEditor.requestFocus();
        // append keeps the saved text and adds to it, so this second save must replace the first
        // one.
        page[0].noteEditor.getText().append(" twice");
        page[0].noteEditor.clearFocus();
        waitFor(() -> String.valueOf(column(document, "notes")).contains("Read the methods again twice"));
    }

    @Test
    public void theNotificationOfAFailedExtractionOpensTheDocument() throws Exception {
        // A document already in EXTRACTION_FAILED, the state the failure broadcast reports.
        Uri document = insertDocument("Imported from https://example.org/a", "", 2019, DocumentX.MetadataState.EXTRACTION_FAILED);

        // as the metadata service reports it; the manifest's receiver posts the notification
        new DocumentMetadataExtractionFromHtmlServiceBroadcaster(RuntimeEnvironment.getApplication())
                .broadCastMetadataExtractionFailed(document, Uri.parse("https://example.org/a"));
        // Draining the main looper delivers the broadcast so the receiver posts its notification
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Only the first posted notification is checked.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The intent saved in the notification's PendingIntent is the one a tap would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DocumentActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(document, opens.getParcelableExtra("documentId"));
    }

    @Test
    public void tagsEditedFromTheDetailsPageAreSaved() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        DocumentActivity activity = open(document);
        waitFor(() -> "Algae blooms".equals(text(activity, R.id.docTitle)));

        // A tap on the tags preview opens the tag editor, polled for below.
        activity.findViewById(R.id.tagsPreviewText).performClick();
        waitFor(() -> activity.findViewById(R.id.tagEditText) != null);
        activity.<TextView>findViewById(R.id.tagEditText).setText("lakes");
        // Up saves the tag typed into the editor.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        waitFor(() -> {
            // Tag rows are looked up by the document's local id; the first returned row must be
            // "lakes".
            try (Cursor cursor = resolver.query(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, new String[]{"tag"},
                    "fk_document_local_id=?", new String[]{document.getLastPathSegment()}, null)) {
                return cursor.moveToFirst() && "lakes".equals(cursor.getString(0));
            }
        });
    }

    @Test
    public void anUnfoldedAbstractStaysUnfoldedWhenTheScreenIsRecreated() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        ContentValues abstractText = new ContentValues();
        abstractText.put("abstract", "Blooms of algae grow in warm lakes rich in nutrients.");
        // Storing an abstract on the document row makes the details show their abstract section.
        resolver.update(document, abstractText, null, null);
        android.app.Activity library = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The controller is kept, not just its activity, so the screen can be recreated later.
        ActivityController<DocumentActivity> screen = Robolectric.buildActivity(DocumentActivity.class,
                DocumentActivity.createIntentForViewingDocument(library, document, false)).setup();
        waitFor(() -> screen.get().findViewById(R.id.abstractViewGroup) != null
                && screen.get().findViewById(R.id.abstractViewGroup).getVisibility() == View.VISIBLE);
        // A tap on the folded preview unfolds it.
        screen.get().findViewById(R.id.abstractPreviewText).performClick();
        assertFalse(screen.get().<FoldableTextView>findViewById(R.id.abstractPreviewText).isFolded());

        // Recreate destroys this activity and builds a new one from its saved state; screen.get()
        // then returns the new one, so views are looked up again below.
        screen.recreate();

        waitFor(() -> screen.get().findViewById(R.id.abstractViewGroup) != null
                && screen.get().findViewById(R.id.abstractViewGroup).getVisibility() == View.VISIBLE);
        assertFalse(screen.get().<FoldableTextView>findViewById(R.id.abstractPreviewText).isFolded());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongAbstractChangedWhileFoldedStillUnfoldsToItsFullLength() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        ContentValues abstractText = new ContentValues();
        // Forty repeats are long enough to make the abstract foldable, which the wait below
        // requires.
        abstractText.put("abstract", "Blooms of algae grow in warm lakes rich in nutrients. ".repeat(40));
        resolver.update(document, abstractText, null, null);
        DocumentActivity activity = open(document);
        waitFor(() -> activity.findViewById(R.id.abstractPreviewText) != null
                && activity.<FoldableTextView>findViewById(R.id.abstractPreviewText).isFoldable());
        FoldableTextView abstractView = activity.findViewById(R.id.abstractPreviewText);
        assertTrue(abstractView.isFolded());

        // as a sync stores a new abstract while the details show the folded one
        abstractText.put("abstract", "Warm lakes rich in nutrients grow blooms of algae. ".repeat(60));
        resolver.update(document, abstractText, null, null);
        waitFor(() -> abstractView.getText().toString().startsWith("Warm lakes"));
        // Lets the main looper run the layout pass for the new text before foldability is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(abstractView.isFoldable());
        abstractView.performClick();
        // The looper is drained on every poll so the unfolding can advance until the view reaches
        // its measured height.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return abstractView.getHeight() == abstractView.measuredHeight;
        });
        // Unfolded height must exceed the folded height, so the new full-length text is shown, not
        // the earlier length.
        assertTrue(abstractView.getHeight() > abstractView.foldedHeight);
    }

    @Test
    public void aWebPageSharedAsTextIsImportedAndItsDetailsLookedUp() throws Exception {
        // Grants overlay drawing before the import activity starts.
        ShadowSettings.setCanDrawOverlays(true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/algae")
                .setClassName(RuntimeEnvironment.getApplication(), DocumentImportHtmlActivity.class.getName());
        // The import activity creates the document and starts the metadata lookup service, which
        // is caught below.
        Robolectric.buildActivity(DocumentImportHtmlActivity.class, share).setup();

        Intent[] extraction = new Intent[1];
        // The assignment inside the predicate keeps the first started service found.
        waitFor(() -> (extraction[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null);
        assertEquals(DocumentMetadataExtractionFromHtmlService.class.getName(), extraction[0].getComponent().getClassName());
        // The service's docUri extra names the document the import created.
        Uri document = extraction[0].getParcelableExtra("docUri");
        assertEquals("Imported from https://example.org/algae", column(document, "title"));
        // A new import waits in METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING until the service
        // fills its details.
        assertEquals(DocumentX.MetadataState.METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING.toValue(), column(document, "metadata_state"));
    }

    @Test
    public void aDocumentIsMadeAFavouriteFromItsMenu() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        DocumentActivity activity = open(document);
        waitFor(() -> "Algae blooms".equals(text(activity, R.id.docTitle)));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_as_favorite));

        // starred is read back as text, so the favourite flag shows up as "1".
        waitFor(() -> "1".equals(column(document, "starred")));
    }

    @Test
    public void extractedDetailsAreConfirmedFromTheStateBar() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019, DocumentX.MetadataState.CONFIRMATION_PENDING);
        DocumentActivity activity = open(document);
        // isShown requires the confirm button and all of its ancestors to be visible, so the state
        // bar must be showing.
        waitFor(() -> activity.findViewById(R.id.metadataExtractedConfirmBtn) != null
                && activity.findViewById(R.id.metadataExtractedConfirmBtn).isShown());

        activity.findViewById(R.id.metadataExtractedConfirmBtn).performClick();

        waitFor(() -> DocumentX.MetadataState.CONFIRMED.toValue().equals(column(document, "metadata_state")));
    }

    @Test
    public void aDocumentCreatedByHandIsSavedAndShown() throws Exception {
        android.app.Activity library = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Intent for a blank create form, opened from a plain activity.
        DocumentActivity activity = openForm(DocumentActivity.createIntentForNewDocument(library));

        activity.<EditTextWithClearButton>findViewById(R.id.docTitleEditText).setText("Coral reefs");
        // Save returns the new document's URI once its pushes have run.
        Uri document = save(activity);

        assertEquals("Coral reefs", column(document, "title"));
        assertEquals(DocumentX.MetadataState.CONFIRMED.toValue(), column(document, "metadata_state"));
    }

    @Test
    public void aPdfImportedFromAnotherAppDownloadsOnAnotherDeviceWithItsOwnBytes() throws Throwable {
        // A one-page PDF whose document information holds the title the import should use.
        File pdf = pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "algae.pdf"), "Algae blooms in warm lakes", 1);
        Uri document = importPdf(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf"));
        assertEquals("Algae blooms in warm lakes", column(document, "title"));

        // another device: nothing stored, as the app leaves it when another account signs in
        resolver.delete(EvmetorContentProvider.CLEAR_ALL_URI, null, null);
        File files = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        FileUtils.deleteFolderContents(files);
        // A full sync with the server should bring the imported document and its file back into
        // the emptied database.
        new FullSyncRequest(RuntimeEnvironment.getApplication(), EvmetorApplication.getRequestsFactoryEx(),
                new DatabaseUpdater(RuntimeEnvironment.getApplication()), true).sync();
        // the downloader writes each file's progress on its own database thread
        CountDownLatch written = new CountDownLatch(1);
        // Per the comment above, progress is written on the downloader's database executor; this
        // latch task runs behind those writes.
        EvmetorApplication.getDownloader().databaseExecutor.execute(written::countDown);
        written.await();

        // After the sync the first file row names the downloaded copy in the files folder.
        try (Cursor file = resolver.query(EvmetorContentProvider.FILES_CONTENT_URI, new String[]{"file_system_name"}, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The downloaded copy must match the imported PDF byte for byte.
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(new File(files, file.getString(0)).toPath()));
        }
    }

    @Test
    public void aPdfLinkOpenedWithTheAppIsDownloadedAndImported() throws Exception {
        // Bytes of a one-page PDF, served by the local HTTP server below.
        byte[] pdf = Files.readAllBytes(pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "paper.pdf"), "Coral reefs at night", 1).toPath());
        // Binding to port 0 on loopback lets the system pick a free port; a backlog of 0 uses the
        // default.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request to the path gets the PDF with its exact length and a PDF content type.
        site.createContext("/paper.pdf", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        site.start();
        try {
            // The link uses the host and port the server actually bound.
            Uri link = Uri.parse("http://" + site.getAddress().getHostString() + ":" + site.getAddress().getPort() + "/paper.pdf");
            Uri document = importPdf(new Intent(Intent.ACTION_VIEW).setDataAndType(link, "application/pdf"));

            assertEquals("Coral reefs at night", column(document, "title"));
            // file_size equal to the served length shows the whole body was stored.
            assertEquals(String.valueOf(pdf.length), fileColumn(document, "file_size"));
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            site.stop(0);
        }
    }

    /** A tap on the reader's page box, the number typed into the go-to-page dialog, then OK. */
    static void goToPage(PsPdfReaderFragment reader, String typed) {
        // The tap shows the go-to-page dialog fragment; draining the looper lets it appear before
        // it is looked up.
        reader.pageBoxView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is reached through its fragment, found by tag in the activity's fragment
        // manager.
        AlertDialog dialog = (AlertDialog) ((GoToPageDialogFragment) reader.getActivity().getSupportFragmentManager()
                .findFragmentByTag(GoToPageDialogFragment.FRAGMENT_TAG)).getDialog();
        dialog.<EditText>findViewById(R.id.pageEditText).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the looper again applies the page change before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theReadersPageBoxGoesToATypedPageAndRefusesOthers() throws Exception {
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        // The PDF goes into the current files folder so the file row's file_system_name points to
        // it.
        File pdf = pdf(new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), "algae.pdf"), "Algae blooms", 4);
        ContentValues file = new ContentValues();
        file.put("fk_document_local_id", Long.parseLong(document.getLastPathSegment()));
        file.put("file_name", "algae");
        file.put("file_system_name", pdf.getName());
        file.put("file_hash", FileUtils.getStreamSha1(new java.io.FileInputStream(pdf)));
        file.put("mime_type", "application/pdf");
        file.put("file_size", pdf.length());
        // Progress and hash are filled in so the row describes the file already on disk.
        file.put("download_progress", 101);
        resolver.insert(EvmetorContentProvider.FILES_CONTENT_URI, file);
        // a downloaded file opens in the reader beside the details
        DocumentActivity activity = open(document);
        waitFor(() -> activity.findReaderFragment() != null && activity.findReaderFragment().pageBoxView != null
                && activity.findReaderFragment().pageBoxView.isShown());
        PsPdfReaderFragment reader = activity.findReaderFragment();
        // The page box shows the current page counted from 1 and the page count, here four pages.
        assertEquals("1 / 4", reader.pageBoxView.getText().toString());

        goToPage(reader, "3");
        // Typed page 3 is page index 2, since indexes start at 0.
        assertEquals(2, reader.pdfFragment.getPageIndex());
        assertEquals("3 / 4", reader.pageBoxView.getText().toString());
        // An empty entry, 0, and 5 on a four-page PDF are each refused: the index stays at 2 after
        // every one.
        goToPage(reader, "");
        assertEquals(2, reader.pdfFragment.getPageIndex());
        goToPage(reader, "0");
        assertEquals(2, reader.pdfFragment.getPageIndex());
        goToPage(reader, "5");
        assertEquals(2, reader.pdfFragment.getPageIndex());
    }

    @Test
    public void upFromTheDetailsGoesBackToTheLibrary() throws Exception {
        DocumentActivity activity = open(insertDocument("Algae blooms", "Freshwater Biology", 2019));
        waitFor(() -> "Algae blooms".equals(text(activity, R.id.docTitle)));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Up from the details finishes the screen and starts the root activity.
        assertTrue(activity.isFinishing());
        assertEquals(EvmetorRootActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPendingImportShowsItsLookupUntilTheDetailsArrive() throws Exception {
        // A pending import with a website row, the state and data the screen needs to start a
        // lookup.
        Uri document = insertDocument("Imported from https://example.org/algae", "", 2019,
                DocumentX.MetadataState.METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING);
        ContentValues website = new ContentValues();
        website.put("fk_document_local_id", Long.parseLong(document.getLastPathSegment()));
        website.put("website", "https://example.org/algae");
        resolver.insert(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI, website);
        DocumentActivity activity = open(document);
        String dialog = DocumentOngoingDataExtractionDialogFragment.FRAGMENT_TAG;

        // The ongoing-extraction dialog appears while the lookup runs.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(dialog) != null);
        Intent lookup;
        // Started services are drained until the lookup service's intent, since other services may
        // be started before it.
        do {
            lookup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!lookup.getComponent().getClassName().equals(DocumentMetadataExtractionFromHtmlService.class.getName()));
        // The lookup is given the document's website as its htmlUri extra.
        assertEquals(Uri.parse("https://example.org/algae"), lookup.getParcelableExtra("htmlUri"));

        // as the service leaves it when the details are found
        ContentValues found = new ContentValues();
        // Moving the state to CONFIRMATION_PENDING must close the dialog.
        found.put("metadata_state", DocumentX.MetadataState.CONFIRMATION_PENDING.toValue());
        resolver.update(document, found, null, null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(dialog) == null);
    }

    @Test
    public void aPdfPickedOnTheDetailsPageIsAttachedToTheDocument() throws Exception {
        // A PDF with no title, attached as a file to an existing document.
        File pdf = pdf(new File(RuntimeEnvironment.getApplication().getFilesDir(), "methods.pdf"), null, 1);
        Uri document = insertDocument("Algae blooms", "Freshwater Biology", 2019);
        DocumentActivity activity = open(document);
        waitFor(() -> "Algae blooms".equals(text(activity, R.id.docTitle)));

        // The new-file row starts a GET_CONTENT picker for a result.
        activity.findViewById(R.id.newFileLayout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Sends back the PDF's file URI as if it had been picked in the picker.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        // The attachment is done once the document's file row holds the picked PDF's length.
        waitFor(() -> String.valueOf(pdf.length()).equals(fileColumn(document, "file_size")));
    }
}
