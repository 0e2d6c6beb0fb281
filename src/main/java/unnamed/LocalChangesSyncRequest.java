/*
 * Runs the parent GroupSyncRequest's three push methods in order: folders, then documents, then
 * the document-in-folder links. The links are sent only after the folders and documents they join.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;

/**
 * Pushes the group's folders, documents and folder links changed here while the group's pulls
 * ran (edits made during the sync), so they do not wait for the next sync.
 */
public class LocalChangesSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public LocalChangesSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        // The constructor accepts only a GroupSyncRequest as parent, so this cast holds.
        GroupSyncRequest group = (GroupSyncRequest) parent;
        group.pushFolders();
        group.pushDocuments();
        group.pushDocumentsInFolders();
    }
}
