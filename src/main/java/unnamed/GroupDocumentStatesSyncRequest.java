/*
 * Pages through the group's documents modified since the stored not-trashed sync date, following
 * each response's next link. Every page is queued as its own write on the group's executor, so
 * fetching goes on while earlier pages are stored. The new sync date is queued after all the page
 * writes, so in executor order it is saved only after them. An interrupted run saves no date, so
 * the next sync asks again from the old one.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;

import java.util.Date;
import java.util.List;

/**
 * Pulls the group's documents (not trashed) changed since its last sync, page by page; each page
 * is stored on the group's executor while the next one is fetched. The server's date of the first
 * page becomes the group's new date once every page is stored.
 */
public class GroupDocumentStatesSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public GroupDocumentStatesSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        DocumentEndpoint.DocumentRequestParameters parameters = new DocumentEndpoint.DocumentRequestParameters();
        parameters.groupId = getGroupIdParameter();
        parameters.limit = PAGE_SIZE;
        parameters.view = DocumentEndpoint.DocumentRequestParameters.View.ALL;
        // For a group never synced, formatSinceDate returns null, so no modified-since filter is
        // set and every document is requested.
        parameters.modifiedSince = formatSinceDate(getLastGroupSyncDatesPersistor().loadLastNotTrashedDocumentsSyncDate(getGroupLocalId()));

        Request<List<Document>>.Response response = getRequestsFactoryEx().newGetDocumentsRequest(parameters).run();
        // The date is taken from the first page, before the later ones. A change made on the
        // server while paging carries a later date, so the next sync asks for it again. When the
        // server sends no date, the device clock is used.
        final Date syncDate = response.serverDate != null ? response.serverDate : new Date();
        storeDocuments(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetDocumentsRequest(response.next).run();
            storeDocuments(response.resource);
        }
        if (isInterrupted()) {
            return;
        }
        // This write is queued behind every page write on the same ordered executor, so the date
        // is saved only after all pages are stored.
        executeDatabaseOperation(new Runnable() {
            @Override
            public void run() {
                getLastGroupSyncDatesPersistor().saveLastNotTrashedDocumentsSyncDate(getGroupLocalId(), syncDate);
            }
        });
    }

    /**
     * Queues one write per call. The task keeps a reference to the list it was given, so the
     * caller must not change that list afterwards.
     */
    public final void storeDocuments(final List<Document> documents) {
        executeDatabaseOperation(new Runnable() {
            @Override
            public void run() {
                databaseUpdater.insertOrUpdateDocuments(documents, false, getGroupLocalId());
            }
        });
    }
}
