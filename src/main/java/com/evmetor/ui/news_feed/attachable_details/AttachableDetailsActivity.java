/*
 * Hosts a single AttachableDetailsFragment for one FeedItem and keeps the latest version of that
 * item so it can be handed back. The item comes from saved state when the activity is recreated,
 * otherwise from the launching intent, both under "keyFeedItem". The fragment pushes updates
 * through updateNewsItem. Back navigation returns the current item as a RESULT_OK result, while
 * the toolbar home button starts EvmetorRootActivity with it.
 */
package com.evmetor.ui.news_feed.attachable_details;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import com.evmetor.R;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.root.EvmetorRootActivity;

/**
 * Implements the fragment's Listener; the fragment casts this activity to it in onAttach.
 */
public class AttachableDetailsActivity extends AppCompatActivity implements
        AttachableDetailsFragment.Listener {

    public static final int REQUEST_CODE = 7911;
    /**
     * Latest item shown. It is replaced each time the fragment calls updateNewsItem, and it is
     * saved, returned or forwarded under "keyFeedItem".
     */
    private FeedItem feedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_single);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        // Saved state takes priority, so updates made before a recreation survive instead of
        // reverting to the intent's original item.
        if (savedInstanceState != null) {
            feedItem = savedInstanceState.getParcelable("keyFeedItem");
        } else {
            feedItem = getIntent().getParcelableExtra("keyFeedItem");
        }
        // The support action bar must already be set, because the fragment configures it in
        // onCreateView.
        showFragment(feedItem);
    }

    private void showFragment(final FeedItem item) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();

        Fragment findOrCreateUserPostFragment = findOrCreateFragment(supportFragmentManager, item);

        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container_left, findOrCreateUserPostFragment, AttachableDetailsFragment.FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Reuses the fragment already registered under FRAGMENT_TAG, which after recreation carries
     * its own saved item. A new one is built from item only when none exists.
     */
    private Fragment findOrCreateFragment(FragmentManager supportFragmentManager, FeedItem item) {
        Fragment result = supportFragmentManager.findFragmentByTag(AttachableDetailsFragment.FRAGMENT_TAG);
        if ( result == null ) {
            result = AttachableDetailsFragment.createInstance(item);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, EvmetorRootActivity.class);
                // CLEAR_TOP with REORDER_TO_FRONT brings an existing root activity forward instead
                // of stacking another copy on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("keyFeedItem", feedItem);

                startActivity(intent);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("keyFeedItem", feedItem);
    }

    @Override
    public void updateNewsItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    @Override
    public void onBackPressed() {
        // The result is RESULT_OK even when feedItem is null; the extra is then simply absent.
        Intent intent = new Intent();
        if(feedItem != null){
            intent.putExtra("keyFeedItem", feedItem);
        }
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Unlike back navigation, the result intent carries no feed item, so a caller reading
     * "keyFeedItem" gets nothing.
     */
    @Override
    public void finishActivity() {
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    /**
     * Profile taps forwarded by the fragment are ignored here.
     */
    @Override
    public void onProfileClicked(FeedItem feedItem, Profile profile) {

    }
}
