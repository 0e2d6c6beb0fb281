/*
 * For the user's library, which has no group id parameter, this step only deletes unused profiles.
 * For any other group it collects every page of members and runs a ProfilesSyncRequest for each
 * member's profile id. These run one at a time, with this step as their parent.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.UserRole;
import com.evmetor.sdk.request.endpoint.GroupsEndpoint;
import com.evmetor.sync.ProfilesSyncRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the profiles of a group's members. The user's library, synced before any group, starts
 * by dropping the profiles nothing refers to any more (neither the user nor an annotation), so
 * members of groups the user left do not stay.
 */
public class GroupPeopleSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public GroupPeopleSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        // Groups are synced in ascending local id, and the library's is 0. So this pruning runs
        // before any group stores its members' profiles again.
        if (getGroupIdParameter() == null) {
            databaseUpdater.deleteUnusedProfiles();
            return;
        }

        GroupsEndpoint.GroupRequestParameters parameters = new GroupsEndpoint.GroupRequestParameters();
        // The group is named by its remote id, passed beside these parameters, not inside them.
        parameters.limit = PAGE_SIZE;
        Request<List<UserRole>>.Response response = getRequestsFactoryEx().newGetGroupMembersRequest(parameters, getGroupRemoteId()).run();
        List<UserRole> members = new ArrayList<>(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetGroupMembersRequest(response.next).run();
            members.addAll(response.resource);
        }

        // A member list cut short by an interruption is never used, because the check here returns
        // before the first profile.
        for (UserRole member : members) {
            if (isInterrupted()) {
                return;
            }
            new ProfilesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater, member.profileId).sync();
        }
    }
}
