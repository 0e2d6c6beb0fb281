/*
 * Downloads the documents that the group's folders list but that are not yet stored locally, then
 * rewrites those folders' document links. It first waits on the group's shared executor, so every
 * write queued by earlier steps is done before the local lookups run. The folder ids are read into
 * a list, and the cursor is closed, before any network call. For each folder it asks for the
 * listed document ids, fetches each missing document with the full view, and stores it in this
 * group. Interruption is checked per folder and per document.
 */
package unnamed;

import android.database.Cursor;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the documents the group's folders hold that are not stored here yet (a folder's
 * contents only link documents already stored), stores them and links them to their folders.
 * Runs after the writes queued before it, so it sees every document pulled so far.
 */
public class FolderDocumentsSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public FolderDocumentsSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        // wait for the group's queued writes
        executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();

        List<String> folderIds = new ArrayList<>();
        // Rows with no remote id are skipped, because the folder contents request is made by
        // remote id.
        Cursor cursor = SQLiteInstrumentation.query(databaseUpdater.getDatabase(), "folders_table", new String[]{"folder_remote_id"},
                "group_local_id = ? AND folder_remote_id IS NOT NULL", new String[]{String.valueOf(getGroupLocalId())}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                folderIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        for (String folderId : folderIds) {
            if (isInterrupted()) return;
            List<String> documentIds = FolderContentsSyncRequest.fetchDocumentIds(this, folderId);
            boolean fetched = false;
            for (String documentId : documentIds) {
                if (isInterrupted()) return;
                // A local id of zero or less is taken to mean the document is not stored. Each
                // such document costs one request.
                if (databaseUpdater.getDocumentLocalId(documentId) <= 0) {
                    Document document = getRequestsFactoryEx().newGetDocumentRequest(documentId,
                            DocumentEndpoint.DocumentRequestParameters.View.ALL).run().resource;
                    databaseUpdater.insertOrUpdateDocument(document, false, getGroupLocalId());
                    fetched = true;
                }
            }
            // Links are rewritten only when at least one document was fetched. Example: a folder
            // lists A and B, A is stored and B is not. B is fetched, and the links become [A, B].
            // If both were already stored, the folder's links are left as they are.
            if (fetched) {
                databaseUpdater.replaceDocumentsIdsForFolder(folderId, documentIds);
            }
        }
    }
}
