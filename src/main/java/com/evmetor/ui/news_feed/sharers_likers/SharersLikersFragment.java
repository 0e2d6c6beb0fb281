/*
 * Shows the profiles that shared or liked one feed item in a staggered grid, each with a follow
 * toggle. Its arguments, or its saved state after recreation, supply the feed item and the type;
 * the type picks the title, and onActivityCreated builds the presenter that loads the list. Follow
 * clicks from the adapter go to the presenter, and the presenter's View callbacks push profile
 * lists and follow states back into the adapter. Other feed actions the adapter's Listener
 * declares, such as like, share and comments, throw here.
 */
package com.evmetor.ui.news_feed.sharers_likers;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.feed_item_viewholder.FollowableProfilesAdapter;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.util.List;

public class SharersLikersFragment extends Fragment implements FollowableProfilesAdapter.Listener,
		FollowableProfilePresenter.View {

    /////////////////////////////////////////// CONSTANTS //////////////////////////////////////////
	public static final String FRAGMENT_TAG = SharersLikersFragment.class.getName();

	////////////////////////////////////////////  FIELDS ////////////////////////////////////////////
	private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

	/**
	 * Set in onAttach by casting the host context, so the hosting activity must implement Listener
	 * or attaching throws ClassCastException.
	 */
	private Listener listener;
	/**
	 * Created in onViewCreated, before onActivityCreated builds the presenter whose callbacks
	 * write into it.
	 */
	private FollowableProfilesAdapter adapter;

	/**
	 * feedItem and type are filled in onViewCreated and written back in onSaveInstanceState so
	 * they survive recreation.
	 */
	private FeedItem feedItem;
	private RecyclerView recyclerView;
    private ImageLoader imageLoader;
    private FollowableProfilePresenter presenter;

    private String type;
    private TextView titleView;

    /////////////////////////////////////////// LISTENER ///////////////////////////////////////////

    public interface Listener {
        void updateNewsItem(FeedItem newsItem);
    }

	///////////////////////////////////////// CALLBACKS METHODS ///////////////////////////////////

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (Listener)context;
	}

	/**
	 * Puts the feed item and type into the arguments under the same keys the activity uses for its
	 * intent; onViewCreated reads them back on first creation.
	 */
	public static Fragment createInstance(FeedItem feedItem, String type) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SharersLikersActivity.KEY_FEED_ITEM, feedItem);
		bundle.putString(SharersLikersActivity.KEY_TYPE, type);
		Fragment fragment = new SharersLikersFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	// Overwrite from Fragment
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(null);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The shared image loader is handed to the adapter built in onViewCreated.
		imageLoader = EvmetorApplication.volleyImageLoader;
		View layoutView = inflater.inflate(R.layout.include_news_feed_item_sharers_likers, container, false);
		// Views are only looked up here; the title is set in onViewCreated once the type is known.
		recyclerView = layoutView.findViewById(R.id.content_sub_recyclerView);
        titleView = layoutView.findViewById(R.id.sharer_liker_title);
		return layoutView;
	}

	// Overwrite from Fragment
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null bundle means first creation, so the arguments are the source; after recreation
		// the values saved in onSaveInstanceState are used.
		if (savedInstanceState == null) {
			feedItem = getArguments().getParcelable(SharersLikersActivity.KEY_FEED_ITEM);
			type = getArguments().getString(SharersLikersActivity.KEY_TYPE);
		} else {
			feedItem = savedInstanceState.getParcelable(SharersLikersActivity.KEY_FEED_ITEM);
			type = savedInstanceState.getString(SharersLikersActivity.KEY_TYPE);
		}

        // Only the two type constants are accepted: "likersType" sets the liked title,
        // "sharersType" the shared title, and any other string throws RuntimeException.
        switch (type) {
            case SharersLikersActivity.KEY_TYPE_SHARERS : titleView.setText(R.string.people_who_shared_this);
                break;
            case SharersLikersActivity.KEY_TYPE_LIKERS : titleView.setText(R.string.people_who_liked_this);
                break;
            default:
                throw new RuntimeException("Unknown type = " + type + ". Expected sharersType or likersType");
        }

        // The adapter reports follow and profile clicks back to this fragment through
        // FollowableProfilesAdapter.Listener.
        adapter = new FollowableProfilesAdapter(this, imageLoader, Integer.MAX_VALUE);
		recyclerView.setAdapter(adapter);
        // The column count comes from an integer resource, so it can differ between screen
        // configurations.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager
                (getActivity().getResources().getInteger(R.integer.feed_columns_count), StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
	}

	// Overwrite from Fragment
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onViewCreated whenever savedInstanceState is non-null.
		outState.putParcelable(SharersLikersActivity.KEY_FEED_ITEM, feedItem);
		outState.putString(SharersLikersActivity.KEY_TYPE, type);
	}

    // Overwrite from Fragment
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
        // The presenter is created here, after onViewCreated has set feedItem and type, because it
        // switches on the same type and starts loading profiles at once; each run of
        // onActivityCreated builds a new presenter and reloads the list.
        presenter = new SharersLikersPresenterImpl(getActivity(), this, requestsFactory, type);
        presenter.onActivityCreated(savedInstanceState, feedItem);
	}

	/////////////////////////////////////////// ClickListener /////////////////////////////////////////

    @Override
    public void onProfileClicked(FeedItem feedItem, Profile profile) {
        // Nothing to do
    }

    @Override
	public void onFollowProfileClicked(FeedItem feedItem, FollowableProfile followableProfile, boolean follow, int position) {
        // The feed item the adapter passes is not used; the fragment's own feedItem goes to the
        // presenter instead.
        presenter.onFollowProfileClicked(this.feedItem, followableProfile, follow, position);
	}

	@Override
	public void resolveFollowRelationship(FollowableProfile followableProfile) {
		// The presenter sets the profile's state and later reports the result through
		// onFollowRelationsShipResolved.
		presenter.resolveFollowRelationship(followableProfile);
	}

	@Override
	public void onShowMoreProfilesClicked(FeedItem feedItem) {
        // Nothing to do
	}

    @Override
    public void onLikeClicked(FeedItem feedItem, boolean like) {
        // This and the remaining feed actions down to onSharesCounterClicked are declared by the
        // adapter's Listener but have no meaning on this screen, so each one throws
        // UnsupportedOperationException if called.
        throw new UnsupportedOperationException("Invalid method call onLikeClicked()");
    }

    @Override
    public void onShareClicked(FeedItem feedItem) {
        throw new UnsupportedOperationException("Invalid method call onShareClicked()");
    }

    @Override
    public void onOriginalSharerClicked(FeedItem feedItem, Profile originalSharing) {
        throw new UnsupportedOperationException("Invalid method call onOriginalSharerClicked()");
    }

    @Override
    public void onCommentClicked(FeedItem feedItem) {
        throw new UnsupportedOperationException("Invalid method call onCommentClicked()");
    }

    @Override
    public void onDeleteCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment, int position) {
        throw new UnsupportedOperationException("Invalid method call onDeleteCommentClicked()");
    }

    @Override
    public void onEditCommentClicked(NewsItem newsItem, CommentWithSocialProfile comment, int position) {
        throw new UnsupportedOperationException("Invalid method call onEditCommentClicked()");
    }

    @Override
    public void onExpandedCommentsClicked(FeedItem newsItem) {
        throw new UnsupportedOperationException("Invalid method call onExpandedCommentsClicked()");
    }

    @Override
    public void onCommentsCounterClicked(FeedItem feedItem) {
        throw new UnsupportedOperationException("Invalid method call onCommentsCounterClicked()");
    }

    @Override
    public void onLikesCounterClicked(FeedItem feedItem) {
        throw new UnsupportedOperationException("Invalid method call onLikesCounterClicked()");
    }

    @Override
    public void onSharesCounterClicked(FeedItem feedItem) {
        throw new UnsupportedOperationException("Invalid method call onSharesCounterClicked()");
    }

	@Override
	public void showProfileBeingFollowed(FeedItem feedItem, FollowableProfile followableProfile) {
		// All three follow callbacks redraw the profile from the state the presenter already wrote
		// onto followableProfile: CHANGING while the request runs, the new state on success, the
		// previous state on error.
		adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
	}

	@Override
	public void showProfileFollowSuccess(FeedItem feedItem, FollowableProfile followableProfile) {
		adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
	}

	@Override
	public void showProfileFollowError(FeedItem feedItem, FollowableProfile followableProfile) {
		adapter.updateProfile(followableProfile.getProfile(), followableProfile.getIsFollowedByMeStatus());
		// The request can complete after the fragment is detached, when getActivity would return
		// null, so the toast is shown only while it is added.
		if (isAdded()) {
			Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFollowRelationsShipResolved(Profile author,
	                                          FollowableProfile.FollowState status) {
		// Updates the matching profile with the state the resolver computed.
		adapter.updateProfile(author, status);
	}

    @Override
    public void updateProfiles(List<Profile> sharers) {
        // Both sharers and likers arrive here despite the parameter name.
        adapter.updateProfiles(sharers);
    }

    @Override
    public void showServerError(FeedItem feedItem) {
        // Same guard as the follow error: no toast once the fragment is detached.
        if (isAdded()) {
            Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
        }
    }
}
