/*
 * Hosts ConnectionsFragment in a single-fragment layout and holds the latest FeedItem snapshot
 * that the fragment reports through its Listener. The snapshot comes from saved state or the
 * launching intent and is saved again on recreation. It is handed to the root activity under the
 * same "keyFeedItem" key whenever the user goes up or back, or the fragment asks to finish.
 */
package com.evmetor.ui.news_feed.connections;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.evmetor.R;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.root.EvmetorRootActivity;

public class ConnectionsActivity extends AppCompatActivity implements ConnectionsFragment.Listener {

    public static final int REQUEST_CODE = 7912;

    private FeedItem feedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));

        // Saved state wins over the intent extra, so a snapshot updated by the fragment before
        // recreation is not replaced by the original launch item.
        if (savedInstanceState != null) {
            feedItem = savedInstanceState.getParcelable("keyFeedItem");
        } else {
            feedItem = getIntent().getParcelableExtra("keyFeedItem");
        }
        showFragment(feedItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("keyFeedItem", feedItem);
    }

    private void showFragment(FeedItem item) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = findOrCreateFragment(fm, item);

        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container_left, fragment, ConnectionsFragment.FRAGMENT_TAG);
        ft.commit();
    }

    /**
     * After recreation the FragmentManager has already restored the tagged fragment, which is
     * reused with its own state; the item is used only when a new fragment must be created.
     */
    private Fragment findOrCreateFragment(FragmentManager fm, FeedItem item) {
        Fragment fragment = fm.findFragmentByTag(ConnectionsFragment.FRAGMENT_TAG);
        return fragment == null ? ConnectionsFragment.createInstance(item) : fragment;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                navigateToRoot();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateToRoot() {
        Intent upIntent = new Intent(this, EvmetorRootActivity.class);
        // CLEAR_TOP with REORDER_TO_FRONT brings an existing root activity forward instead of
        // stacking a new one, and the extra carries the current snapshot back to it.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        upIntent.putExtra("keyFeedItem", feedItem);
        startActivity(upIntent);
    }

    @Override
    public void updateNewsItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    @Override
    public void onBackPressed() {
        // The root is started with the snapshot first; super then applies the default back
        // handling, which finishes this activity.
        navigateToRoot();
        super.onBackPressed();
    }

    @Override
    public void finishActivity() {
        // Routed through onBackPressed, so a finish request from the fragment also returns the
        // snapshot to the root.
        onBackPressed();
    }
}
