/*
 * Reads the group's documents sync date, pages through the documents deleted since then, and
 * removes the whole set locally through the group's database operation. Nothing is removed when
 * paging is interrupted, so a partly fetched list never causes a partial delete.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Drops the group's documents that the server deleted (from the library or from the trash) since
 * the earlier of the group's two document dates. A group never synced has nothing to drop.
 */
public class DeletedItemsSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public DeletedItemsSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        String since = formatSinceDate(getLastGroupSyncDatesPersistor().loadLastDocumentsSyncDate(getGroupLocalId()));
        // With no saved date there is nothing earlier to remove.
        if (since == null) {
            return;
        }
        DocumentEndpoint.DocumentRequestParameters parameters = new DocumentEndpoint.DocumentRequestParameters();
        parameters.groupId = getGroupIdParameter();
        parameters.limit = PAGE_SIZE;
        parameters.deletedSince = since;

        Request<List<Document>>.Response response = getRequestsFactoryEx().newGetDocumentsRequest(parameters).run();
        // The first page seeds the list and later pages follow the server's next link. The list is
        // final so the Runnable below can capture it.
        final List<Document> deleted = new ArrayList<>(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetDocumentsRequest(response.next).run();
            deleted.addAll(response.resource);
        }
        // An empty result skips the database operation entirely.
        if (isInterrupted() || deleted.isEmpty()) {
            return;
        }
        executeDatabaseOperation(new Runnable() {
            @Override
            public void run() {
                databaseUpdater.deleteRemotelyDeletedDocuments(deleted);
            }
        });
    }
}
