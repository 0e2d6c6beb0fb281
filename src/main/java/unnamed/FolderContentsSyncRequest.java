/*
 * Fetches every page of a folder's document ids and replaces the folder's stored documents with
 * that list through the group's database operation. The paging lives in the static
 * fetchDocumentIds so other sync requests can reuse it. doSync skips the replace when interrupted,
 * so a partial list never replaces a full one.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.request.endpoint.FoldersEndpoint;
import com.evmetor.sync.SyncRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a folder's documents those the server lists. Stored on the group's executor, after the
 * documents pulled before it, so the documents it names are found.
 */
public class FolderContentsSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;
    public final String folderRemoteId;

    public FolderContentsSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater, String folderRemoteId) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
        this.folderRemoteId = folderRemoteId;
    }

    @Override
    public void doSync() throws Throwable {
        // a folder created here whose push failed has no remote id yet
        if (folderRemoteId == null) {
            return;
        }
        // Final so the Runnable below can capture it. The request passes itself so paging stops
        // when it is interrupted.
        final List<String> documentIds = fetchDocumentIds(this, folderRemoteId);
        if (isInterrupted()) {
            return;
        }
        executeDatabaseOperation(new Runnable() {
            @Override
            public void run() {
                // A folder the server lists as empty is passed on with an empty list too.
                databaseUpdater.replaceDocumentsIdsForFolder(folderRemoteId, documentIds);
            }
        });
    }

    /**
     * All pages of a folder's document ids; stops paging when the request is interrupted.
     */
    public static List<String> fetchDocumentIds(SyncRequest request, String folderId) {
        RequestsFactoryEx requestsFactory = request.getRequestsFactoryEx();
        FoldersEndpoint.FolderRequestParameters parameters = new FoldersEndpoint.FolderRequestParameters();
        // The parameters carry only the page size; the folder id is given to the request
        // separately.
        parameters.limit = PAGE_SIZE;
        Request<List<String>>.Response response = requestsFactory.newGetFolderDocumentsRequest(parameters, folderId).run();
        List<String> documentIds = new ArrayList<>(response.resource);
        // An interrupted loop returns the ids gathered so far, so callers must check for
        // interruption before treating the list as complete.
        while (response.next != null && !request.isInterrupted()) {
            response = requestsFactory.newGetFolderDocumentsRequest(response.next).run();
            documentIds.addAll(response.resource);
        }
        return documentIds;
    }
}
