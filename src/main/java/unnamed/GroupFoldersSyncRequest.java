/*
 * Collects every page of the group's folders and orders them with sortParentsFirst so that each
 * parent comes before its children. It then stores them and deletes the stored folders missing
 * from the list. Both writes run directly on the calling thread, in that order.
 */
package unnamed;

import android.text.TextUtils;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.request.endpoint.FoldersEndpoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the group's folders those of the server: all pages are fetched, stored parents first
 * (a folder's parent must be stored before it), and folders the server no longer has are deleted.
 * Written at once, not on the executor: the folder contents step reads them next.
 */
public class GroupFoldersSyncRequest extends GroupSubSyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public GroupFoldersSyncRequest(RequestsFactoryEx requestsFactory, GroupSyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        FoldersEndpoint.FolderRequestParameters parameters = new FoldersEndpoint.FolderRequestParameters();
        parameters.groupId = getGroupIdParameter();
        parameters.limit = PAGE_SIZE;

        Request<List<Folder>>.Response response = getRequestsFactoryEx().newGetFoldersRequest(parameters).run();
        List<Folder> folders = new ArrayList<>(response.resource);
        while (response.next != null && !isInterrupted()) {
            response = getRequestsFactoryEx().newGetFoldersRequest(response.next).run();
            folders.addAll(response.resource);
        }
        // An interrupted fetch writes nothing. Deleting folders not in a partial list would remove
        // folders the server still has.
        if (isInterrupted()) {
            return;
        }

        List<Folder> parentsFirst = sortParentsFirst(folders);
        databaseUpdater.insertOrUpdateFolders(parentsFirst, getGroupLocalId());
        databaseUpdater.deleteFoldersNotInList(getGroupLocalId(), parentsFirst);
    }

    /**
     * Places the folders in rounds. Each round takes, in the current order, every remaining folder
     * whose parent id is empty, already placed or absent from the list; the rest wait for the next
     * round. Example: for [C (parent B), B (parent A), A (no parent)], round one places A, round
     * two places B and round three places C, giving [A, B, C]. The number of rounds grows with the
     * depth of the tree.
     */
    public static List<Folder> sortParentsFirst(List<Folder> folders) {
        // The set of all ids tells a parent that will be placed in a later round from one that
        // never will.
        Set<String> ids = new HashSet<>();
        for (Folder folder : folders) {
            ids.add(folder.id);
        }
        List<Folder> sorted = new ArrayList<>(folders.size());
        Set<String> placed = new HashSet<>();
        List<Folder> left = new ArrayList<>(folders);
        while (!left.isEmpty()) {
            List<Folder> next = new ArrayList<>();
            for (Folder folder : left) {
                // a parent outside the list cannot be waited for
                if (TextUtils.isEmpty(folder.parentId) || placed.contains(folder.parentId) || !ids.contains(folder.parentId)) {
                    sorted.add(folder);
                    placed.add(folder.id);
                } else {
                    next.add(folder);
                }
            }
            // A round that places nothing means every remaining folder waits on another remaining
            // one. Examples are X with parent Y and Y with parent X, or a folder that is its own
            // parent. Without this break the loop would never end.
            if (next.size() == left.size()) {
                // a cycle: keep the rest in the server's order
                sorted.addAll(next);
                break;
            }
            left = next;
        }
        return sorted;
    }
}
