/*
 * Runs the app's root screen: it adds the library navigation fragment once, sends launch actions
 * and evmetor deep links to that fragment, and shows or removes the news feed and suggestions
 * according to the stored application features. onCreate builds the presenter before the layout
 * and calls presenter.run only after newsLayout is bound, because run calls back into
 * showWhatsNewView or hideWhatsNewView. featuresObserver is started in onResume and stopped in
 * onPause, and each load it reports calls controlFeedAndSuggestDisplay again unless the fragment
 * state is already saved. Clicks on the banner and its dismiss button go through onClick to the
 * presenter, which then drives this view.
 */
package com.evmetor.ui.root;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityAndFragmentPropagationFixUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.interactor.ApplicationFeaturesObserverInteractor;
import com.evmetor.sdk.Evmetor;
import com.evmetor.ui.BaseActivity;
import com.evmetor.ui.library.WhatsNewDialogFragment;
import com.evmetor.ui.library_navigation.LibraryNavigationFragment;
import com.evmetor.ui.library_navigation.browserMode.LibraryContext;
import com.evmetor.ui.news_feed.NewsFeedFragment;
import com.evmetor.ui.suggest.suggest_list.SuggestFragment;
import com.newrelic.agent.android.NewRelic;

import java.util.List;

/**
 * Root screen. It hosts the library navigation fragment in R.id.fragment_outer and a left drawer,
 * and serves as the presenter's view for the what's-new banner.
 * Below the library it shows the news feed and suggestions when the application features name them.
 */
public class EvmetorRootActivity extends BaseActivity implements EvmetorRootPresenter.EvmetorRootView, View.OnClickListener {

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;

    public RelativeLayout newsLayout;

    /**
     * Built in onCreate with this activity as both the context and the view, so its callbacks land
     * on the methods below.
     */
    public EvmetorRootPresenter presenter;

    /**
     * Created in onCreate, but only started between onResume and onPause, so feature changes reach
     * the screen only while it is resumed.
     */
    public ApplicationFeaturesObserverInteractor featuresObserver;

    /**
     * With CLEAR_TOP and SINGLE_TOP, a root instance already on top of the task receives the
     * intent in onNewIntent, where only the deep link is handled, instead of going through
     * onCreate again.
     */
    public static Intent createIntent(Context context, boolean signIn, boolean syncOnStart) {
        Intent intent = new Intent(context, EvmetorRootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("sign_in", signIn);
        intent.putExtra("sync_on_start", syncOnStart);
        return intent;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setContentView, which works because the presenter's first call back into
        // the view comes from presenter.run further down, after newsLayout is found.
        presenter = new EvmetorRootPresenterImpl(this, this);
        setContentView(R.layout.activity_evmetor_root);
        toolbar = findViewById(R.id.toolBar);

        drawerLayout = findViewById(R.id.drawer_layout);
        // Only the open event does anything: it logs the view and asks the drawer fragment to load
        // the profile if needed.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                EvmetorApplication.getEventsLogger().logViewDrawer();
                // Drawer opened, refresh profile if necessary
                NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
                // If R.id.left_drawer holds no fragment, the refresh is skipped.
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.checkProfileIsLoaded();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // The home button enabled here opens the drawer in onOptionsItemSelected instead of
        // navigating up.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        newsLayout = findViewById(R.id.newsLayout);
        // The dismiss button and the banner share onClick, which tells them apart by view id.
        findViewById(R.id.dismissButton).setOnClickListener(this);
        newsLayout.setOnClickListener(this);

        // On recreation the fragment manager restores the library fragment itself, so adding it
        // again would put a second one in R.id.fragment_outer.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment leftFragment = LibraryNavigationFragment.createInstance();
            fragmentTransaction.add(R.id.fragment_outer, leftFragment);
            // commitNow, not commit, so handleLaunchAction and handleDeepLink can find the
            // fragment by id later in this same onCreate.
            fragmentTransaction.commitNow();

        }

        presenter.run(savedInstanceState);

        // The features the sync stores reach ConfigManager through its own observer, registered
        // first: its reload runs before this one on the serial executor, so they are current here.
        featuresObserver = new ApplicationFeaturesObserverInteractor(getContentResolver());
        featuresObserver.setCallback(new ApplicationFeaturesObserverInteractor.BaseObserverCallback<List<String>>() {
            @Override
            public void onLoadFinished(List<String> applicationFeatures) {
                // A load can arrive after onSaveInstanceState, and committing a fragment
                // transaction then throws IllegalStateException, so that update is skipped.
                if (!getSupportFragmentManager().isStateSaved()) {
                    controlFeedAndSuggestDisplay();
                }
            }
        });

        String action = getIntent().getAction();
        // When a launch action is set and no user is signed in, the toast is shown and onCreate
        // returns before the launch action and the deep link are handled; a null action always
        // continues.
        if (action != null && Intent.ACTION_MAIN != action && !Evmetor.getInstance().isSignedIn()) {
            // Not signed in: prompt the user to log in
            Toast.makeText(this, R.string.log_in, Toast.LENGTH_SHORT).show();
            return;
        }

        // Skipped on recreation so that, for example, a rotation does not open the group or folder
        // a second time.
        if (savedInstanceState == null) {
            // only do this the first time round.
            handleLaunchAction(action);
        }
        // Unlike handleLaunchAction, this runs on recreation too.
        handleDeepLink(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stop in onPause, so each resume starts the observer and each pause stops it.
        featuresObserver.init(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        featuresObserver.stop();
    }

    /**
     * Used by the animation listener in hideWhatsNewView to reach the banner once the slide ends.
     */
    public static RelativeLayout getNewsLayout(EvmetorRootActivity activity) {
        return activity.newsLayout;
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * The propagation helper gets the item first, and only if it does not consume it does the home
     * button open the drawer; any other item goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (ActivityAndFragmentPropagationFixUtils.onOptionsItemSelected(this, item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                openDrawer();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open left drawer; only when the drawer is closed do the helper and
        // then the superclass get the event.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (ActivityAndFragmentPropagationFixUtils.onBackPressed(this)) {
                return;
            }
            super.onBackPressed();
        }
    }


    /**
     * Only "evmetor" scheme links are used, and their last path segment picks the view. Unknown
     * segments are ignored. A sync runs only if the navigation fragment is present.
     */
    public final void handleDeepLink(Intent data) {

        if (data == null) {
            return;
        }

        Uri launchUri = data.getData();

        // A URI with no host ends here, which also keeps the contains call below from running on a
        // null host.
        if (launchUri == null || launchUri.getHost() == null) {
            return;
        }

        // Both the scheme and a host containing "sutd" must match, or the link is ignored.
        if ("evmetor".equals(launchUri.getScheme()) && launchUri.getHost().contains("sutd")) {

            String lastChunk = launchUri.getLastPathSegment();

            // getLastPathSegment gives null when the path has no segments, for example a link that
            // is only scheme and host.
            if (lastChunk == null) {
                return;
            }


            switch (lastChunk) {
                case "recently_added":
                    // The list is opened and the sync started only when the navigation fragment is
                    // in R.id.fragment_outer.
                    final LibraryNavigationFragment leftRecentlyAddedFragment = (LibraryNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
                    if (leftRecentlyAddedFragment != null) {
                        leftRecentlyAddedFragment.onRecentlyAddedDocumentsClicked();
                        syncLibrary();
                    }
                    break;
                case "all_documents":
                    final LibraryNavigationFragment leftAllDocumentsFragment = (LibraryNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
                    if (leftAllDocumentsFragment != null) {
                        leftAllDocumentsFragment.onAllDocumentsClicked();
                        syncLibrary();
                    }
                    break;
            }
        }
    }


    public final void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Always sets up the feed and suggestions first. GROUP and FOLDER actions are handled only
     * while the feature is available, and the LIBRARY action passes the outer check but does
     * nothing further, so the library keeps its default view.
     */
    public final void handleLaunchAction(String action) {
        controlFeedAndSuggestDisplay();
        // open the group or folder named by the launch action
        if (isFeedAndSuggestAvailable() || "com.evmetor.ui.root.LIBRARY".equals(action)) {
            if (!"com.evmetor.ui.root.LIBRARY".equals(action)) {

                if ("com.evmetor.GROUP".equals(action)) {
                    LibraryNavigationFragment leftFragment = (LibraryNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_outer);

                    DatabaseUpdater databaseUpdater = new DatabaseUpdater(this);
                    // The last path segment of the launch URI is looked up as a group id and
                    // turned into the group's local id for the fragment.
                    long group = databaseUpdater.getGroupLocalId(getIntent().getData().getLastPathSegment());
                    leftFragment.onGroupClicked(group);
                } else if ("com.evmetor.FOLDER".equals(action)) {
                    LibraryNavigationFragment leftFragment = (LibraryNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
                    String path = getIntent().getData().toString();
                    // the last two path segments are the group id and the folder id
                    String[] pathSegments = path.split("/");
                    String folderId = pathSegments[pathSegments.length - 1];
                    String groupId = pathSegments[pathSegments.length - 2];
                    DatabaseUpdater databaseUpdater = new DatabaseUpdater(this);
                    long folder = databaseUpdater.getFolderLocalId(folderId);
                    long group = databaseUpdater.getGroupLocalId(groupId);
                    // The context carries both local ids, so the folder opens inside its group.
                    LibraryContext libraryContext = (new LibraryContext.Builder()).withFolderId(folder).withGroupId(group).build();
                    leftFragment.onFolderClicked(folder, libraryContext);

                }
            }
        }
    }


    @Override
    public void hideWhatsNewView(boolean animated) {
        // Animated, the banner slides down and is set to GONE only when the animation ends, so it
        // stays laid out while it moves; not animated, it goes straight to GONE.
        if (animated) {
            // X stays at 0 relative to the parent, and Y moves from 0 to the banner's current
            // height in pixels; a 120 px banner moves 120 px down over the 200 ms set below.
            final Animation animate = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, newsLayout.getHeight());
            animate.setDuration(200);
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getNewsLayout(EvmetorRootActivity.this).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            newsLayout.startAnimation(animate);

        } else {
            newsLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void showWhatsNewView() {
        newsLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void openWhatsNewInformation() {
        // show commits a fragment transaction, which throws IllegalStateException once the state
        // is saved; that case is recorded with NewRelic instead of crashing the screen.
        try {
            WhatsNewDialogFragment.newInstance().show(getSupportFragmentManager(), "dialogFragmentTag");
        } catch (IllegalStateException e) {
            NewRelic.recordHandledException(e);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Dismiss hides the banner and records its news as shown, while a tap on the banner
            // only opens the dialog and leaves the banner visible.
            case R.id.dismissButton:
                presenter.onDismissWhatsNewClicked();
                break;
            case R.id.newsLayout:
                presenter.onWhatsNewClicked();
                break;
        }
    }

    /** Syncs the library now (a deep link opened one of its lists). */
    public final void syncLibrary() {
        startSync();
    }

    /** Whether the application features the sync stored name the news feed and suggestions. */
    public final boolean isFeedAndSuggestAvailable() {
        // Needs an exact match on the feature name "feed_and_suggest".
        return EvmetorApplication.getConfigurationManager().features.contains("feed_and_suggest");
    }

    /**
     * Shows the news feed and the suggestions below the library when they are available, and takes
     * them away when they are not.
     */
    public final void controlFeedAndSuggestDisplay() {
        boolean available = isFeedAndSuggestAvailable();
        // The container is set on every call, even when no fragment change follows.
        findViewById(R.id.feedAndSuggestLayout).setVisibility(available ? View.VISIBLE : View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment newsFeedFragment = fragmentManager.findFragmentById(R.id.fragment_news_feed);
        Fragment suggestFragment = fragmentManager.findFragmentById(R.id.fragment_suggest);
        // The news feed stands for both fragments here. When they are available and there is no
        // feed, both are added; when they are unavailable and a feed exists, both are removed;
        // when the two states agree, nothing is committed.
        if (available != (newsFeedFragment != null)) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (available) {
                suggestFragment = SuggestFragment.createInstance();
                newsFeedFragment = NewsFeedFragment.createInstance();
                // Each sets the toolbar's title as its view is made: the feed's, added last, stays.
                fragmentTransaction.add(R.id.fragment_suggest, suggestFragment);
                fragmentTransaction.add(R.id.fragment_news_feed, newsFeedFragment);
            } else {
                // Both are removed together because they are added together above.
                fragmentTransaction.remove(newsFeedFragment);
                fragmentTransaction.remove(suggestFragment);
            }
            // commitNow, so the new fragments exist before setMenuVisibility below and before any
            // later lookup by id.
            fragmentTransaction.commitNow();
        }
        // This runs on every call while they are available, so fragments restored after recreation
        // also get their menus hidden.
        if (available) {
            // Their lists refresh by a pull: the toolbar's menu stays the library's.
            newsFeedFragment.setMenuVisibility(false);
            suggestFragment.setMenuVisibility(false);
        }
    }
}
