/*
 * Gates each screen on sign-in and storage permission, then ties the screen to the background sync
 * service. onCreate works out whether a sync should run on start. Each onResume registers the sync
 * receiver and then does one of three things: it starts sign-in, it asks for permission, or it
 * binds the service, and the binding consumes any deferred sync. onPause undoes both the
 * registration and the binding. Sign-in results come back through onActivityResult to the SDK,
 * which calls onSignedIn. That opens a session: a background profile check wipes local data when a
 * different user signed in, and a sync follows.
 */
package com.evmetor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.ActivityAndFragmentPropagationFixUtils;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.notifications.sync.SyncServiceNotificationsHelper;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.RequestsFactory;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.sign_in_or_up.SignInOrSignUpActivity;
import com.evmetor.ui.sign_up.SignUpActivity;
import com.evmetor.util.ConfigManager;
import com.evmetor.util.FileUtils;
import com.evmetor.util.PlatformUtils;

/**
 * Base for screens that need a signed-in user and storage permission. It binds to SyncService only
 * while resumed, keeps the sync menu item in step with it, and takes sign-in outcomes as
 * Evmetor.SignInCallback.
 */
public abstract class BaseActivity extends AppCompatActivity implements Evmetor.SignInCallback {

    /**
     * Used both as a launch extra and as the saved-state key, so onCreate reads the flag the same
     * way from either source. onNewIntent also reads it.
     */
    public static final String EXTRA_FORCED_SYNC_ON_START = "sync_on_start";

    /**
     * Read by onCreate and onNewIntent, which handle it differently: onCreate opens the combined
     * sign-in/sign-up screen, while onNewIntent goes straight to the SDK sign-in.
     */
    public static final String EXTRA_REQUEST_SIGN_IN = "sign_in";

    /** When set, the next sync event re-enables the signed-in profile's pinned shortcuts. */
    public static boolean isEnablePinnedShortcuts;

    private static final String logTag = BaseActivity.class.getSimpleName();

    /**
     * Non-null only between onServiceConnected and onPause or onServiceDisconnected. The menu
     * item, the click listener and startSync all test it for null to tell whether the service is
     * bound.
     */
    private SyncService syncService;

    private SyncServiceNotificationsHelper notificationsHelper;

    /**
     * Built once in onCreate and registered again on every onResume.
     */
    private IntentFilter syncFilter;

    /**
     * syncOnStart holds a sync requested before the service is bound, and onServiceConnected
     * consumes it. sessionPending marks a session opening deferred for lack of permission or left
     * unchecked by a failed profile check; onResume runs it again.
     * permissionDenials is not saved, so it restarts at 0 when the activity is recreated.
     */
    private boolean syncOnStart;
    private boolean sessionPending;
    private int permissionDenials = 0;

    private final ServiceConnection syncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Log.i(logTag, "Activity bound to " + SyncService.class.getSimpleName());
            // From here on, startSync calls the service directly instead of deferring through
            // syncOnStart.
            syncService = ((SyncService.SyncServiceBinder) service).getSyncControllerService();

            // When a sync is already running, syncOnStart is left unchanged and notifications are
            // kept; only the menu is refreshed.
            if (!syncService.isSyncing()) {
                if (syncOnStart) {
                    // When offline, syncOnStart stays true, so the next binding after a later
                    // onResume tries the sync again.
                    if (PlatformUtils.isOnline(BaseActivity.this)) {
                        startSync();
                    }
                } else {
                    notificationsHelper.clearNotifications(BaseActivity.this,
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                }
            }
            // The sync item's visibility depends on syncService being non-null, so the menu is
            // redrawn once binding succeeds.
            refreshOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Log.i(logTag, "Activity disconnected from " + SyncService.class.getSimpleName());
            // Android calls this only when the service stops unexpectedly, not after
            // unbindService. onPause clears the field itself in the normal case.
            syncService = null;
        }
    };

    /**
     * Active only between onResume and onPause, so events that arrive while paused are not seen
     * here. Most handlers end by redrawing the menu so the sync item follows the service state.
     */
    private final SyncServiceBroadcaster.SyncServiceBroadcastReceiver syncReceiver = new SyncServiceBroadcaster.SyncServiceBroadcastReceiver() {

        @Override
        public void onSyncStarted(Context ctx) {
            refreshOptionsMenu();
        }

        // Progress messages do not change whether a sync is running, so the menu is left as it is.
        @Override
        public void onSyncProgressChanged(Context ctx, String message) {
        }

        @Override
        public void onSyncCancelled(Context ctx) {
            refreshOptionsMenu();
        }

        @Override
        public void onSyncCompleted(Context ctx) {
            // If the broadcast is sent as ordered, aborting it stops lower-priority receivers from
            // also handling completion. The filter's priority of 999 puts this receiver ahead of
            // them.
            abortBroadcast();
            notificationsHelper.clearNotifications(BaseActivity.this,
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE));
            refreshOptionsMenu();
        }

        @Override
        public void onSyncFailed(Context ctx, String details) {
            // The failure details are placed into the formatted failure text.
            Toast.makeText(BaseActivity.this, getString(R.string.sync_notification_text_failure, details), Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
        }

        @Override
        public void onSyncFailedDueToServerError(Context ctx, String details) {
            String messageError = ctx.getString(R.string.sync_notification_text_server_error_failure);
            Toast.makeText(BaseActivity.this, messageError, Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
        }

        @Override
        public void onSyncFailedDueToNoConnection(Context ctx) {
            // Reuses the same failure template, with the no-connection text standing in as the
            // details.
            Toast.makeText(BaseActivity.this, getString(R.string.sync_notification_text_failure,
                            getString(R.string.error_no_connection)),
                    Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
        }

        @Override
        public void onSyncFailedDueToInvalidTokenError(Context ctx) {
            // Only a toast is shown; nothing here starts sign-in again.
            Toast.makeText(BaseActivity.this, getString(R.string.error_invalid_token) + "\n" +
                    getString(R.string.error_sign_in_again), Toast.LENGTH_LONG).show();
            refreshOptionsMenu();
        }
    };

    /**
     * Attached to the menu item's action view, so taps on the sync item reach this listener. A tap
     * cancels a running sync, warns when offline, or starts a sync.
     */
    private final View.OnClickListener syncClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the service is not bound, the tap is ignored; onPrepareOptionsMenu also hides
            // the item in that case.
            if (getSyncService() != null){
                if (getSyncService().isSyncing()){
                    getSyncService().cancel(false);
                } else {
                    if (!PlatformUtils.isOnline(BaseActivity.this)) {
                        Toast.makeText(BaseActivity.this, getResources().getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                    } else {
                        startSync();
                    }
                }
            }
        }
    };

    /**
     * Both are fetched once, when the activity object is constructed.
     */
    private final RequestsFactory requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    private final ConfigManager configManager = EvmetorApplication.getConfigurationManager();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over launch extras, so a recreated activity keeps the flag stored by
        // onSaveInstanceState. A missing key, or no extras at all, falls back to the sync-on-load
        // setting. A signed-out user never syncs on start.
        Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        // Worked cases when signed in: launched with no extras and sync-on-load on gives true;
        // launched with the extra set to false gives false; recreated with false saved gives
        // false. When signed out, the result is always false.
        syncOnStart = Evmetor.getInstance().isSignedIn() && (extras == null ? configManager.isSyncOnLoad()
                : extras.getBoolean(EXTRA_FORCED_SYNC_ON_START, configManager.isSyncOnLoad()));

        // Retrieve or create objects.
        notificationsHelper = new SyncServiceNotificationsHelper();
        // The action must match the one the sync broadcaster sends, or no event arrives.
        syncFilter = new IntentFilter("com.evmetor.backend.SyncControllerBroadcaster");
        syncFilter.setPriority(999);


        // A sign-in request suppresses the start-up sync. Opening the session after sign-in starts
        // one. When signed out, onResume starts the sign-in itself.
        if(getIntent().getBooleanExtra(EXTRA_REQUEST_SIGN_IN, false)) {
            syncOnStart = false;
            if (Evmetor.getInstance().isSignedIn()) {
                startSignIn();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Registered before the sign-in and permission checks, so the receiver is always
        // registered by the time onPause unregisters it.
        registerReceiver(syncReceiver, syncFilter);

        // The branches run in order: sign-in first, then permission, and only then binding. The
        // service is therefore bound only when the user is signed in and holds the permission.
        if (!Evmetor.getInstance().isSignedIn()) {
            startSignIn();
        } else if (!hasStoragePermission()){
            if (permissionDenials <= 2) {
                // keep asking until the "permission needed" dialog has been shown three times
                requestStoragePermission();
            } else {
                showPermissionNeededDialog();
            }
            // Cleared so that a sync requested earlier does not start through binding. After a
            // grant, onRequestPermissionsResult starts the sync instead.
            syncOnStart = false;
        } else {
            if (sessionPending) {
                // This retries the session opening that openEvmetorSession deferred while
                // permission was missing.
                openEvmetorSession();
            }
            // BIND_AUTO_CREATE creates the service if it is not running. Each resume binds, and
            // onPause unbinds once connected.
            bindService(new Intent(this, SyncService.class), syncConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (syncReceiver != null) {
            try {
                unregisterReceiver(syncReceiver);
            } catch (Exception e) {
                //java.lang.IllegalArgumentException: Receiver not registered .. Exception ignored
                Log.e(logTag, "Ignore java.lang.IllegalArgumentException: Receiver not registered", e);
            }
        }

        if (syncService != null) {
            // Clearing the field makes getSyncService return null. Until the next connection,
            // startSync defers and the sync item is hidden on the next redraw.
            unbindService(syncConnection);

            syncService = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(intent.getBooleanExtra(EXTRA_REQUEST_SIGN_IN, false)) {
            // The SDK result comes back under Evmetor.SIGN_IN_REQUEST_CODE and is handled by the
            // second case of onActivityResult.
            Evmetor.getInstance().signIn(this);
        } else {
            // Unlike onCreate, a missing extra gives false rather than the sync-on-load setting,
            // and sign-in is not checked. The following onResume binds the service, which then
            // consumes the flag.
            syncOnStart = intent.getBooleanExtra(EXTRA_FORCED_SYNC_ON_START, false);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // A sync that is still waiting for binding survives recreation; onCreate reads it back
        // under the same key.
        outState.putBoolean(EXTRA_FORCED_SYNC_ON_START, syncOnStart);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets fragments see the result before this activity's own switch runs.
        ActivityAndFragmentPropagationFixUtils.onActivityResult(requestCode, resultCode, data, this);
        switch (requestCode) {
            case SignInOrSignUpActivity.REQUEST_CODE:
                handleSignInResult(resultCode, data);
                break;
            // The SDK's own sign-in screen, started directly by onNewIntent.
            case Evmetor.SIGN_IN_REQUEST_CODE:
                Evmetor.getInstance().onActivityResult(Evmetor.SIGN_IN_REQUEST_CODE, resultCode, this);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 1 matches requestStoragePermission. An empty result, from an
                // interrupted request, counts as a denial. After a grant the service is usually
                // unbound, so startSync sets syncOnStart and the binding in the next onResume runs
                // the sync.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PlatformUtils.isOnline(this)){
                        startSync();
                    }
                } else {
                    showPermissionNeededDialog();
                }
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem syncItem = menu.findItem(R.id.action_sync);

        if (syncItem != null) {
            // The item stays hidden until binding succeeds.
            syncItem.setVisible(getSyncService() != null);
            syncItem.getActionView().setOnClickListener(syncClickListener);

            ViewSwitcher vs = syncItem.getActionView().findViewById(
                    R.id.sync_item_viewswitcher);
            // Child 0 is shown while unbound or syncing, and child 1 when bound and idle.
            vs.setDisplayedChild(getSyncService() == null || getSyncService().isSyncing() ? 0 : 1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        Fragment userFragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_left);

        // The fragment in the left container gets the item first. The sync item then counts as
        // handled with no action, because its taps go through syncClickListener.
        if (userFragment == null || !userFragment.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_sync: {
                    break;
                }
                default: {
                    handled = super.onOptionsItemSelected(item);
                }
            }
        }

        return handled;
    }

    /**
     * The result returns under SignInOrSignUpActivity.REQUEST_CODE and goes to handleSignInResult.
     */
    private void startSignIn() {
        Intent intent = new Intent(this, SignInOrSignUpActivity.class);
        startActivityForResult(intent, SignInOrSignUpActivity.REQUEST_CODE);
    }

    /**
     * invalidateOptionsMenu makes Android call onPrepareOptionsMenu again, which re-reads the
     * service state.
     */
    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    private void handleSignInResult(int resultCode, Intent data) {

        // A null result intent, for example when the screen closes without setting one, leaves
        // everything unchanged.
        if (data != null) {
            // A missing "source" gives -1, which matches neither value, so the result is ignored.
            // The SDK's sign-in source reaches the SDK with any result code; the sign-up source
            // reopens the session only on RESULT_OK.
            int source = data.getIntExtra("source", -1);
            if (Evmetor.SIGN_IN_REQUEST_CODE == source) {
                Evmetor.getInstance().onActivityResult(Evmetor.SIGN_IN_REQUEST_CODE, resultCode, this);
            } else if (SignUpActivity.REQUEST_CODE == source && Activity.RESULT_OK == resultCode) {
                reopenSession();
            }
        }
    }

    @Override
    public void onSignedIn() {
        // Reached through the Evmetor.SignInCallback that is passed as this to
        // Evmetor.getInstance().onActivityResult.
        openEvmetorSession();
    }

    private void reopenSession() {
        openEvmetorSession();
    }

    private void openEvmetorSession() {
        Log.e("stp", "Evmetor openEvmetorSession");
        // Without permission the session waits. onResume then asks for permission and, once it is
        // held, calls this method again.
        if (!hasStoragePermission()){
            sessionPending = true;
            return;
        } else {
            sessionPending = false;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.session_opening), true);
        new AsyncTask<Void, Void, Void>() {

            // Set when the stored and the signed-in profile could not be compared.
            private boolean userUnchecked;

            @Override
            protected Void doInBackground(Void... unused) {
                // Check if the signed in userId is different from whatever we believe
                // we have in our content provider.
                // This is just a sanity check to guarantee no mixed datasets.
                boolean removeStaleValues = false;
                // Any failure, including a failed profile download, leaves local data in place; no
                // sync runs and onResume opens the session again. With nothing stored, a
                // successful download wipes nothing.
                try {
                    // Worked cases: stored id A and downloaded id B wipes local data; the same id
                    // on both wipes nothing; a null stored profile wipes nothing; any exception
                    // wipes nothing and sets userUnchecked.
                    Profile storedProfile = ProfileLoader.loadProfile(getContentResolver(),
                            EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                    Profile downloadedProfile = requestsFactory.newGetMyProfileRequest().run().resource;
                    removeStaleValues = (storedProfile != null) && (!storedProfile.id.equals(
                            downloadedProfile.id));
                } catch (Exception ex) {
                    Log.e(logTag, "Profile check failed, local data kept", ex);
                    userUnchecked = true;
                }

                // Clear the stale database and downloaded files.
                if (removeStaleValues) {
                    // The database is cleared first, then the files in the current files folder.
                    getContentResolver().delete(EvmetorContentProvider.CLEAR_ALL_URI, null, null);
                    FileUtils.deleteFolderContents(configManager.getCurrentFilesFolder());
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                try {
                    // Dismiss can throw when the dialog's window is already gone, for example
                    // after the activity was destroyed during the background work.
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    // Ignored.
                }

                // Sync starts after every session opening whenever online, whatever the
                // sync-on-load setting is, unless the user could not be checked.
                sessionPending = userUnchecked;
                // For example, a network failure sets userUnchecked to true. sessionPending then
                // becomes true, no sync runs, and the next onResume opens the session again.
                if (!userUnchecked && PlatformUtils.isOnline(BaseActivity.this)) {
                    startSync();
                }
            }
        }.execute();
    }

    @Override
    public void onSignInFailure() {
        // A failure leads back to the sign-in/sign-up screen, so the user cannot get past it
        // without signing in.
        startSignIn();
    }

    /**
     * Events are posted and the profile id is reset on the UI thread. The background step then
     * cancels any sync and waits for it to finish before the SDK signs out, so sign-out never
     * overlaps a running sync. Finally the UI thread clears notifications and moves to the root
     * screen.
     */
    public final void signOut() {
        EvmetorApplication.getEventsLogger().postAllLoggedEvents();
        EvmetorApplication.getEventsLogger().resetProfileId();

        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.signing_out), true);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // The field is read once, on the background thread; a null value skips straight to
                // signing out.
                SyncService syncService = getSyncService();
                if (syncService != null) {
                    syncService.cancel(true);
                    syncService.waitUntilFinished();
                }

                Evmetor.getInstance().signOut();

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                getSyncServiceNotificationsHelper().clearNotifications(BaseActivity.this,
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE));

                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    // Ignored.
                }

                // The current screen is closed before the root screen is started.
                finish();
                startActivity(EvmetorRootActivity.createIntent(BaseActivity.this, false, true));
            }
        }.execute();
    }

    public final SyncService getSyncService() {
        return syncService;
    }

    public final SyncServiceNotificationsHelper getSyncServiceNotificationsHelper() {
        return notificationsHelper;
    }

    public final void startSync() {
        // Starting the service as well as binding keeps it running after onPause unbinds, so a
        // sync can continue while the screen is paused.
        startService(new Intent(this, SyncService.class));
        // When bound, the sync runs now and the flag is cleared. Otherwise the flag is set and
        // onServiceConnected starts the sync.
        if (syncService != null) {
            syncOnStart = false;
            syncService.sync();
        } else {
            // Defer sync to when the service is connected.
            syncOnStart = true;
        }
    }

    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestStoragePermission() {
        // Android returns true here after an earlier denial without "don't ask again", so an
        // explanation is shown first. Otherwise the system prompt is shown directly, or, after a
        // permanent denial, the request is refused at once and onRequestPermissionsResult shows
        // the needed dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){

            new AlertDialog.Builder(this)
                    .setTitle(R.string.external_storage_permission_dialogs_title)
                    .setMessage(R.string.external_storage_permission_request_dialog_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    /**
     * Counts each time the dialog is shown. After three calls, permissionDenials is 3 and onResume
     * shows this dialog instead of requesting again. The dialog cannot be cancelled, and both
     * buttons finish the activity.
     */
    private void showPermissionNeededDialog() {
        permissionDenials++;
        new AlertDialog.Builder(this)
                .setTitle(R.string.external_storage_permission_dialogs_title)
                .setMessage(R.string.external_storage_permission_needed_dialog_message)
                .setPositiveButton(R.string.external_storage_permission_needed_close_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                BaseActivity.this.finish();
                            }
                        })
                .setNegativeButton(R.string.external_storage_permission_needed_help_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The help button opens the help page in a browser and then closes
                                // the activity.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("http://support.example/customer/en/portal/articles/2149407-how-do-i-enable-storage-permissions-in-android-6-and-above-"));
                                startActivity(intent);
                                BaseActivity.this.finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }


}
