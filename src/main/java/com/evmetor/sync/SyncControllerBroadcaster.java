package com.evmetor.sync;

import android.content.Context;
import android.content.Intent;

/**
 * A class used to broadcast status messages of the sync process.
 * 
 * The messages will be sent with {@link Context#sendOrderedBroadcast}
 * 
 * The broadcasted messages can be received by subclasses of {@link SyncControllerBroadcastReceiver}.
 *
 */
public class SyncControllerBroadcaster {

	/**
	 * Action set on every broadcast; receivers must register for it to get any event.
	 */
	public static final String SYNC_CONTROLLER_BROADCAST_ACTION = "com.evmetor.SyncControllerBroadcaster";
	/**
	 * Extra holding one of the SYNC_EVENT_*_VALUE constants. SyncControllerBroadcastReceiver
	 * switches on it, so the values must stay distinct and match its cases.
	 */
	public static final String SYNC_EVENT_KEY = "syncEventKey";
	public static final String SYNC_ERROR_MESSAGE_KEY = "errorMessage";
	public static final String SYNC_PROGRESS_MESSAGE_KEY = "progressMessage";
	/**
	 * Used for every broadcast; it is held as given, not as the application context.
	 */
	final Context context;

	/**
	 * Constant representing the start of the sync process.
	 */
	public static final int SYNC_EVENT_STARTED_VALUE = 0;

	/**
	 * Constant representing the progress of the sync process.
	 */
	public static final int SYNC_EVENT_ON_PROGESS_CHANGED_VALUE = 1;

	/**
	 * Constant representing successful completion of the sync process.
	 */
	public static final int SYNC_EVENT_COMPLETED_VALUE = 2;

	/**
	 * Constant representing a cancelled sync process.
	 */
	public static final int SYNC_EVENT_CANCELED_VALUE = 3;

	/**
	 * Constant representing a failed sync process.
	 */
	public static final int SYNC_EVENT_FAILURE_VALUE = 4;

	/**
	 * Constant representing a that the sync process failed due to no connection.
	 */
	public static final int SYNC_EVENT_FAILURE_NO_CONNECTION_VALUE = 5;

	/**
	 * Constant representing a that the sync process failed due to a server error.
	 */
	public static final int SYNC_EVENT_FAILURE_SERVER_ERROR_VALUE = 6;

  	/**
	 * Constant representing a that the sync process failed due invalid token.
	 */
	public static final int SYNC_EVENT_FAILURE_INVALID_TOKEN_ERROR_VALUE = 7;
	
	
	/**
	 * Creates an instance of {@link SyncControllerBroadcaster}.
	 * @param context is used to send the broadcasts.
	 */
	public SyncControllerBroadcaster(Context context) {
		this.context = context;
	}

	/**
	 * Broadcasts the initial start of the sync process.
	 */
	public void broadCastStart() {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_STARTED_VALUE);
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts a status update on the sync process.
	 * @param progressMessage a message describing the current progress.
	 */
	public void broadcastProgressChange(String progressMessage) {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_ON_PROGESS_CHANGED_VALUE);
		intent.putExtra(SYNC_PROGRESS_MESSAGE_KEY, progressMessage);
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts the completion of the sync process.
	 */
	public void broadCastCompletion() {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_COMPLETED_VALUE);
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts the cancellation of the sync process.
	 */
	public void broadcastCancellation() {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_CANCELED_VALUE);
		sendBroadcastIntent(intent);
	}
	/**
	 * Broadcasts the failure of the sync process.
	 * @param throwable the throwable describing he failure.
	 */
	public void broadCastFailure(Throwable throwable) {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_FAILURE_VALUE);
		// A throwable without a message puts null into the extra, and the receiver passes that on
		// as the error message.
		intent.putExtra(SYNC_ERROR_MESSAGE_KEY, throwable.getMessage());
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts that the sync process failed due to a server error.
	 * @param throwable the throwable describing the server error.
	 */
	public void broadCastFailureServerError(Throwable throwable) {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_FAILURE_SERVER_ERROR_VALUE);
		intent.putExtra(SYNC_ERROR_MESSAGE_KEY, throwable.getMessage());
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts that the sync process failed due to no connection
	 */
	public void broadCastFailureDueToNoConnection() {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_FAILURE_NO_CONNECTION_VALUE);
		sendBroadcastIntent(intent);
	}

	/**
	 * Broadcasts that the sync process failed due to an invalid token.
	 */
	public void broadCastFailureDueInvalidTokenError() {
		Intent intent = createBroadcastIntent();
		intent.putExtra(SYNC_EVENT_KEY, SYNC_EVENT_FAILURE_INVALID_TOKEN_ERROR_VALUE);
		sendBroadcastIntent(intent);
	}
	
	
	private void sendBroadcastIntent(Intent intent) {
		// Ordered broadcast: receivers get it one at a time by priority, and one may abort it for
		// the rest. It is limited to this application's package, so only its own receivers
		// registered for the action get it.
		intent.setPackage(context.getPackageName());
		context.sendOrderedBroadcast(intent, null);
	}

	private Intent createBroadcastIntent() {
		// No component is set here; the package is set when it is sent.
		Intent intent = new Intent();
		intent.setAction(SYNC_CONTROLLER_BROADCAST_ACTION);
		return intent;
	}


}
