/*
 * Defines one abstract callback per sync event and maps each incoming intent to it by the integer
 * event code that SyncControllerBroadcaster puts under its event key. Progress, generic failure
 * and server-error failure also carry a string extra, which is read and passed on; the other
 * events carry only the code.
 */
package com.evmetor.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for messages broadcasted by {@link SyncControllerBroadcaster}
 * and dispatches them to the matching callback.
 */
public abstract class SyncControllerBroadcastReceiver extends BroadcastReceiver {

	protected abstract void onSyncStarted(Context context);
	protected abstract void onSyncProgressChanged(Context context, String progressMessage);
	protected abstract void onSyncCompleted(Context context);
	protected abstract void onSyncCancelled(Context context);
	protected abstract void onSyncFailed(Context context, String errorMessage);
	protected abstract void onSyncFailedDueToServerError(Context context, String errorMessage);
	protected abstract void onSyncFailedDueToNoConnection(Context context);
	protected abstract void onSyncFailedDueToInvalidTokenError(Context context);

	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing event extra yields -1, which matches no case and so reaches the exception
		// below.
		int event = intent.getIntExtra(SyncControllerBroadcaster.SYNC_EVENT_KEY, -1);
		switch(event) {
		case SyncControllerBroadcaster.SYNC_EVENT_STARTED_VALUE:
			onSyncStarted(context);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_ON_PROGESS_CHANGED_VALUE:
			// getStringExtra returns null when the extra is absent, so subclasses may receive a
			// null message.
			String progressMessage = intent.getStringExtra(SyncControllerBroadcaster.SYNC_PROGRESS_MESSAGE_KEY);
			onSyncProgressChanged(context, progressMessage);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_COMPLETED_VALUE:
			onSyncCompleted(context);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_CANCELED_VALUE:
			onSyncCancelled(context);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_FAILURE_VALUE:
			String errorMessage = intent.getStringExtra(SyncControllerBroadcaster.SYNC_ERROR_MESSAGE_KEY);
			onSyncFailed(context, errorMessage);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_FAILURE_NO_CONNECTION_VALUE:
			onSyncFailedDueToNoConnection(context);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_FAILURE_SERVER_ERROR_VALUE:
			// Reuses the errorMessage variable declared in the failure case, because all cases
			// share one switch scope.
			errorMessage = intent.getStringExtra(SyncControllerBroadcaster.SYNC_ERROR_MESSAGE_KEY);
			onSyncFailedDueToServerError(context, errorMessage);
			break;
		case SyncControllerBroadcaster.SYNC_EVENT_FAILURE_INVALID_TOKEN_ERROR_VALUE:
			onSyncFailedDueToInvalidTokenError(context);
			break;
		default:
			// Any code outside 0 to 7 is rejected by throwing on the receiving thread rather than
			// being ignored.
			throw new IllegalArgumentException("Unknown message broadcasted from the SyncController");
		}
	}
}
