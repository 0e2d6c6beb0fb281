/*
 * Hosts a single SharersLikersFragment for one feed item, with the sharers or likers type taken
 * from the intent extras. It stores the latest feed item reported through the Listener callback
 * and hands it back: as an activity result on back, or as an extra when navigating up to the root
 * activity.
 */
package com.evmetor.ui.news_feed.sharers_likers;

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

public class SharersLikersActivity extends AppCompatActivity implements SharersLikersFragment.Listener {

	/////////////////////////////////////////// CONSTANTS //////////////////////////////////////////
	public static final String TAG = SharersLikersActivity.class.getName();


	public static final int REQUEST_CODE = 3285;

	/**
	 * Keys shared with SharersLikersFragment for both the intent and the fragment arguments;
	 * KEY_TYPE must hold KEY_TYPE_LIKERS or KEY_TYPE_SHARERS, since any other value makes the
	 * fragment throw.
	 */
	public static final String KEY_TYPE = "typeType";
	public static final String KEY_FEED_ITEM = "keyFeedItem";
	public static final String KEY_TYPE_LIKERS = "likersType";
	public static final String KEY_TYPE_SHARERS = "sharersType";


	////////////////////////////////////////// FIELDS //////////////////////////////////////////////
	private FeedItem feedItem;
	private String type;

	/////////////////////////////////// ACTIVITY LIFE CYCLE //////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_single);
		setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
		// Read on every creation; after recreation the fragment restores its own copies from saved
		// state.
		feedItem = getIntent().getParcelableExtra(KEY_FEED_ITEM);
		type = getIntent().getStringExtra(KEY_TYPE);
		showFragment(feedItem, type);
	}

	/////////////////////////////////////////// UI MANAGEMENT //////////////////////////////////////

	private void showFragment(FeedItem feedItem, String type) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reusing a fragment found under the tag keeps the instance the system restored after
		// recreation instead of swapping in a new one.
		Fragment selectFragment = findOrCreateFragment(fragmentManager, feedItem, type);

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container_left, selectFragment, SharersLikersFragment.FRAGMENT_TAG);
		fragmentTransaction.commit();
	}

	private Fragment findOrCreateFragment(FragmentManager fragmentManager, FeedItem feedItem, String type) {
		Fragment selectFragment = fragmentManager.findFragmentByTag(SharersLikersFragment.FRAGMENT_TAG);
		if (selectFragment == null) {
			selectFragment = SharersLikersFragment.createInstance(feedItem, type);
		}
		return selectFragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent returnIntent = new Intent(this, EvmetorRootActivity.class);
				// The flags target an existing root activity, and the feed item travels with it as
				// an extra.
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				returnIntent.putExtra(KEY_FEED_ITEM, feedItem);
				startActivity(returnIntent);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(KEY_FEED_ITEM, feedItem);
		// setResult has to run before super.onBackPressed, which finishes the activity; the caller
		// receives RESULT_OK with the stored feed item.
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	public void updateNewsItem(FeedItem newsItem) {
		// Listener callback; the item stored here is what both back and up navigation return.
		this.feedItem = newsItem;
	}
}
