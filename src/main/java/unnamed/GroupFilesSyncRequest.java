/*
 * Reads the group's added-since files date and then runs FilesSyncRequest for this group, with
 * this step as its parent. Unless the group was never synced, it then collects every page of files
 * deleted on the server since that date. It removes them locally in a single queued write.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Pulls the group's files added since its last files sync (FilesSyncRequest), before the group's
 * read positions, which are kept only for stored files; then drops those the server deleted since
 * that sync. A group never synced has nothing to drop.
 */
public class GroupFilesSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public GroupFilesSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        // The date is read before FilesSyncRequest runs, so the deleted-files query uses the date
        // as it stood before this sync.
        Date since = getLastGroupSyncDatesPersistor().loadAddedSinceFilesSyncDate(getGroupLocalId());
        new FilesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).syncGroupFiles(getGroupLocalId(), getGroupRemoteId());
        // formatSinceDate returns null only for the beginning-of-time date, meaning a group never
        // synced. Such a group has no earlier files to remove.
        if (formatSinceDate(since) == null) {
            return;
        }
        FilesEndpoint.FileRequestParameters parameters = new FilesEndpoint.FileRequestParameters();
        parameters.groupId = getGroupIdParameter();
        parameters.limit = PAGE_SIZE;
        parameters.deletedSince = formatSinceDate(since);

        Request<List<File>>.Response response = getRequestsFactoryEx().newGetFilesRequest(parameters).run();
        // Copied into a new list because later pages are appended to it. Nothing is deleted until
        // every page has arrived.
        final List<File> deleted = new ArrayList<>(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetFilesRequest(response.next).run();
            deleted.addAll(response.resource);
        }
        // An interrupted fetch queues nothing, so a partial list is never applied. An empty list
        // also queues nothing.
        if (isInterrupted() || deleted.isEmpty()) {
            return;
        }
        executeDatabaseOperation(new Runnable() {
            @Override
            public void run() {
                databaseUpdater.deleteFiles(deleted);
            }
        });
    }
}
