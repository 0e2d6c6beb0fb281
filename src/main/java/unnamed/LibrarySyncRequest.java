/*
 * Runs on the caller's thread. It fetches and stores document types, identifier types and
 * application features, checking for interruption after each. It then stores all pages of groups
 * and deletes stored groups the server no longer lists, keeping the user's library. Finally it
 * reads the group rows back and runs each one's GroupSyncRequest to its end before starting the
 * next. The context comes from the parent FullSyncRequest.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.request.endpoint.GroupsEndpoint;
import com.evmetor.sync.FullSyncRequest;
import com.evmetor.sync.SyncRequest;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * First stage of a full sync: the server's lists (document types, identifier types, application
 * features) and groups, then one GroupSyncRequest per stored group, the user's library (local id
 * 0, remote id "0") first.
 */
public class LibrarySyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public LibrarySyncRequest(RequestsFactoryEx requestsFactory, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    /**
     * A group row as stored: local id, remote id and access level.
     */
    public static final class StoredGroup {
        public final long localId;
        public final String remoteId;
        public final Group.AccessLevel accessLevel;

        public StoredGroup(long localId, String remoteId, Group.AccessLevel accessLevel) {
            this.localId = localId;
            this.remoteId = remoteId;
            this.accessLevel = accessLevel;
        }
    }

    /**
     * Reads every row of groups_table in ascending _id, so the library, stored with local id 0,
     * comes first. The stored access level string goes through Group.AccessLevel.fromValue. The
     * cursor is closed in finally even if reading a row throws. An empty table gives an empty
     * list.
     */
    public static List<StoredGroup> loadStoredGroups(SQLiteDatabase db) {
        String[] projection = {"_id", "group_id", "access_level"};
        Cursor cursor = SQLiteInstrumentation.query(db, "groups_table", projection, null, null, null, null, "_id ASC");
        List<StoredGroup> groups = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                groups.add(new StoredGroup(cursor.getLong(0), cursor.getString(1), Group.AccessLevel.fromValue(cursor.getString(2))));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    @Override
    public void doSync() throws Throwable {
        databaseUpdater.setDocumentTypes(getRequestsFactoryEx().newGetDocumentTypesRequest().run().resource);
        if (isInterrupted()) return;
        databaseUpdater.insertOrReplaceIdentifierTypes(getRequestsFactoryEx().newGetDocumentIdentifierTypesRequest().run().resource);
        if (isInterrupted()) return;
        databaseUpdater.setApplicationFeatures(getRequestsFactoryEx().newGetApplicationFeaturesRequest().run().resource);
        if (isInterrupted()) return;

        GroupsEndpoint.GroupRequestParameters parameters = new GroupsEndpoint.GroupRequestParameters();
        parameters.limit = PAGE_SIZE;
        Request<List<Group>>.Response response = getRequestsFactoryEx().newGetGroupsRequest(parameters).run();
        List<Group> groups = new ArrayList<>(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetGroupsRequest(response.next).run();
            groups.addAll(response.resource);
        }
        // A partial list is never stored, since the delete below would remove groups listed on
        // later pages.
        if (isInterrupted()) return;
        databaseUpdater.insertOrReplaceGroups(groups);
        // Runs after the insert, with the complete list. The user's library is excluded, as the
        // server does not list it among the groups.
        databaseUpdater.deleteGroupsNotInListOtherThanUserLibrary(groups);

        // The parent must be a FullSyncRequest. Any other parent throws a ClassCastException here,
        // after the lists and groups are already stored.
        Context context = ((FullSyncRequest) parent).context;
        // Rows are read after the writes above, so newly added groups are synced and deleted ones
        // are not. Interruption is checked between groups.
        for (StoredGroup group : loadStoredGroups(databaseUpdater.getDatabase())) {
            if (isInterrupted()) return;
            new GroupSyncRequest(context, getRequestsFactoryEx(), this, databaseUpdater,
                    group.localId, group.remoteId, group.accessLevel).sync();
        }
    }
}
