/*
 * For each stored group, pages through the trashed documents modified since that group's trash
 * sync date, storing each page with the trashed flag. It then saves the first page's server date,
 * or the device clock when there is none, as the new date. Writes run directly on this thread, so
 * the date is saved only after every page is stored. An interruption returns before the current
 * group's date is saved, so that group is asked again from its old date; groups already done keep
 * their new dates.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.evmetor.sync.LastGroupSyncDatesPersistor;
import com.evmetor.sync.SyncRequest;

import java.util.Date;
import java.util.List;

/**
 * Pulls, for every stored group, the documents trashed (or changed in the trash) since the
 * group's last trash sync and stores them as trashed.
 */
public class TrashSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public TrashSyncRequest(RequestsFactoryEx requestsFactory, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        LastGroupSyncDatesPersistor persistor = new LastGroupSyncDatesPersistor(databaseUpdater.getDatabase());
        for (LibrarySyncRequest.StoredGroup group : LibrarySyncRequest.loadStoredGroups(databaseUpdater.getDatabase())) {
            if (isInterrupted()) return;

            DocumentEndpoint.DocumentRequestParameters parameters = new DocumentEndpoint.DocumentRequestParameters();
            // Same rule as getGroupIdParameter: the library's "0" is sent as no group id.
            parameters.groupId = "0".equals(group.remoteId) ? null : group.remoteId;
            parameters.limit = PAGE_SIZE;
            parameters.view = DocumentEndpoint.DocumentRequestParameters.View.ALL;
            // A never-synced group gets a null filter and therefore all of its trashed documents.
            parameters.modifiedSince = GroupSubSyncRequest.formatSinceDate(persistor.loadLastTrashedDocumentsSyncDate(group.localId));

            Request<List<Document>>.Response response = getRequestsFactoryEx().newGetTrashedDocumentsRequest(parameters).run();
            // Taken from the first page, so changes made while paging fall after the saved date
            // and are asked for again next time.
            Date syncDate = response.serverDate != null ? response.serverDate : new Date();
            databaseUpdater.insertOrUpdateDocuments(response.resource, true, group.localId);
            while (response.next != null && !isInterrupted()) {
                response = getRequestsFactoryEx().newGetTrashedDocumentsRequest(response.next).run();
                databaseUpdater.insertOrUpdateDocuments(response.resource, true, group.localId);
            }
            if (isInterrupted()) return;
            persistor.saveLastTrashedDocumentsSyncDate(group.localId, syncDate);
        }
    }
}
