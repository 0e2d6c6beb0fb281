/*
 * Fetches the group by its remote id and stores it directly, unless getGroupIdParameter returns
 * null, which it does for the user's library. If the request gives no group, or the sync was
 * interrupted while it ran, the stored row is left unchanged.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Group;

/**
 * Refreshes the details of a group (name, description, tags, disciplines, role...). The user's
 * library is no group on the server and is left as it is.
 */
public class GroupMetadataSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public GroupMetadataSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        if (getGroupIdParameter() == null) {
            return;
        }
        Group group = getRequestsFactoryEx().newGetGroupRequest(getGroupRemoteId()).run().resource;
        if (group != null && !isInterrupted()) {
            databaseUpdater.insertOrUpdateGroup(group);
        }
    }
}
