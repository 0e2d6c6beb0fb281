/*
 * For each stored group, pages through the annotations modified since the group's saved date and
 * stores them. Unless the group has no saved date, it then pages through the annotations deleted
 * since that date and removes them in one batch. The date saved afterwards is the server's time
 * from the first modified-since response. Interruption is checked between groups and between
 * pages, and an interrupted group keeps its old date.
 */
package unnamed;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.request.endpoint.AnnotationsEndpoint;
import com.evmetor.sync.LastGroupSyncDatesPersistor;
import com.evmetor.sync.SyncRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Pulls, for every stored group, the annotations changed since the group's last annotations sync
 * (an annotation of a document not stored here is skipped) and drops those deleted since then.
 */
public class AnnotationsSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;

    public AnnotationsSyncRequest(RequestsFactoryEx requestsFactory, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        LastGroupSyncDatesPersistor persistor = new LastGroupSyncDatesPersistor(databaseUpdater.getDatabase());
        for (LibrarySyncRequest.StoredGroup group : LibrarySyncRequest.loadStoredGroups(databaseUpdater.getDatabase())) {
            if (isInterrupted()) return;
            String since = GroupSubSyncRequest.formatSinceDate(persistor.loadModifiedAnnotationsSyncDate(group.localId));
            // A stored remote id of "0" is sent with no group id.
            String groupId = "0".equals(group.remoteId) ? null : group.remoteId;

            AnnotationsEndpoint.AnnotationRequestParameters parameters = new AnnotationsEndpoint.AnnotationRequestParameters();
            parameters.groupId = groupId;
            parameters.limit = PAGE_SIZE;
            parameters.modifiedSince = since;
            Request<List<Annotation>>.Response response = getRequestsFactoryEx().newGetAnnotationsRequest(parameters).run();
            // Taken from the first page, before paging, so anything changed during paging is
            // covered next time. Device time is used when the response has no server date.
            Date syncDate = response.serverDate != null ? response.serverDate : new Date();
            databaseUpdater.insertOrUpdateAnnotations(response.resource);
            // Each page is stored as it arrives, so an interruption leaves the earlier pages
            // stored.
            while (response.next != null && !isInterrupted()) {
                response = getRequestsFactoryEx().newGetAnnotationsRequest(response.next).run();
                databaseUpdater.insertOrUpdateAnnotations(response.resource);
            }

            // With no since date there is nothing from an earlier pull to delete, so the deleted
            // query is skipped.
            if (since != null && !isInterrupted()) {
                parameters = new AnnotationsEndpoint.AnnotationRequestParameters();
                parameters.groupId = groupId;
                parameters.limit = PAGE_SIZE;
                parameters.deletedSince = since;
                response = getRequestsFactoryEx().newGetAnnotationsRequest(parameters).run();
                // Deleted annotations from every page are gathered first and removed in one call.
                // A loop cut short by interruption still deletes those already gathered.
                List<Annotation> deleted = new ArrayList<>(response.resource);
                while (response.next != null && !isInterrupted()) {
                    response = getRequestsFactoryEx().newGetAnnotationsRequest(response.next).run();
                    deleted.addAll(response.resource);
                }
                databaseUpdater.deleteAnnotations(deleted);
            }
            if (isInterrupted()) return;
            // Reached only when the group finished, so an interrupted group is fetched again from
            // its old date on the next run.
            persistor.saveModifiedAnnotationsSyncDate(group.localId, syncDate);
        }
    }
}
