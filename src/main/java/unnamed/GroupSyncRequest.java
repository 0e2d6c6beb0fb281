/*
 * Synchronizes one group by running a fixed sequence of child sync requests, each built with this
 * object as parent and the shared DatabaseUpdater. Push steps query the local database for this
 * group's rows whose sync state is not CLEAN and send each one, by content URI or by local ids,
 * through its own push request. The other steps hand the whole group to a dedicated request.
 * Private groups get extra steps for files, folder documents, local changes, annotations and
 * deleted items. Each step checks isInterrupted, either before starting or before each row, and
 * doSync's finally drains a one-thread executor created per instance before returning.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evmetor.database.AnnotationSyncStateHelper;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.DocumentSyncStateHelper;
import com.evmetor.database.DocumentsInFolderSyncStateHelper;
import com.evmetor.database.FileSyncStateHelper;
import com.evmetor.database.FolderSyncStateHelper;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.ReadPositionSyncStateHelper;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Group;
import com.evmetor.sync.AnnotationPushRequest;
import com.evmetor.sync.DocumentInFolderPushRequest;
import com.evmetor.sync.DocumentPushRequest;
import com.evmetor.sync.FilePushRequest;
import com.evmetor.sync.FolderPushRequest;
import com.evmetor.sync.GroupRecentlyReadSyncRequest;
import com.evmetor.sync.LastGroupSyncDatesPersistor;
import com.evmetor.sync.RecentlyReadPushSyncRequest;
import com.evmetor.sync.SyncRequest;
import com.evmetor.util.concurrent.LimitedQueue;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Synchronizes a group.
 */
@Instrumented
public final class GroupSyncRequest extends SyncRequest {

    /**
     * Of the requests built here, only DocumentPushRequest and FolderPushRequest receive this
     * context.
     */
    public final Context context;
    public final DatabaseUpdater databaseUpdater;
    /**
     * Built on the same database that databaseUpdater returns; this class does not use it itself
     * and only exposes it through getLastGroupSyncDatesPersistor.
     */
    public final LastGroupSyncDatesPersistor lastGroupSyncDatesPersistor;
    /**
     * Bound as the group id argument in every query in this class; the value 0 also enables the
     * read-position and recently-read steps in doSync.
     */
    public final long groupLocalId;
    public final String groupRemoteId;
    /**
     * Only PRIVATE runs the second half of doSync; any other level stops after syncFolderContents.
     */
    public final Group.AccessLevel accessLevel;
    /**
     * One executor per instance, made by createExecutor; doSync shuts it down at the end, and
     * after that it accepts no new tasks.
     */
    public final ExecutorService executor;

    public GroupSyncRequest(Context context, RequestsFactoryEx requestsFactory, SyncRequest parent,
                            DatabaseUpdater databaseUpdater, long groupLocalId, String groupRemoteId,
                            Group.AccessLevel accessLevel) {

        super(requestsFactory, parent);
        this.context = context;
        this.databaseUpdater = databaseUpdater;

        this.groupLocalId = groupLocalId;
        this.groupRemoteId = groupRemoteId;
        this.accessLevel = accessLevel;
        this.executor = createExecutor();
        // Calls databaseUpdater.getDatabase() during construction, so databaseUpdater must be
        // non-null by this point.
        this.lastGroupSyncDatesPersistor = new LastGroupSyncDatesPersistor(databaseUpdater.getDatabase());
    }

    /**
     * Core and maximum pool size are both 1, so at most one submitted task runs at a time and the
     * pool never adds a second thread; further tasks wait in the queue.
     */
    public static ExecutorService createExecutor() {
        // LimitedQueue is given 10. Because the pool cannot grow, what this queue does when
        // offered more tasks decides whether extra submissions wait or are rejected.
        LimitedQueue<Runnable> blockingQueue = new LimitedQueue<>(10);
        return new ThreadPoolExecutor(1, 1, 1L, TimeUnit.MINUTES, blockingQueue);
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public final void syncFolderDocuments() throws Throwable {
        if (isInterrupted())
            return;
        new FolderDocumentsSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    /**
     * Steps run synchronously in this order: push folders, pull group metadata and folders, push
     * documents, pull people and document states, push document-to-folder links, then sync each
     * folder's contents. An exception from any step skips every later step but still reaches the
     * finally block.
     */
    @Override
    public void doSync() throws Throwable {
        try {
        pushFolders();

        syncGroupMetadata();
        syncGroupFolders();

        pushDocuments();

        syncGroupPeople();
        syncGroupDocumentStates();

        pushDocumentsInFolders();

        syncFolderContents();

        // The steps in this block run only for PRIVATE groups, after the shared steps above.
        if (Group.AccessLevel.PRIVATE == accessLevel) {

            syncGroupFiles();
            pushFiles();
            syncFolderDocuments();

            // Read positions and recently read run only when the group's local id is 0; every
            // other private group skips these two steps.
            if (0L == getGroupLocalId()) {

                pushReadPositions();
                syncRecentlyRead();
            }

            syncLocalChanges();
            pushAnnotations();

            syncDeletedItems();
        }

        } finally {
        // Wait for the tasks queued on the executor to finish
        try {
            // shutdown refuses new tasks but lets tasks already queued finish, and
            // awaitTermination then blocks for up to one day until they are done. This wait also
            // happens when a step threw, and that exception propagates once the wait ends.
            executor.shutdown();
            executor.awaitTermination(1L, TimeUnit.DAYS);

        } catch (InterruptedException ignore) {
            // interrupted while waiting; ignored
        }
        }

    }

    /**
     * Each delegating step has the same shape: it returns at once if interrupted, otherwise it
     * builds its child request with this as parent and runs it to completion before returning.
     */
    public final void syncLocalChanges() throws Throwable {
        if (isInterrupted())
            return;
        new LocalChangesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncGroupFolders() throws Throwable {
        if (isInterrupted())
            return;
        new GroupFoldersSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncGroupFiles() throws Throwable {
        if (isInterrupted())
            return;
        new GroupFilesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final long getGroupLocalId() {
        return groupLocalId;
    }

    public final String getGroupRemoteId() {
        return groupRemoteId;
    }

    public LastGroupSyncDatesPersistor getLastGroupSyncDatesPersistor() {
        return lastGroupSyncDatesPersistor;
    }

    /**
     * Pulls contents for every folder of this group, whatever its sync state, one
     * FolderContentsSyncRequest per folder_remote_id in ascending _folder_id order.
     */
    public final void syncFolderContents() throws Throwable {
        if (isInterrupted()) {
            return;
        }
        final SQLiteDatabase db = databaseUpdater.getDatabase();

        final String[] projection = {
                "folder_remote_id"
        };

        final String[] selectionArgs = {String.valueOf(groupLocalId)};
        final Cursor cursor;
        // instrumented query for real database instances
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.query("folders_table", projection, "group_local_id = ?", selectionArgs, null, null,
                    "_folder_id ASC");
        } else {
            cursor = SQLiteInstrumentation.query(db, "folders_table", projection, "group_local_id = ?",
                    selectionArgs, null, null, "_folder_id ASC");
        }

        final int folderRemoteIdColIndex = cursor.getColumnIndex("folder_remote_id");
        // If the group has no folders, moveToFirst leaves the cursor after the last row and the
        // loop body never runs.
        cursor.moveToFirst();
        // Interruption is checked before each folder, so an interrupt takes effect after the
        // current folder's sync and skips the remaining folders.
        while (!cursor.isAfterLast() && !isInterrupted()) {

            final String folderRemoteId = cursor.getString(folderRemoteIdColIndex);

            new FolderContentsSyncRequest(getRequestsFactoryEx(), this, databaseUpdater, folderRemoteId).sync();
            cursor.moveToNext();
        }
        cursor.close();
    }

    public final void syncGroupPeople() throws Throwable {
        if (isInterrupted())
            return;
        new GroupPeopleSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncGroupMetadata() throws Throwable {
        if (isInterrupted())
            return;
        new GroupMetadataSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncDeletedItems() throws Throwable {

        if (isInterrupted())
            return;

        new DeletedItemsSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncRecentlyRead() throws Throwable {
        if (isInterrupted())
            return;
        new GroupRecentlyReadSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    public final void syncGroupDocumentStates() throws Throwable {
        if (isInterrupted())
            return;

        new GroupDocumentStatesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
    }

    /**
     * Finds annotations on this group's documents whose state is not SYNC_STATE_CLEAN by joining
     * annotations to documents on the document local id. It then pushes each one with its own
     * AnnotationPushRequest. The query always runs, and an interrupt is seen only at the loop
     * test.
     */
    public final void pushAnnotations() throws Throwable {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseUpdater.getDatabase();
            final String[] projection = {"annotations_table._id"};

            final String[] selectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(AnnotationSyncStateHelper.SYNC_STATE_CLEAN)};
            final String table = "annotations_table JOIN documents_table ON annotations_table.fk_document_local_id = documents_table._document_id";
            final String selection = "documents_table.fk_group_id = ? AND annotations_table.doc_sync_state != ?";
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, table, projection, selection, selectionArgs, null, null,
                        null);
            }

            final int idColIndex = cursor.getColumnIndex("_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {
                final long fileRowId = cursor.getLong(idColIndex);
                // Example: row id 42 gives ANNOTATIONS_CONTENT_URI with "/42" appended, which is
                // the URI handed to the push request.
                final Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, fileRowId);

                new AnnotationPushRequest(getRequestsFactoryEx(), this, databaseUpdater, uri).sync();
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Pushes each document-to-folder link that is not clean, limited to links whose document
     * belongs to this group. Each request gets both local ids rather than a content URI.
     */
    public final void pushDocumentsInFolders() throws Throwable {
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = databaseUpdater.getDatabase();
            final String[] projection = {
                    "folder_to_document_table.fk_document_local_id",
                    "folder_to_document_table.fk_folder_local_id"};

            final String[] selectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN)};

            final String table = "folder_to_document_table JOIN documents_table ON folder_to_document_table.fk_document_local_id = documents_table._document_id";
            final String selection = "documents_table.fk_group_id = ? AND folder_to_document_sync_state != ?";
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, table, projection, selection, selectionArgs, null, null,
                        null);
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {

                final long documentLocalId = cursor.getLong(cursor.getColumnIndex("fk_document_local_id"));

                final long folderLocalId = cursor.getLong(cursor.getColumnIndex("fk_folder_local_id"));

                new DocumentInFolderPushRequest(getRequestsFactoryEx(), this, databaseUpdater, documentLocalId, folderLocalId).sync();
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes each document of this group whose doc_sync_state is not clean, addressed by
     * DOCUMENTS_CONTENT_URI plus its _document_id.
     */
    public final void pushDocuments() throws Throwable {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseUpdater.getDatabase();

            final String[] pushDocumentsProjection = {
                    "documents_table._document_id"};
            final String[] pushDocumentsSelectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(DocumentSyncStateHelper.SYNC_STATE_CLEAN)};
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query("documents_table", pushDocumentsProjection,
                        "fk_group_id =? AND doc_sync_state != ?", pushDocumentsSelectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "documents_table", pushDocumentsProjection,
                        "fk_group_id =? AND doc_sync_state != ?", pushDocumentsSelectionArgs, null, null, null);
            }

            final int idColIndex = cursor.getColumnIndex("_document_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {

                final long documentId = cursor.getLong(idColIndex);
                final Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                        documentId);
                new DocumentPushRequest(context, getRequestsFactoryEx(), this, databaseUpdater, documentUri).sync();
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes each file of this group whose file_sync_state is not clean, found by joining
     * documents to their files.
     */
    public final void pushFiles() throws Throwable {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseUpdater.getDatabase();

            final String[] projection = {"files_table._file_id"};
            final String[] selectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(FileSyncStateHelper.SYNC_STATE_CLEAN)};
            // A document with no file row yields a NULL file_sync_state. In SQL, NULL != ? is not
            // true, so the selection drops such rows and every returned _file_id comes from an
            // existing file row.
            final String table = "documents_table LEFT JOIN files_table ON documents_table._document_id = files_table.fk_document_local_id";
            final String selection = "fk_group_id =? AND file_sync_state != ?";
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(table, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, table, projection, selection, selectionArgs, null, null,
                        null);
            }

            final int fileIdColIndex = cursor.getColumnIndex("_file_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {

                final long fileRowId = cursor.getLong(fileIdColIndex);
                final Uri fileUri = ContentUris.withAppendedId(EvmetorContentProvider.FILES_CONTENT_URI, fileRowId);

                new FilePushRequest(getRequestsFactoryEx(), this, databaseUpdater, fileUri).sync();
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes this group's folders that are not clean, in ascending _folder_id order. doSync runs
     * this first, before it pulls the group's metadata and folders.
     */
    public final void pushFolders() throws Throwable {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseUpdater.getDatabase();

            final String[] projection = {"_folder_id"};

            final String[] selectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(FolderSyncStateHelper.SYNC_STATE_CLEAN)};
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query("folders_table", projection, "group_local_id = ? AND folder_sync_state != ?",
                        selectionArgs, null, null, "_folder_id ASC");
            } else {
                cursor = SQLiteInstrumentation.query(db, "folders_table", projection,
                        "group_local_id = ? AND folder_sync_state != ?", selectionArgs, null, null, "_folder_id ASC");
            }

            final int folderIdColIndex = cursor.getColumnIndex("_folder_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {

                final long folderRowId = cursor.getLong(folderIdColIndex);
                final Uri folderUri = ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, folderRowId);

                new FolderPushRequest(context, getRequestsFactoryEx(), this, databaseUpdater, folderUri).sync();
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Pushes this group's read positions that are not clean, joining read position to file to
     * document to reach the group id.
     */
    public final void pushReadPositions() throws Throwable {

        Cursor cursor = null;
        try {
            final SQLiteDatabase db = databaseUpdater.getDatabase();

            final String[] projection = {"read_position_table._read_position_id"};

            final String[] selectionArgs = {String.valueOf(getGroupLocalId()),
                    String.valueOf(ReadPositionSyncStateHelper.SYNC_STATE_CLEAN)};

            final String joinTables = "read_position_table JOIN files_table ON read_position_table.fk_read_position_file_local_id = files_table._file_id JOIN documents_table ON files_table.fk_document_local_id = documents_table._document_id";
            // file_remote_id IS NOT NULL keeps only read positions whose file already has a remote
            // id; the rest are not pushed by this query.
            final String selection = "documents_table.fk_group_id = ? AND read_position_table.read_position_sync_state != ? AND files_table.file_remote_id IS NOT NULL";
            // instrumented query for real database instances
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(joinTables, projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, joinTables, projection, selection, selectionArgs, null,
                        null, null);
            }

            final int documentIdColIndex = cursor.getColumnIndex("_read_position_id");
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !isInterrupted()) {

                final long rowId = cursor.getLong(documentIdColIndex);
                final Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, rowId);

                // Each row is pushed with RecentlyReadPushSyncRequest, addressed by
                // READ_POSITIONS_CONTENT_URI plus the read position row id.
                new RecentlyReadPushSyncRequest(getRequestsFactoryEx(), this, databaseUpdater, uri).sync();
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
