/*
 * doSync walks the stored groups and calls syncGroupFiles for each one until interrupted.
 * syncGroupFiles pages through the files added since the group's saved files date and stores each
 * page as it arrives. It then saves the server time from the first response as the new date. Only
 * additions are fetched; nothing is removed here.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;
import com.evmetor.sync.LastGroupSyncDatesPersistor;
import com.evmetor.sync.SyncRequest;

import java.util.Date;
import java.util.List;

/**
 * Pulls, for every stored group, the files added since the group's last files sync (a file of a
 * document not stored here is skipped), then moves the group's files date on. Each group sync has
 * already done so for its group (GroupFilesSyncRequest); this stage brings what came since.
 */
public class FilesSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public FilesSyncRequest(RequestsFactoryEx requestsFactory, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        for (LibrarySyncRequest.StoredGroup group : LibrarySyncRequest.loadStoredGroups(databaseUpdater.getDatabase())) {
            if (isInterrupted()) return;
            syncGroupFiles(group.localId, group.remoteId);
        }
    }

    /**
     * Public so a single group can be synced on its own. It reads and writes that group's saved
     * date, so repeated calls fetch only newer files.
     */
    public void syncGroupFiles(long groupLocalId, String groupRemoteId) throws Throwable {
        LastGroupSyncDatesPersistor persistor = new LastGroupSyncDatesPersistor(databaseUpdater.getDatabase());
        FilesEndpoint.FileRequestParameters parameters = new FilesEndpoint.FileRequestParameters();
        // A remote id of "0" is requested without a group id.
        parameters.groupId = "0".equals(groupRemoteId) ? null : groupRemoteId;
        parameters.limit = PAGE_SIZE;
        // The group's local id keys the saved dates; the remote id is only sent to the server.
        parameters.addedSince = GroupSubSyncRequest.formatSinceDate(persistor.loadAddedSinceFilesSyncDate(groupLocalId));

        Request<List<File>>.Response response = getRequestsFactoryEx().newGetFilesRequest(parameters).run();
        // The server's time from the first page, or device time when there is none, is taken
        // before paging so that files added meanwhile come in on the next run.
        Date syncDate = response.serverDate != null ? response.serverDate : new Date();
        databaseUpdater.insertOrUpdateFiles(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetFilesRequest(response.next).run();
            databaseUpdater.insertOrUpdateFiles(response.resource);
        }
        // An interrupted run keeps the old date, so the next run fetches again from there.
        if (isInterrupted()) return;
        persistor.saveAddedSinceFilesSyncDate(groupLocalId, syncDate);
    }
}
