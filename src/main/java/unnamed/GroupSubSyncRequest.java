/*
 * Base of a group's sync steps. The two-argument constructor copies the group's ids,
 * last-sync-date persistor and executor from the parent GroupSyncRequest. Subclasses implement
 * doSync, fetching on their own thread and handing writes to executeDatabaseOperation.
 * getGroupIdParameter and formatSinceDate map the user's library and a never-synced group to null
 * parameters.
 */
package unnamed;

import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.sync.LastGroupSyncDatesPersistor;
import com.evmetor.sync.SyncRequest;

import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * A sync step of one group. It shares the group's last-sync dates and its database executor:
 * database writes handed to executeDatabaseOperation run one after another, in the order given,
 * while the step goes on fetching; GroupSyncRequest waits for them at its end.
 */
public abstract class GroupSubSyncRequest extends SyncRequest {

    public final LastGroupSyncDatesPersistor lastGroupSyncDatesPersistor;
    /**
     * Every step of one group holds the same instance, so writes queued by one step run before
     * those queued by a later step.
     */
    public final ExecutorService executor;
    public final String groupRemoteId;
    public final long groupLocalId;

    public GroupSubSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent,
                               LastGroupSyncDatesPersistor lastGroupSyncDatesPersistor,
                               ExecutorService executor, String groupRemoteId, long groupLocalId) {
        super(requestsFactory, parent);
        this.lastGroupSyncDatesPersistor = lastGroupSyncDatesPersistor;
        this.executor = executor;
        this.groupRemoteId = groupRemoteId;
        this.groupLocalId = groupLocalId;
    }

    /**
     * As a step of a group sync: the group, dates and executor are the parent's.
     */
    public GroupSubSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent) {
        this(requestsFactory, parent, parent.getLastGroupSyncDatesPersistor(), parent.getExecutor(),
                parent.getGroupRemoteId(), parent.getGroupLocalId());
    }

    public String getGroupRemoteId() {
        return groupRemoteId;
    }

    public long getGroupLocalId() {
        return groupLocalId;
    }

    public LastGroupSyncDatesPersistor getLastGroupSyncDatesPersistor() {
        return lastGroupSyncDatesPersistor;
    }

    /**
     * The group id sent to the server: the user's library ("0") is asked for without one.
     */
    public String getGroupIdParameter() {
        // Example: "0" gives null and "g-12" gives "g-12". A null remote id also gives null.
        return "0".equals(groupRemoteId) ? null : groupRemoteId;
    }

    /**
     * A failing write stops the whole sync as any other error does.
     */
    public void executeDatabaseOperation(final Runnable operation) {
        // Uses execute, not submit, so no Future holds the failure. The catch is the only place a
        // failed write is seen, and it hands the error to onError.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    operation.run();
                } catch (Throwable e) {
                    onError(e, true);
                }
            }
        });
    }

    /**
     * A date parameter for the server, or null for a group never synced (everything is fetched).
     */
    public static String formatSinceDate(Date date) {
        // Example: BEGINNING_OF_TIME gives null, and any other date gives the API timestamp string
        // for that date.
        return LastGroupSyncDatesPersistor.BEGINNING_OF_TIME.equals(date) ? null : DateUtils.formatEvmetorApiTimestamp(date);
    }
}
