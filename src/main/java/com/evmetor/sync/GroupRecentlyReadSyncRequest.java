/*
 * Fetches the most recently read items for one group and stores their read positions. It can run
 * on its own, with a new dates persistor and executor, or as a child of a GroupSyncRequest,
 * sharing that parent's persistor, executor and group ids. doSync asks for up to 20 positions and
 * hands them to the inherited executeDatabaseOperation for writing.
 */
package com.evmetor.sync;

import android.util.Log;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.ReadPosition;

import java.util.List;
import java.util.concurrent.ExecutorService;

import unnamed.GroupSubSyncRequest;
import unnamed.GroupSyncRequest;

public class GroupRecentlyReadSyncRequest extends GroupSubSyncRequest {

	public final DatabaseUpdater databaseUpdater;

	public GroupRecentlyReadSyncRequest(RequestsFactoryEx requestsFactoryEx, DatabaseUpdater databaseUpdater, long groupLocalId, String groupRemoteId) {
		// The standalone form has no parent, so it builds its own persistor on the updater's
		// database and a fresh executor.
		this(requestsFactoryEx, null, new LastGroupSyncDatesPersistor(databaseUpdater.getDatabase()), GroupSyncRequest.createExecutor(), databaseUpdater,
				groupLocalId, groupRemoteId);
	}

	public GroupRecentlyReadSyncRequest(RequestsFactoryEx requestsFactoryEx, GroupSyncRequest parentSyncRequest, DatabaseUpdater databaseUpdater) {
		this(requestsFactoryEx, parentSyncRequest, parentSyncRequest.getLastGroupSyncDatesPersistor(), parentSyncRequest.getExecutor(), databaseUpdater,
				parentSyncRequest.getGroupLocalId(), parentSyncRequest.getGroupRemoteId());
	}

	public GroupRecentlyReadSyncRequest(RequestsFactoryEx requestsFactoryEx, GroupSyncRequest parentSyncRequest, LastGroupSyncDatesPersistor lastGroupSyncDatesPersistor, ExecutorService executor, DatabaseUpdater databaseUpdater, long groupLocalId, String groupRemoteId) {
		super(requestsFactoryEx, parentSyncRequest, lastGroupSyncDatesPersistor, executor, groupRemoteId, groupLocalId);
		this.databaseUpdater = databaseUpdater;
	}

	@Override
	public void doSync() throws Throwable {
		Log.d("Sync", "Downloading recently read items for group " + getGroupRemoteId());


		int limit = 20;
		// A remote group id of "0" is sent as a null group, which leaves out the group filter in
		// the request.
		fetchRecentlyRead("0".equals(getGroupRemoteId()) ? null : getGroupRemoteId(), limit);
	}

	public final void fetchRecentlyRead(String groupId, int limit) throws EvmetorException {
		try {
			List<ReadPosition> readPositions = getRequestsFactoryEx().newGetRecentlyReadRequest(groupId, null, limit).run().resource;

			// Results that arrive after an interruption are thrown away and not written.
			if (!isInterrupted()) {
				this.insertReadPositions(readPositions);
			}

		} catch (HttpResponseException e) {
			// The status is grouped by hundreds using integer division. A 503 gives 5 and is only
			// logged, while a 404 gives 4 and is rethrown.
			switch (e.httpReturnCode / 100) {
				case 5:
					Log.w("Sync", "Could not fetch recently read", e);
					break;
				default:
					throw e;
			}
		}
	}

	public final void insertReadPositions(final List<ReadPosition> readPositions) {
		executeDatabaseOperation(new Runnable() {
					@Override
					public void run() {
						// All received positions are inserted or replaced in one call.
						databaseUpdater.insertOrReplaceReadPositions(readPositions);
					}
				});
	}
}
