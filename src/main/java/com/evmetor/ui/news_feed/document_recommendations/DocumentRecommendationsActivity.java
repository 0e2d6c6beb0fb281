/*
 * Hosts DocumentRecommendationsFragment in a single-fragment layout and carries a FeedItem in and
 * out under the "keyFeedItem" key. The item arrives in the launching intent, is taken from saved
 * state after recreation, and is replaced whenever the fragment calls updateNewsItem. On back it
 * is returned as the activity result, and on Up it is sent to the root activity. The toolbar is
 * installed as the support action bar in onCreate before the fragment is added, because the
 * fragment configures that action bar when it builds its view.
 */
package com.evmetor.ui.news_feed.document_recommendations;

import android.app.Activity;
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

public class DocumentRecommendationsActivity extends AppCompatActivity  implements DocumentRecommendationsFragment.Listener {

    public final static int REQUEST_CODE = 7913;

    /**
     * Latest feed item, including library-status updates pushed from the fragment.
     */
    private FeedItem feedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);

        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        feedItem = intent.getParcelableExtra("keyFeedItem");
        // Saved state takes priority over the intent extra so that updates received through
        // updateNewsItem survive recreation.
        if (savedInstanceState != null) {
            feedItem = savedInstanceState.getParcelable("keyFeedItem");
        }
        showFeedFragment(feedItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("keyFeedItem", feedItem);
    }

    private void showFeedFragment(FeedItem extra) {
        FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager has already restored the tagged fragment. Reusing
        // it keeps its saved state instead of building a new instance from the extra.
        Fragment currentFragment = findOrCreateFragment(fm, extra);

        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container_left, currentFragment, DocumentRecommendationsFragment.FRAGMENT_TAG);
        ft.commit();
    }

    private Fragment findOrCreateFragment(FragmentManager fragmentManager, FeedItem feedItem) {
        Fragment fragment = fragmentManager.findFragmentByTag(DocumentRecommendationsFragment.FRAGMENT_TAG);
        if (fragment == null) {
            fragment = DocumentRecommendationsFragment.createInstance(feedItem);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                final Intent intent = new Intent(this, EvmetorRootActivity.class);
                // CLEAR_TOP together with REORDER_TO_FRONT brings an existing root activity
                // forward, and the extra passes it the current feed item.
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
    public void updateNewsItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    @Override
    public void onBackPressed() {
        final Intent result = new Intent();

        // The extra is added only when an item exists, but the result is RESULT_OK either way.
        if (feedItem != null) {
            result.putExtra("keyFeedItem", feedItem);
        }

        setResult(Activity.RESULT_OK, result);
        super.onBackPressed();
    }

    /**
     * Returns RESULT_OK with an empty intent, so unlike onBackPressed the caller gets no feed
     * item. It calls super.onBackPressed directly, which skips this class's override.
     */
    @Override
    public void finishActivity() {
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }
}
