/*
 * Runs the app's main screen as two panes. The left pane holds navigation fragments on the back
 * stack: library, document lists, details, forms, settings and catalog lookup. The right pane
 * holds a single reader fragment, found by the tag "readerFragment" and kept off the back stack.
 * Presenters and fragments report user actions through the listener interfaces implemented here,
 * and each callback becomes a fragment transaction, a pane-width change or a sync, sign-in or
 * sign-out action. The shared flag rightFragmentExpanded drives pane widths, options-menu items,
 * back and up handling. The sync service is bound only between onResume and onPause, so
 * syncOnStart holds a sync request until the connection arrives.
 */
package com.evmetor.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityResultFixUtils;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.api.callbacks.EvmetorSignInInterface;
import com.evmetor.api.impl.DefaultEvmetorSdk;
import com.evmetor.api.model.Document;
import com.evmetor.content.DocumentXLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorContentResolver;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.sync.SyncControllerBroadcastReceiver;
import com.evmetor.sync.SyncControllerMessage;
import com.evmetor.sync.SyncNotificationsHelper;
import com.evmetor.sync.SyncService;
import com.evmetor.ui.catalog_lookup.CatalogLookupFragment;
import com.evmetor.ui.catalog_lookup.CatalogLookupPresenter;
import com.evmetor.ui.document_details.DocumentDetailsPresenter;
import com.evmetor.ui.document_details_and_note.DocumentDetailsAndNotesFragment;
import com.evmetor.ui.document_form.DocumentFormFragment;
import com.evmetor.ui.document_form.DocumentFormPresenter;
import com.evmetor.ui.document_form.formMode.CreateDocumentFormMode;
import com.evmetor.ui.document_form.formMode.CreateDocumentFromPdfFormMode;
import com.evmetor.ui.document_form.formMode.CreateDocumentManuallyFormMode;
import com.evmetor.ui.document_form.formMode.EditDocumentFormMode;
import com.evmetor.ui.document_form.formMode.FormMode;
import com.evmetor.ui.document_list.DocumentListPresenter;
import com.evmetor.ui.document_list.DocumentsListFragment;
import com.evmetor.ui.document_list.listMode.DocumentListMode;
import com.evmetor.ui.document_list.listMode.FavoritesListMode;
import com.evmetor.ui.document_list.listMode.FoldersListMode;
import com.evmetor.ui.document_list.listMode.GroupListMode;
import com.evmetor.ui.document_list.listMode.LibraryDocsListMode;
import com.evmetor.ui.document_list.listMode.MyPublicationsListMode;
import com.evmetor.ui.document_list.listMode.RecentlyAddedListMode;
import com.evmetor.ui.document_list.listMode.RecentlyReadListMode;
import com.evmetor.ui.document_list.listMode.TagsListMode;
import com.evmetor.ui.document_list.listMode.TrashListMode;
import com.evmetor.ui.library.LibraryFragment;
import com.evmetor.ui.reader.ReaderFragment;
import com.evmetor.ui.reader.ReaderPresenter;
import com.evmetor.ui.settings.SettingsFragment;
import com.evmetor.ui.settings.SettingsTabsFragment;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;

import java.io.File;

import static android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

/**
 * Implements the callback interfaces of the presenters and fragments it hosts, so their navigation
 * requests arrive here and are applied to the left pane's back stack or to the right-pane reader.
 */
public class EvmetorActivity extends ActionBarActivity implements EvmetorSignInInterface, PdfUriIntentHandlerDialogFragment.PdfDownloadListener,
		CatalogLookupPresenter.CatalogLookupPresenterListener, DocumentDetailsPresenter.DocumentDetailsListener, DocumentDetailsAndNotesFragment
		.DocumentDetailsAndNotesListener, DocumentFormPresenter.DocumentFormListener, DocumentListPresenter.DocumentListListener, LibraryFragment.LibraryItemSelectedListener,
		ReaderPresenter.ReaderListener, SettingsFragment.SettingsItemSelectedListener {

	/**
	 * tag is used for warning logs; navigationTag groups the verbose and debug logs that trace
	 * fragment replacement, reader opening and closing, and full-screen exits.
	 */
	private static final String tag = EvmetorActivity.class.getSimpleName();
	private static final String navigationTag = tag + ".Navigation";

	/**
	 * Boolean intent extra. When it is true, onCreate (after the permission check) and onNewIntent
	 * start the SDK sign-in flow directly instead of handling the intent as a PDF.
	 */
	public static final String EXTRA_REQUEST_SIGN_IN = "sign_in";

	/**
	 * Used both as an intent extra read in onNewIntent and as the saved-state key for syncOnStart,
	 * so a pending sync request survives recreation.
	 */
	public static final String EXTRA_SYNC_ON_START = "sync_on_start";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage-permission
     * answer.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	/**
	 * Four animation resources in the order setCustomAnimations expects: enter, exit, pop enter,
	 * pop exit. The new fragment slides in from the right, and going back reverses the slide.
	 */
	private static final int[] pushAnimations = {R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right};
	/**
	 * Same four-slot order as pushAnimations. It is used for search, document forms, documents
	 * opened from search, and the settings or library screens opened from dialogs and error paths.
	 */
	private static final int[] modalAnimations = {2130968588, 2130968589, 2130968586, 2130968587};
	/**
	 * Catalog lookup scales in and out in both directions; showCatalogLookup always passes this
	 * array.
	 */
	private static final int[] catalogAnimations = {R.anim.scale_in, R.anim.scale_out, R.anim.scale_in, R.anim.scale_out};

	/**
	 * The pane views whose widths updatePaneLayout rewrites; they are looked up once in onCreate,
	 * before the first layout pass.
	 */
	private View leftPaneView;
	private View rightPaneView;
    private View dividerView;

    /**
     * True while the right pane fills the screen and the left pane has width 0. It is saved as
     * "right_fragment_expanded" and restored in onCreate before the first layout.
     */
    private boolean rightFragmentExpanded;

	/**
	 * Non-null only after the service connects or sign-in completes, and reset to null in onPause.
	 * Null means sync is unavailable: the sync menu item is hidden and startSync defers its
	 * request.
	 */
	private SyncService syncService;
	/**
	 * Holds the result of bindService, so onPause unbinds only when the bind actually succeeded.
	 */
	private boolean syncServiceBound;
	/**
	 * Pending sync request. startSync sets it when no service is available, and onServiceConnected
	 * consumes it by syncing once the connection arrives.
	 */
	private boolean syncOnStart;
	private SyncNotificationsHelper syncNotificationsHelper;

	/**
	 * Built once in onCreate, registered in onResume and unregistered in onPause.
	 */
	private IntentFilter syncBroadcastFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Restores the expanded flag before updatePaneLayout runs below, so a recreated activity
        // lays out its panes as they were.
        if (savedInstanceState != null) {
            rightFragmentExpanded = savedInstanceState.getBoolean("right_fragment_expanded");
        }
        setContentView(R.layout.activity_evmetor);
		leftPaneView = findViewById(R.id.left_pane);
		rightPaneView = findViewById(R.id.right_pane);
        dividerView = findViewById(R.id.pane_divider);

		// The toolbar becomes the action bar with the up arrow shown; onOptionsItemSelected routes
		// that arrow (android.R.id.home) to onBackPressed.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		syncNotificationsHelper = new SyncNotificationsHelper();

		// Needs the three pane views found above. It sets the initial widths from
		// rightFragmentExpanded and the dual-pane resource.
		updatePaneLayout();

		// Receives the sync controller's broadcasts while resumed. Priority 999 places this
		// receiver early in ordered-broadcast delivery.
		syncBroadcastFilter = new IntentFilter("com.evmetor.SyncControllerBroadcaster");
		syncBroadcastFilter.setPriority(999);

        // On a fresh start, an incoming view or send intent opens the PDF dialog. Otherwise the
        // library becomes the root of the back stack, and sync-on-start follows the configured
        // sync-on-load setting when the user is signed in. After recreation the fragment manager
        // restores the back stack itself, so only the saved flag is read, and still only when
        // signed in.
        if (savedInstanceState == null) {
            if (!handleIncomingIntent(getIntent())) {
                initBackStackWithLibrary();
                syncOnStart = DefaultEvmetorSdk.getInstance().isSignedIn() && EvmetorApplication.getConfigurationManager()
                        .isSyncOnLoad();
            }
        } else {
            syncOnStart = DefaultEvmetorSdk.getInstance().isSignedIn() && savedInstanceState.getBoolean(EXTRA_SYNC_ON_START, false);
        }

		// Without storage permission, any pending sync is dropped and permission is requested;
		// onRequestPermissionsResult starts sync once the permission is granted and the device is
		// online.
		if (!hasStoragePermission()) {
			syncOnStart = false;
			requestStoragePermission();
		} else if (getIntent().getBooleanExtra(EXTRA_REQUEST_SIGN_IN, false)) {
			syncOnStart = false;
			DefaultEvmetorSdk.getInstance().signIn(this, this, false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop, so analytics sees matching start and stop
		// events.
		EvmetorApplication.getAnalyticsManager().trackActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sync broadcasts are only handled while resumed, so menu refreshes and error toasts
		// happen only while this screen is in front.
		registerReceiver(syncBroadcastReceiver, syncBroadcastFilter);

		// When signed out, the SDK sign-in runs and answers through onSignedIn or onSignInFailure.
		// When signed in, binding starts and syncServiceConnection fills in syncService
		// asynchronously.
		if (!DefaultEvmetorSdk.getInstance().isSignedIn()) {
			DefaultEvmetorSdk.getInstance().signIn(this, this, true);
		} else {
			syncServiceBound = bindService(new Intent(this, SyncService.class), syncServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Mirrors the registration in onResume; the receiver must be registered exactly once per
		// resume-pause cycle.
		unregisterReceiver(syncBroadcastReceiver);

		if (syncServiceBound) {
			unbindService(syncServiceConnection);
			syncServiceBound = false;
		}
		// Cleared even when nothing was bound (for example, when onSignedIn set it), so no service
		// reference is kept while paused and the sync item hides.
		syncService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		EvmetorApplication.getAnalyticsManager().trackActivityStop(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A sign-in request in the new intent takes precedence. Otherwise a PDF intent is handled
		// and syncOnStart is replaced by the intent's extra (default false), which
		// onServiceConnected consumes on the next resume.
		if (intent.getBooleanExtra(EXTRA_REQUEST_SIGN_IN, false)) {
			DefaultEvmetorSdk.getInstance().signIn(this, this, false);
		} else {
			handleIncomingIntent(intent);
			syncOnStart = intent.getBooleanExtra(EXTRA_SYNC_ON_START, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Both flags are written before super so they are part of the saved state.
		outState.putBoolean(EXTRA_SYNC_ON_START, syncOnStart);
        outState.putBoolean("right_fragment_expanded", rightFragmentExpanded);
		super.onSaveInstanceState(outState);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The dual-pane boolean resource can differ between configurations, so widths are
        // recomputed whenever the configuration changes while the activity stays alive.
        updatePaneLayout();
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The sync item is visible only while a service reference exists. Its action view takes
		// clicks directly through syncClickListener. The switcher shows child 1 when the service
		// exists and is idle, and child 0 while syncing or when there is no service.
		MenuItem syncItem = menu.findItem(R.id.action_sync);
		if (syncItem != null) {
			syncItem.setVisible(syncService != null);
			syncItem.getActionView().setOnClickListener(syncClickListener);
            ((ViewSwitcher) syncItem.getActionView().findViewById(R.id.sync_icon_view_switcher)).setDisplayedChild(syncService != null && !syncService.isSyncing() ? 1 : 0);
        }
        // The expand action is hidden once the reader is already expanded, since there is nothing
        // left to expand.
        MenuItem expandItem = menu.findItem(R.id.action_expand_fullscreen);
        if (expandItem != null) {
            expandItem.setVisible(!rightFragmentExpanded);
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatch order is the left fragment (skipped while it is hidden by expansion), then the
        // right fragment, then this activity. The first handler that returns true stops dispatch,
        // so a fragment that consumes home overrides the back behaviour below.
        if (!rightFragmentExpanded) {
            Fragment leftFragment = getSupportFragmentManager().findFragmentById(R.id.left_pane);
            if (leftFragment != null) {
                if (leftFragment.onOptionsItemSelected(item)) {
                    return true;
                }
            }
        }
        Fragment rightFragment = getSupportFragmentManager().findFragmentById(R.id.right_pane);
        if (rightFragment != null) {
            if (rightFragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
		switch (item.getItemId()) {
			case R.id.action_sync:
				// Clicks on this item are handled by its attached action view
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dispatched through the support library workaround helper
		ActivityResultFixUtils.onActivityResult(requestCode, resultCode, data, this);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grant array, which Android gives when the request is interrupted, is
                // treated as a denial and shows the retry dialog.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showPermissionDeniedDialog();
                } else if (PlatformUtils.isOnline(this)) {
					startSync();
				}
                break;
        }
    }

	// region Navigation methods

	/**
	 * We intercept the back button to make it close most right view if expanded
	 */
	@Override
	public void onBackPressed() {
		// Each back press undoes one level, in this order: leave full screen (action bar hidden),
		// then collapse the expanded reader, then pop the left back stack.
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null && !supportActionBar.isShowing()) {
			exitFullScreen();
		} else if (rightFragmentExpanded) {
			setRightFragmentExpanded(false);
			Log.v(navigationTag, "Exit from expanded reader.");
		} else {
			// The reader opened alongside details, the create-from-PDF form or catalog lookup
			// belongs to that screen. Because the reader is not on the back stack, popping would
			// leave it behind, so it is closed explicitly here.
			String topFragmentTag = getTopFragmentTag();
			if (DocumentDetailsAndNotesFragment.FRAGMENT_TAG.equals(topFragmentTag) ||
					CreateDocumentFromPdfFormMode.FRAGMENT_TAG.equals(topFragmentTag) ||
					CatalogLookupFragment.FRAGMENT_TAG.equals(topFragmentTag)) {
				closeReader();
			}

			// Runs transactions queued with commitAllowingStateLoss, so the entry count below
			// reflects every commit made so far.
			getSupportFragmentManager().executePendingTransactions();
			// With only the root entry (normally the library) left, popping would empty the left
			// pane, so the activity finishes instead.
			if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
				super.onBackPressed();
			} else {
				finish();
			}
		}
	}

	/**
	 * Back-stack entry names are the tags given to addToBackStack in replaceLeftFragment; the
	 * result is null when the stack is empty.
	 */
	private String getTopFragmentTag() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		int backStackEntryCount = fragmentManager.getBackStackEntryCount();
		String topFragmentTag;
		if (backStackEntryCount == 0) {
			topFragmentTag = null;
		} else {
			FragmentManager.BackStackEntry backStackEntryAt = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
			topFragmentTag = backStackEntryAt.getName();
		}
		return topFragmentTag;
	}

	/**
	 * Handles the intent and returns if it was handled or not.
	 *
	 * @return true if intent was handled
	 */
	private boolean handleIncomingIntent(Intent intent) {
		// For ACTION_VIEW the intent data becomes the candidate URI; for ACTION_SEND the shared
		// stream extra does.
		Uri uri = null;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			uri = intent.getData();

			// checking if the Intent contains PDF content(checking the type and if the file is saved as .pdf)
			String intentData = intent.getData().toString();
			if ("application/pdf".equals(intent.getType())
					|| intent.getData().getScheme().contains("http") && intentData.contains(".pdf")) {
				uri = intent.getData();
			}
		}
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		}

		// Any found URI is handed to PdfUriIntentHandlerDialogFragment, whose failures return
		// through onPdfDownloadError and onNotAPdfError. A false return tells onCreate to build
		// the library back stack instead.
		if (uri != null) {
			DialogFragment dialog = PdfUriIntentHandlerDialogFragment.newInstance(uri);
			dialog.show(getSupportFragmentManager(), PdfUriIntentHandlerDialogFragment.FRAGMENT_TAG);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Invalidating makes the framework call onPrepareOptionsMenu again, which re-reads syncService
	 * and rightFragmentExpanded.
	 */
	private void refreshOptionsMenu() {
		invalidateOptionsMenu();
	}

	// endregion


	// region EvmetorSignInInterface

	@Override
	public void onSignedIn() {
		EvmetorApplication.getAnalyticsManager().trackSignIn();

		// The progress dialog stays up until the database task's onPostExecute dismisses it on the
		// main thread.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.signing_in), true);
		AsyncTask<Void, Void, Void> openDatabaseTask = new AsyncTask<Void, Void, Void>() {

			private boolean prepareFailed;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Database migration preparation runs off the main thread. Any exception only
					// sets prepareFailed, which onPostExecute checks first.
					EvmetorApplication.getLibraryDBMigrationHelper().prepareMigratedDatabase();
				} catch (Exception e) {
					prepareFailed = true; // something went very wrong, let's sign out as we will not be able to proceed without a database
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				progress.dismiss();
				// A failed preparation signs the user out; onSignOutRequested ends by starting
				// sign-in again.
				if (prepareFailed) {
					onSignOutRequested();
					return;
				}
                // Re-checked because the user may have been signed out in the meantime.
                if (DefaultEvmetorSdk.getInstance().isSignedIn()) {
                    // The error text is cut to at most 150 characters before tracking. For
                    // example, a 400-character message sends its first 150 characters, and a
                    // 40-character one is sent whole.
                    String databaseError = EvmetorContentResolver.getDatabaseError();
                    if (databaseError != null) {
                        EvmetorApplication.getAnalyticsManager().trackError(databaseError.substring(0, Math.min(databaseError.length(), 150)));
						Toast.makeText(EvmetorActivity.this, R.string.unable_to_open_evmetor_database, Toast.LENGTH_SHORT).show();
						onSignOutRequested();
					} else {
						// The service reference comes from the service runner rather than a
						// binder, so the sync item can appear before onResume next binds.
						syncService = EvmetorApplication.getServiceRunner().getSyncService();
					}
				}
			}

		};
		openDatabaseTask.execute();
	}

	@Override
	public void onSignInFailure() {
		// Failure takes the same path as sign-out: sync is cancelled, user data is removed and
		// sign-in is requested again.
		onSignOutRequested();
	}

	// endregion


	// region SyncService related


	public void startSync() {
		// The service is started as well as bound, so it keeps running after onPause unbinds. The
		// sync itself runs now if the service is known; otherwise it is deferred through
		// syncOnStart.
		startService(new Intent(this, SyncService.class));

		if (syncService != null) {
			syncOnStart = false;
			syncService.sync();
		} else {
			syncOnStart = true;
		}
	}

	/**
	 * Blocks until the running sync stops, so it must not run on the main thread. Here it is
	 * called only from the sign-out task's doInBackground, and the InterruptedException caught
	 * there comes from this wait path.
	 */
	public void cancelSyncAndWaitUntilFinished() {
		if (syncService != null) {
			syncService.cancel(true);
			syncService.waitUntilFinished();
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private final ServiceConnection syncServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder argument is ignored; the same service instance is taken from the
			// application's service runner.
			syncService = EvmetorApplication.getServiceRunner().getSyncService();
			// A deferred request is fulfilled here, and the configured sync-on-load is switched
			// off after it. Without a request, the menu is refreshed so the sync item appears.
			if (syncOnStart) {
				startSync();

				EvmetorApplication.getConfigurationManager().setSyncOnLoad(false);
			} else {
				refreshOptionsMenu();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Nulling the reference hides the sync item at the next menu preparation and makes
			// startSync defer.
			syncService = null;
		}
	};

	/**
	 * Handles messages from sync controller
	 */
	private final SyncControllerBroadcastReceiver syncBroadcastReceiver = new SyncControllerBroadcastReceiver() {

		@Override
		protected void onNewMessage(SyncControllerMessage message) {
			// Every message refreshes the menu, so the sync icon switcher follows the service's
			// current syncing state.
			refreshOptionsMenu();

			// Only non-fatal errors flagged as popups produce a toast; other messages just update
			// the menu.
			if (message.getNonFatalError() != null && message.getNonFatalError().isPopup()) {
				syncNotificationsHelper.showToastForNonFatalError(message.getNonFatalError(), EvmetorActivity.this);
			}
		}

	};

	/**
	 * Allows activity to toggle sync when user clicks the sync action view
	 */
	private final View.OnClickListener syncClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleSync();
		}
	};

	/**
	 * Does nothing without a service. A click while syncing cancels the sync; when offline it only
	 * shows a toast; otherwise it starts a sync.
	 */
	private void toggleSync() {
		if (syncService != null) {
			if (syncService.isSyncing()) {
				syncService.cancel(false);
			} else if (!PlatformUtils.isOnline(EvmetorActivity.this)) {
				Toast.makeText(EvmetorActivity.this, getResources().getString(R.string.no_network_connectivity), Toast.LENGTH_SHORT).show();
			} else {
				startSync();
			}
		}
	}

	// endregion


	// region Util methods

	public void onUserFeedbackOptionItemSelected() {
		// The email body is a newline followed by the diagnostics, and the subject is the
		// configured subject string with the app version appended.
		String diagnosticsDetails = "\n" + PlatformUtils.getDiagonsticInformationDetails(EvmetorActivity.this);
		PlatformUtils.startActivityForEmail(this, getString(R.string.user_feedback_email), getString(R.string.user_feedback_subject) + PlatformUtils
				.getAppVersion(this), diagnosticsDetails);
	}

	public boolean isDualPaneUi(){
		// Read from a boolean resource, so the answer follows the current configuration;
		// updatePaneLayout, isFragmentShown and the open-PDF callbacks depend on it.
		return getResources().getBoolean(R.bool.isDualPaneUi);
	}

	// endregion


	// region Fragment switching handling


	private void showLibrary(int... animations) {
		LibraryFragment fragment = LibraryFragment.createInstance();
		// The library is pushed under the fixed tag "libraryFragmentTag" like any other left-pane
		// entry.
		replaceLeftFragment(fragment, "libraryFragmentTag", animations);
	}

	private void showDocumentsList(DocumentListMode listMode, boolean searchOpen, int... animations) {
		DocumentsListFragment fragment = DocumentsListFragment.createInstance(searchOpen, listMode);
		// The back-stack name comes from the list mode, which lets onUpFromDocumentsList pop back
		// to a specific list by tag.
		replaceLeftFragment(fragment, listMode.getFragmentTag(), animations);
	}

	private void showDocumentDetails(Uri uri, int... animations) {
		DocumentDetailsAndNotesFragment fragment = DocumentDetailsAndNotesFragment.createInstance(uri);
		replaceLeftFragment(fragment, DocumentDetailsAndNotesFragment.FRAGMENT_TAG, animations);
	}

	private void showSettingsTabs(int... animations) {
		SettingsTabsFragment fragment = SettingsTabsFragment.createInstance();
		replaceLeftFragment(fragment, SettingsTabsFragment.FRAGMENT_TAG, animations);
	}

	private void showCatalogLookup(Uri uri) {
		CatalogLookupFragment fragment = CatalogLookupFragment.createInstance(uri);
		replaceLeftFragment(fragment, CatalogLookupFragment.FRAGMENT_TAG, catalogAnimations);
	}

	private void exitFullScreen() {
		// Reverses the hide path of onToolbarVisibilityToggle: shows the action bar and clears the
		// window's full-screen flag.
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			Log.v(navigationTag, "Exit from full screen.");
		}
	}

	/**
	 * Replaces the Fragment in the layout with a new one
	 *
	 * @param fragment the new Fragment
	 * @param tag      the fragment tag
	 * @param animations the 4 animation resources to use in the fragment transaction for in/out A/B fragments
	 */
	public void replaceLeftFragment(Fragment fragment, String tag, int... animations) {
		// animations must be empty or hold at least four resources. The arrays above all have
		// four, and an empty array leaves the default transitions.
		Log.d(navigationTag, "Fragment replace: " + fragment.getClass().getSimpleName());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (animations.length > 0) {
			transaction.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
		}

		// The back-stack entry name equals the fragment tag; getTopFragmentTag and popBackStackTo
		// both look entries up by this name.
		transaction.addToBackStack(tag);
		transaction.replace(R.id.left_pane, fragment, tag);

		// Allows commits from async callbacks after the state is saved, without an
		// IllegalStateException. The transaction may then be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	private void popBackStackTo(String fragmentTag) {
		// Pops the named entry and everything above it. For example, with [library, list, details]
		// on the stack, popping to the details tag leaves [library, list].
		getSupportFragmentManager().popBackStack(fragmentTag, POP_BACK_STACK_INCLUSIVE);

		getSupportFragmentManager().executePendingTransactions();
		// If the named entry was the root, the stack is now empty and the library is rebuilt, so
		// the left pane is never left blank.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			initBackStackWithLibrary();
		}
	}

	// endregion


	// region Left Fragment related operations


	@Override
	public void onUpFromSettings() {
		// Removes the settings tabs entry and anything pushed above it, returning to the screen
		// that opened settings.
		popBackStackTo(SettingsTabsFragment.FRAGMENT_TAG);
	}

	@Override
	public void onUpFromDocumentsList(String rootDocumentsListFragmentTag) {
		// The list supplies the tag of the root list it was opened from, so every nested list
		// above that root is popped along with it.
		popBackStackTo(rootDocumentsListFragmentTag);
	}

	// endregion


	// region Reader-related methods


	/**
	 * Useful for checking if right fragment is reader and holds document or only a placeholder.
	 *
	 * @return the uri of file in right fragment
	 */
	@Nullable
	public Uri getFileUriLoadedInRightFragment() {
		ReaderFragment readerFragment = findReaderFragment();
		// Null when no reader exists, or when the reader holds only a placeholder and has no file
		// loaded.
		return readerFragment == null ? null : readerFragment.getLoadedFile();
	}

	@Nullable
	private ReaderFragment findReaderFragment() {
		// Every reader lookup uses the tag "readerFragment", which openReader assigns.
		Fragment readerFragment = getSupportFragmentManager().findFragmentByTag("readerFragment");
		return readerFragment == null ? null : (ReaderFragment) readerFragment;
	}

	private void openReader(Uri fileUri) {
		ReaderFragment readerFragment = ReaderFragment.createInstance(fileUri);
		Log.d(navigationTag, "Opening reader for: " + fileUri);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The reader replaces whatever is in the right pane and is not added to the back stack, so
		// only closeReader, or a later replace, removes it.
		transaction.replace(R.id.right_pane, readerFragment, "readerFragment");
		transaction.commitAllowingStateLoss();
	}

	private void closeReader() {
		Fragment readerFragment = getSupportFragmentManager().findFragmentByTag("readerFragment");
		if (readerFragment != null) {
			Log.d(navigationTag, "Closing reader");
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(readerFragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onFullReaderToggle() {
		boolean shouldExpand = !rightFragmentExpanded;
		setRightFragmentExpanded(shouldExpand);
	}

	@Override
	public void onToolbarVisibilityToggle() {
		// the toolbar visibility toggle makes sense only when the reader is expanded
		if (rightFragmentExpanded) {
			// Works only while expanded. It toggles between a hidden action bar with a full-screen
			// window and the normal state; onBackPressed's first branch undoes the hidden state.
			if (getSupportActionBar().isShowing()) {
				getSupportActionBar().hide();
				EvmetorActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getSupportActionBar().show();
				EvmetorActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	@Override
	public void onUpFromReader() {
		// Up first collapses an expanded reader; a second up, from the collapsed state, closes the
		// reader.
		if (rightFragmentExpanded) {
			setRightFragmentExpanded(false);
		} else {
			closeReader();
		}
	}

	@Override
	public void onExitingReader() {
		setRightFragmentExpanded(false);
		// Clears both the expansion and full-screen mode, so nothing remains hidden once the
		// reader is left.
		exitFullScreen();
	}

	private void setRightFragmentExpanded(boolean expanded) {
		// A no-op when the state does not change, avoiding a needless relayout and menu rebuild.
		if (expanded != rightFragmentExpanded) {
			rightFragmentExpanded = expanded;
			updatePaneLayout();
			invalidateOptionsMenu();
		}
	}

	/**
	 * Three layouts are possible. Expanded gives the left pane width 0, the right pane full width
	 * and hides the divider. Collapsed dual-pane gives the left pane a fixed dimension and the
	 * right pane the rest. Collapsed single-pane gives the left pane full width and the right pane
	 * 0, which hides the reader.
	 */
	private void updatePaneLayout(){
		ViewGroup.LayoutParams leftParams = leftPaneView.getLayoutParams();
		ViewGroup.LayoutParams rightParams = rightPaneView.getLayoutParams();
		if (rightFragmentExpanded) {
			leftParams.width = 0;
			rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			leftPaneView.setLayoutParams(leftParams);
			rightPaneView.setLayoutParams(rightParams);
			dividerView.setVisibility(View.GONE);
		} else {
			if (isDualPaneUi()) {
				leftParams.width = getResources().getDimensionPixelSize(R.dimen.left_panel_width);
				rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				leftParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				rightParams.width = 0;
			}
			leftPaneView.setLayoutParams(leftParams);
			rightPaneView.setLayoutParams(rightParams);
			dividerView.setVisibility(View.VISIBLE);
		}
		ReaderFragment readerFragment = findReaderFragment();
		if (readerFragment != null) {
			// The reader's visible hint follows whether the right pane has width. For example,
			// collapsed single-pane gives width 0 and a hint of false.
			readerFragment.setUserVisibleHint(rightParams.width != 0);
		}
	}

	/**
	 * A left-pane fragment counts as shown unless the reader is expanded. A right-pane fragment
	 * counts as shown when expanded or in dual-pane mode. Any other fragment counts as not shown.
	 */
	public final boolean isFragmentShown(EvmetorFragment evmetorFragment) {
		if (getSupportFragmentManager().findFragmentById(R.id.left_pane) == evmetorFragment) {
			return !rightFragmentExpanded;
		} else if (getSupportFragmentManager().findFragmentById(R.id.right_pane) == evmetorFragment) {
			return rightFragmentExpanded || isDualPaneUi();
		}
		return false;
	}

	// endregion


	// region DocumentDetailsListener


	@Override
	public void openDocument(Uri documentUri) {
		openDocumentWithDetails(documentUri, pushAnimations);
	}

	@Override
	public void onViewDocumentFromDocumentForm(Uri documentUri) {
		// Only expands the right pane, so the reader already showing the document fills the
		// screen.
		setRightFragmentExpanded(true);
	}

	@Override
	public void onTryingToEditDocumentWhenNotYetSynched() {
		// The document is missing locally, so navigation resets to the library and, when online, a
		// sync is started to fetch current data.
		Toast.makeText(this, R.string.document_doesnt_exist_anymore, Toast.LENGTH_SHORT).show();
		initBackStackWithLibrary();

		if (PlatformUtils.isOnline(this)) {
			startSync();
		}
	}

	private void openDocumentWithDetails(Uri documentUri, int... animations) {
		// Any reader left from another document is closed first. Details are pushed next, and the
		// reader reopens only when the primary file exists in the current files folder.
		closeReader();
		showDocumentDetails(documentUri, animations);

		DocumentX document = DocumentXLoader.loadDocumentX(this, documentUri, EvmetorApplication.getConfigurationManager()
				.isAnnotationColorEnabled());
		DocumentFile documentFile = document.getPrimaryFile();
		if (documentFile != null && new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), documentFile.getPhysicalFileName()).exists()) {
			// File URIs are FILES_CONTENT_URI with the local id appended; onDeleteFileRequested
			// parses that id back from the last path segment.
			Uri fileUri = ContentUris.withAppendedId(EvmetorContentProvider.FILES_CONTENT_URI, documentFile.getFileLocalId());
			openReader(fileUri);
		}
	}

	// endregion


	// region DocumentDetailsListener, ReaderListener


	@Override
	public void onOpenDocumentPdfInternallyFromDocumentList(DocumentFile documentFile) {
		// From a list, details are pushed along with the reader. The reader expands only on
		// single-pane screens, where a collapsed right pane has width 0.
		openDocumentPdfInternally(documentFile, true, !isDualPaneUi());
	}

	@Override
	public void onOpenDocumentPdfInternallyFromDocumentDetails(DocumentFile documentFile) {
		// From details, the details screen is already on top, so only the reader is opened.
		openDocumentPdfInternally(documentFile, false, !isDualPaneUi());
	}

	@Override
	public void onOpenDocumentPdfInternallyFromDocumentDetailsDownload(DocumentFile documentFile) {
		// After a download, the file opens only if the right pane holds no file, so a document
		// opened in the meantime is not replaced, and the reader is never expanded.
		if (getFileUriLoadedInRightFragment() == null) {
			openDocumentPdfInternally(documentFile, false, false);
		}
	}

    public void initBackStackWithLibrary(int... animations) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping inclusively from the first entry clears the whole stack. The library
            // transaction is queued after this pop, so the library ends up as the only entry.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        setRightFragmentExpanded(false);
        closeReader();
        showLibrary(animations);
    }

	public void openDocumentPdfInternally(DocumentFile documentFile, boolean openDetails, boolean expand) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) { // isDestroyed() is only available from API 17
			// this means the user has navigated off, do not open reader
			return;
		}
		File filesStorage =  EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
		// A missing or unreadable files folder shows the storage dialog, which offers to open
		// settings.
		if (filesStorage == null || !filesStorage.canRead()) {
			showStorageFolderDialog();
		} else {
			boolean isFileDownloaded = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), documentFile.getPhysicalFileName()).exists();

			if (!isFileDownloaded) {
				// A file not yet on disk only gets its row updated with a toast; the reader is not
				// opened here.
				markFileAsDownloading(documentFile);
			} else {
				Uri fileUri = ContentUris.withAppendedId(EvmetorContentProvider.FILES_CONTENT_URI, documentFile.getFileLocalId());
				Uri uriLoadedInRightFragment = getFileUriLoadedInRightFragment();

				// Re-selecting the file already in the reader skips reopening it but can still
				// expand. For example, tapping the open file in a single-pane list only expands
				// the reader.
				if (!fileUri.equals(uriLoadedInRightFragment)) {
					if (openDetails) {
						Uri documentUri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, documentFile.getDocumentX().getLocalId());
						showDocumentDetails(documentUri, pushAnimations);
					}
					openReader(fileUri);
				}
				if (expand) {
					setRightFragmentExpanded(true);
				}
			}
		}
	}

	@Override
	public void onOpenDocumentPdfExternally(DocumentFile documentFile) {
		File filesStorage =  EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
		File file = new File(filesStorage, documentFile.getPhysicalFileName());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		// NO_HISTORY keeps the external viewer out of the task's history once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without a PDF viewer, the failure is only logged and the user sees no message.
			Log.w(tag, "No application available to view PDF", e);
		}
	}

	@Override
	public void onDeleteFileRequested(DocumentFile documentFile) {
		Uri fileUri = getFileUriLoadedInRightFragment();
		if (fileUri != null) {
			// The last path segment is the local id, because file URIs here come from
			// withAppendedId; for example, ".../42" parses to 42. The reader closes only if it
			// shows the file being deleted.
			long fileLoadedInRightFragment = Long.parseLong(fileUri.getLastPathSegment());
			if (documentFile.getFileLocalId() == fileLoadedInRightFragment) {
				closeReader();
			}
		}
	}

	// endregion


	// region DocumentListListener


	@Override
	public void onAllMyDocumentsClicked() {
		// Each list callback pushes a new list fragment with slide animations; the search
		// callbacks below instead open with the search field active and modal animations.
		showDocumentsList(new LibraryDocsListMode(), false, pushAnimations);
	}

	@Override
	public void onFavoriteDocumentsClicked() {
		showDocumentsList(new FavoritesListMode(), false, pushAnimations);
	}

	@Override
	public void onRecentlyAddedDocumentsClicked() {
		showDocumentsList(new RecentlyAddedListMode(), false, pushAnimations);
	}

	@Override
	public void onRecentlyReadDocumentsClicked() {
		showDocumentsList(new RecentlyReadListMode(), false, pushAnimations);
	}

	@Override
	public void onMyPublicationsClicked() {
		showDocumentsList(new MyPublicationsListMode(), false, pushAnimations);
	}

	@Override
	public void onFolderClicked(long folderLocalId, DocumentListMode listMode) {
		// Folder and tag lists wrap the mode they were opened from together with the selected
		// folder id or tag.
		showDocumentsList(new FoldersListMode(listMode, folderLocalId), false, pushAnimations);
	}

	@Override
	public void onTagClicked(String tag, DocumentListMode listMode) {
		showDocumentsList(new TagsListMode(listMode, tag), false, pushAnimations);
	}

	@Override
	public void onGroupClicked(long groupLocalId) {
		showDocumentsList(new GroupListMode(groupLocalId), false, pushAnimations);
	}

	@Override
	public void onTrashClicked() {
		showDocumentsList(new TrashListMode(), false, pushAnimations);
	}

	@Override
	public void onSearchClicked(DocumentListMode listMode) {
		showDocumentsList(listMode, true, modalAnimations);
	}

	@Override
	public void onSearchOpen(DocumentListMode listMode) {
		showDocumentsList(listMode, true, modalAnimations);
	}

	@Override
	public void onSearchClosed() {
		// Pops only the topmost entry, the search list pushed by onSearchClicked or onSearchOpen.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onEditDocumentClicked(Uri documentUri) {
		FormMode formMode = new EditDocumentFormMode(documentUri);
		DocumentFormFragment formFragment = DocumentFormFragment.newInstance(formMode, null);

		// Collapses first so the edit form in the left pane is actually visible.
		setRightFragmentExpanded(false);
		replaceLeftFragment(formFragment, formMode.getFragmentTag(), modalAnimations);
	}

	@Override
	public void onShareClicked(DocumentX documentX) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Shares plain text built by buildShareText: title, authors, an optional DOI link and a
		// sign-off.
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(documentX));
		startActivity(shareIntent);
	}

	@Override
	public void onCreateDocumentManuallyClicked() {
		FormMode formMode = new CreateDocumentManuallyFormMode();
		DocumentFormFragment formFragment = DocumentFormFragment.newInstance(formMode, null);
		replaceLeftFragment(formFragment, formMode.getFragmentTag(), modalAnimations);
	}


	// endregion


	// region CatalogLookupPresenterListener


	@Override
	public void startImportingPdfFile(Uri importedFileUri) {
		// The imported file shows in the reader while catalog lookup is pushed on the left.
		// Collapsing keeps both panes visible on dual-pane screens.
		openReader(importedFileUri);
		showCatalogLookup(importedFileUri);
		setRightFragmentExpanded(false);
	}

	@Override
	public void onCatalogLookupDiscarded() {
		// Discarding pops the lookup entry and closes the reader that was showing the imported
		// file.
		popBackStackTo(CatalogLookupFragment.FRAGMENT_TAG);
		closeReader();
	}

	@Override
	public void openCreateDocumentFromFile(Uri importedFileUri, @Nullable Document catalogDocument) {
		// Remove the catalog lookup fragment
		getSupportFragmentManager().popBackStack(CatalogLookupFragment.FRAGMENT_TAG, POP_BACK_STACK_INCLUSIVE);

		// Add a Form fragment in create mode
		FormMode formMode = new CreateDocumentFromPdfFormMode(importedFileUri);
		// catalogDocument is null when there is no catalog match; the manual and edit flows pass
		// null the same way.
		DocumentFormFragment formFragment = DocumentFormFragment.newInstance(formMode, catalogDocument);

		replaceLeftFragment(formFragment, formMode.getFragmentTag(), modalAnimations);
	}

	// endregion


	// region DocumentFormListener


	@Override
	public void onDocumentCreated(Uri documentUri) {
		// Remove the create document from PDF mode
		getSupportFragmentManager().popBackStack(CreateDocumentFromPdfFormMode.FRAGMENT_TAG, POP_BACK_STACK_INCLUSIVE);

		// Any reader still open is closed so openDocumentWithDetails can reopen it for the new
		// document's primary file.
		closeReader();
		openDocumentWithDetails(documentUri, pushAnimations);
	}

	@Override
	public void onDocumentEdited(Uri documentUri) {
		// Remove the Edit mode of the form
		getSupportFragmentManager().popBackStack(EditDocumentFormMode.FRAGMENT_TAG, POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void onDocEditFormDiscarded() {
		// Pops the edit form entry and anything above it; if that empties the stack,
		// popBackStackTo rebuilds the library.
		popBackStackTo(EditDocumentFormMode.FRAGMENT_TAG);
	}

	@Override
	public void onDocCreateFormDiscarded() {
		// Also closes the reader, which was showing the imported PDF during creation.
		popBackStackTo(CreateDocumentFormMode.FRAGMENT_TAG);
		closeReader();
	}

	@Override
	public void openDocumentFromSearch(Uri documentUri) {
		// Same as openDocument, but with modal animations to match the search screen it comes
		// from.
		openDocumentWithDetails(documentUri, modalAnimations);
	}


	// endregion


	// region SettingsListener


	@Override
	public void onSettingsClicked() {
		showSettingsTabs(pushAnimations);
	}

	@Override
	public void onSignOutRequested() {
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.signing_out), true);
		final AsyncTask<Void, Void, Boolean> signOutTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// we make sure we cancel sync and wait for that to stop before removing tokens
					// as there can be problems if we logout while sync is going on
					cancelSyncAndWaitUntilFinished();

					// make sure we remove complete user data
					EvmetorApplication.getLogoutHelper().logout();
					return true;
				} catch (InterruptedException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean logoutSuccess) {
				if (logoutSuccess) {
					// A null name popped inclusively clears the whole back stack before sign-in is
					// requested again.
					getSupportFragmentManager().popBackStack(null, POP_BACK_STACK_INCLUSIVE);
					progress.dismiss();
					DefaultEvmetorSdk.getInstance().signIn(EvmetorActivity.this, EvmetorActivity.this, false);
					EvmetorApplication.getAnalyticsManager().trackSignOut();

				} else {
					Toast.makeText(EvmetorActivity.this, R.string.sign_out_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
		signOutTask.execute();
	}


	// endregion


	// region PdfDownloadListener Callbacks

	@Override
	public void onPdfDownloadError(Exception ex) {
		// Both incoming-PDF failures show a toast and reset navigation to a single library entry.
		Toast.makeText(this, R.string.pdf_download_failed, Toast.LENGTH_SHORT).show();
		initBackStackWithLibrary();
	}

	@Override
	public void onNotAPdfError(Exception ex) {
		Toast.makeText(this, R.string.not_a_pdf_file, Toast.LENGTH_SHORT).show();
		initBackStackWithLibrary();
	}


	// endregion


	// region Permissions methods


	private boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(EvmetorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestStoragePermission() {
		// The rationale dialog appears only when Android says one should be shown. It cannot be
		// cancelled, and its OK button makes the same request as the else branch.
		if (ActivityCompat.shouldShowRequestPermissionRationale(EvmetorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			new AlertDialog.Builder(EvmetorActivity.this).setTitle(R.string.storage_permission_rationale_title)
					.setMessage(R.string.storage_permission_rationale_text)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ActivityCompat.requestPermissions(EvmetorActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
						}
					}).setCancelable(false).show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	private void showPermissionDeniedDialog() {
		new AlertDialog.Builder(EvmetorActivity.this).setTitle(R.string.storage_permission_rationale_title)
				.setMessage(R.string.storage_write_failed)
				.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry re-requests while Android still allows a rationale. Otherwise the
						// app settings screen opens, where the permission can be granted by hand.
						// Cancel closes the activity.
						if (ActivityCompat.shouldShowRequestPermissionRationale(EvmetorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							requestStoragePermission();
						} else {
							PlatformUtils.goToSettingsScreen(EvmetorActivity.this);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}


	private void markFileAsDownloading(DocumentFile documentFile) {
		ContentValues contentValues = new ContentValues();
		// Writes download_progress as -1 to the file's row, selected by its _file_id, then tells
		// the user the PDF is downloading.
		contentValues.put("download_progress", -1);
		ContentResolver contentResolver = getContentResolver();
		contentResolver.update(EvmetorContentProvider.FILES_CONTENT_URI, contentValues, "_file_id =?", new String[]{String.valueOf(documentFile.getFileLocalId())});
		Toast.makeText(this, getString(R.string.pdf_downloading), Toast.LENGTH_LONG).show();
	}


	private void showStorageFolderDialog() {
		File currentFilesFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
		// Comparing the current folder with the non-removable folder selects which title and
		// message pair is shown; either way, Choose folder opens settings.
		boolean isInternalStorage = EvmetorApplication.getConfigurationManager().getNonRemovableFilesFolder().equals(currentFilesFolder);

		new AlertDialog.Builder(this).setTitle(isInternalStorage ? R.string.external_storage_error_title : R.string.storage_error_title)
			  .setMessage(isInternalStorage ? R.string.external_storage_error_message : R.string.storage_error_message)
			  .setPositiveButton(R.string.choose_folder, new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  showSettingsTabs(modalAnimations);
				  }
			  })
			  .setNegativeButton(R.string.ok, null)
			  .show();
	}


	@Override
	public void onFatalErrorOnPdfReader() {
		closeReader();
	}

	@Override
	public void onFileDownloaded(String fileHash) {
	}

	@Override
	public void onFileDownloadFailure(String fileHash) {
		Toast.makeText(this, R.string.pdf_download_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFileDownloadFailedDueToCopyRightError(String fileHash, String fileTitle) {
		// The message shown is the file title, centred on screen for the long duration.
		Toast reportErrorToastMessage = Toast.makeText(this, fileTitle, Toast.LENGTH_LONG);
		reportErrorToastMessage.setGravity(Gravity.CENTER, 0, 0);
		reportErrorToastMessage.show();
	}

	@Override
	public void onFileDownloadFailedDueToInvalidTokenError(String fileHash) {
		Toast.makeText(this, getString(R.string.pdf_download_failed) + ": " + getString(R.string.apperror_invalidtoken), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onFileDownloadFailedDueToFilesFolderNotAvailable(String fileHash) {
		// Uses the same storage dialog as openDocumentPdfInternally when the folder is unreadable.
		showStorageFolderDialog();
	}

	@Override
	public void onFileDownloadFailedDueToNoConnectivity(String fileHash) {
		Toast.makeText(this, getString(R.string.pdf_download_failed) + ": " + getString(R.string.no_network_connectivity), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDocumentFailedToOpen() {
		// Collapses and pushes the library onto the existing stack rather than resetting it, then
		// reports the missing document.
		setRightFragmentExpanded(false);
		showLibrary(modalAnimations);
		Toast.makeText(this, R.string.document_no_longer_found, Toast.LENGTH_SHORT).show();
	}


	// endregion


	@Override
	public void onUpFromDocumentDetailsAndNotes() {
		// Up first collapses an expanded reader. From the collapsed state it closes the reader and
		// pops the details entry, rebuilding the library if the stack empties.
		if (rightFragmentExpanded) {
			Log.v(navigationTag, "Exit from expanded reader.");
			setRightFragmentExpanded(false);
		} else {
			closeReader();
			popBackStackTo(DocumentDetailsAndNotesFragment.FRAGMENT_TAG);
		}
	}

	private String buildShareText(DocumentX documentX) {
		// The DOI line is added only when the identifiers map has a "doi" entry. For example,
		// title T and DOI 10.1/x give "T", the authors line, "DOI: " followed by the base URL and
		// 10.1/x, then the sign-off string.
		String doiBaseUrl = PlatformUtils.getIdentifierBaseUrl("doi");
		String doi = documentX.getIdentifiers().get("doi");
		StringBuilder shareBody = new StringBuilder();
		shareBody.append(documentX.getTitle()).append("\n")
				.append(UIUtils.formatAuthorsString(getResources(), documentX.getAuthors(), 8)).append("\n");
		if (doi != null) {
			shareBody.append("DOI: ").append(doiBaseUrl + doi).append("\n");
		}
		shareBody.append(getString(R.string.sent_via_evmetor));
		return shareBody.toString();
	}

	@Override
	public void onEmailPDFClicked(DocumentX documentX) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, documentX.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText(documentX));
		DocumentFile primaryFile = documentX.getPrimaryFile();
		if (primaryFile != null) {
			// The PDF is attached only when the primary file exists on disk; otherwise the intent
			// still carries the subject and text.
			File file = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), primaryFile.getPhysicalFileName());
			if (file.exists()) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}
		try {
			startActivity(shareIntent);
		} catch (ActivityNotFoundException e) {
			// No app can handle the send intent, so the user is told instead of the activity
			// crashing.
			Toast.makeText(this, R.string.no_application_handles_email, Toast.LENGTH_SHORT).show();
		}
	}

}
