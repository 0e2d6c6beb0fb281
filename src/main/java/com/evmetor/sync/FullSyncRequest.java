/*
 * Runs a complete sync as a fixed sequence of child sync requests, each created with this request
 * as its parent and run synchronously. The order is library, profile push, profile fetch, files,
 * trash, annotations, attachments, and then binary file downloads only when downloadBinaryFiles is
 * true. Each stage checks isInterrupted first, so an interruption skips every stage not yet
 * started. It also relays progress from the binary download stage to its own listener and exposes
 * that stage's message.
 */
package com.evmetor.sync;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.util.UIUtils;

import unnamed.AnnotationsSyncRequest;
import unnamed.AttachmentsSyncRequest;
import unnamed.FilesSyncRequest;
import unnamed.LibrarySyncRequest;
import unnamed.TrashSyncRequest;

public class FullSyncRequest extends SyncRequest implements ProgressPublisher, ProgressPublisher.ProgressPublisherListener {
	public final DatabaseUpdater databaseUpdater;
	/**
	 * When false, the binary file download stage at the end of doSync is skipped.
	 */
	public final boolean downloadBinaryFiles;
	public final Context context;
	/**
	 * Holds the publisher from the most recent progress callback, and is null until the first one
	 * arrives.
	 */
	public ProgressPublisher progressPublisher;
	public ProgressPublisherListener listener;

	public FullSyncRequest(Context context, RequestsFactoryEx factory, DatabaseUpdater databaseUpdater,
			boolean downloadBinaryFiles) {
		super(factory, null); // full sync doesn't have a parent
		this.context = context;
		this.databaseUpdater = databaseUpdater;
		this.downloadBinaryFiles = downloadBinaryFiles;
	}

	@Override
	public void doSync() throws Throwable {
		long syncStartTime = System.currentTimeMillis();

		// The stages run in the order written here, not in the numeric order of the stage method
		// names: six runs before five, and five before four.
		syncStageOne();

		// The local profile is pushed before the profile is fetched from the server.
		syncMeProfilePush();

		syncMeProfile();

		syncStageThree();

		syncStageSix();

		syncStageFive();

		syncStageFour();

		if (downloadBinaryFiles) {
			syncBinaryFiles();
		}

		Log.i("Sync", "Full sync took " + UIUtils.formatTime(System.currentTimeMillis() - syncStartTime));
	}

	public final void syncStageOne() throws Throwable {
		if (isInterrupted()) return;
		
		new LibrarySyncRequest(getRequestsFactoryEx(),
							   this,
								databaseUpdater).sync();
	}

	public final void syncStageThree() throws Throwable {
		if (isInterrupted()) return;

		new FilesSyncRequest(getRequestsFactoryEx(), this, databaseUpdater).sync();
	}

    public final void syncStageSix() throws Throwable {
        if (isInterrupted()) return;

        new TrashSyncRequest(getRequestsFactoryEx(),
					        this,
                             databaseUpdater).sync();
    }

	public void syncStageFive() throws Throwable {
		if (isInterrupted()) return;

		new AnnotationsSyncRequest(getRequestsFactoryEx(),
                                   this,
								   databaseUpdater).sync();
	}

	public final void syncStageFour() throws Throwable {
		if (isInterrupted()) return;

		new AttachmentsSyncRequest(context, getRequestsFactoryEx(), this, databaseUpdater).sync();
	}

	public final void syncMeProfilePush() throws Throwable {
		if (isInterrupted()) {
			return;
		}

		final MeProfilePushRequest meProfilePushRequest = new MeProfilePushRequest(
				context, getRequestsFactoryEx(), this, databaseUpdater);
		meProfilePushRequest.sync();
	}

	public final void syncMeProfile() throws Throwable {
		if (isInterrupted()) {
			return;
		}

		final MeProfileSyncRequest meProfileSyncRequest = new MeProfileSyncRequest(getRequestsFactoryEx(), this, databaseUpdater);
		meProfileSyncRequest.sync();
	}

	@Override
	public void setListener(ProgressPublisherListener listener) {
		this.listener = listener;
	}

	public final void syncBinaryFiles() throws Throwable {
		if (isInterrupted()) {
			return;
		}

		BinaryFilesDownloadSyncRequest binaryFilesDownloadSyncRequest = new BinaryFilesDownloadSyncRequest(getRequestsFactoryEx(), this, databaseUpdater);
		// This request registers as the listener only for this stage, so binary downloads are the
		// only source of the progress forwarded below.
		binaryFilesDownloadSyncRequest.setListener(this);
		binaryFilesDownloadSyncRequest.sync();
	}

	@Override
	public void onProgress(ProgressPublisher progressPublisher) {
		this.progressPublisher = progressPublisher;
		// Progress is still recorded after an interruption but is no longer forwarded.
		if (listener != null && !isInterrupted()) {
			listener.onProgress(progressPublisher);
		}
	}

	@Override
	public String getMessage(Resources resources) {
		// Before any progress has been reported, the generic ongoing-sync text is shown.
		if (progressPublisher == null) {
			return resources.getString(R.string.sync_notification_text_ongoing);
		}
		return progressPublisher.getMessage(resources);
	}
}
