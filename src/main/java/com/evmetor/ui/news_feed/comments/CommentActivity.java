/*
 * Hosts a comment screen for one feed item and hands the latest version of that item back when it
 * closes. The item arrives in the "keyFeedItem" extra and is kept through recreation in the saved
 * state. The fragment replaces it through updateNewsItem. Back press returns it as RESULT_OK data,
 * and the up button passes it to the root activity. finishActivity nulls it first, so the returned
 * extra then holds no item.
 */
package com.evmetor.ui.news_feed.comments;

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

public class CommentActivity extends AppCompatActivity
    implements CommentFragment.Listener {

    public static final String TAG = CommentActivity.class.getName();
    /**
     * Shared intent extra and fragment argument key for the flag that makes the fragment open with
     * the comment box focused but the keyboard hidden.
     */
    public static final String KEY_EXPANDED_COMMENTS = "keyExpandedComments";
    public static final int REQUEST_CODE = 7910;

    private FeedItem feedItem;
    private boolean expandedComments;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        // The saved copy wins over the intent extra because updateNewsItem may have replaced the
        // item after launch; expandedComments is read from the intent in both cases.
        feedItem = getIntent().getParcelableExtra("keyFeedItem");
        if (savedInstanceState != null) {
            feedItem = savedInstanceState.getParcelable("keyFeedItem");
        }
        expandedComments = getIntent().getBooleanExtra(KEY_EXPANDED_COMMENTS, false);
        showCommentFragment(feedItem);
    }

    /**
     * Puts the fragment into the left container under FRAGMENT_TAG, the tag findOrCreateFragment
     * searches for on the next creation.
     */
    private void showCommentFragment( FeedItem feedItem){
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = findOrCreateFragment(fm, feedItem, expandedComments);
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.fragment_container_left, fragment, CommentFragment.FRAGMENT_TAG);
        ft.commit();
    }

    private Fragment findOrCreateFragment(FragmentManager fm, FeedItem feedItem, boolean expandedComments){
        // After recreation the framework has already restored the fragment under this tag, so that
        // instance is reused with its own saved state and the arguments given here are ignored; a
        // new instance is built only on first launch.
        Fragment fragment = fm.findFragmentByTag(CommentFragment.FRAGMENT_TAG);
        if(fragment == null){
            fragment = CommentFragment.createInstance(feedItem, expandedComments);
        }
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                Intent newIntent = new Intent(this, EvmetorRootActivity.class);
                // CLEAR_TOP together with REORDER_TO_FRONT brings an existing root activity
                // forward instead of stacking a new one on top; the current item travels with it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                newIntent.putExtra("keyFeedItem", feedItem);
                startActivity(newIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("keyFeedItem", feedItem);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("keyFeedItem", feedItem);
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the item updateNewsItem last stored.
        setResult(RESULT_OK, intent);
        super.onBackPressed();

    }

    @Override
    public void updateNewsItem(FeedItem feedItem) {
        // Called by the fragment each time the presenter delivers a rebuilt item, so the back
        // result stays current.
        this.feedItem = feedItem;
    }

    @Override
    public void finishActivity() {
        // Nulling before onBackPressed makes the RESULT_OK data carry a null item.
        this.feedItem = null;
        onBackPressed();
    }
}
