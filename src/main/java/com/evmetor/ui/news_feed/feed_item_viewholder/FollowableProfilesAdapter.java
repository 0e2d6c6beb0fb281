/*
 * Shows a horizontal strip of people-to-follow cards for one feed item, each with a name,
 * institution, photo and a follow/unfollow control. The adapter keeps its own list of
 * FollowableProfile wrappers and shows at most maxItems of them. When a row binds, the holder
 * draws the wrapper's follow state; an UNKNOWN state asks the Listener to resolve it. Taps on the
 * card or the follow icon are handed to the Listener together with the current feedItem. The
 * caller reports a resolved or changed state through updateProfile, which swaps in a new wrapper
 * and redraws that row.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FollowableProfilesAdapter extends RecyclerView.Adapter<FollowableProfilesAdapter.FollowableProfileViewHolder> {

    /**
     * Receives every click and follow-resolution request from the rows, so it must be non-null
     * before any row binds.
     */
    private final Listener listener;
    private final ImageLoader imageLoader;
    /**
     * Upper bound on rows shown, however many profiles are held.
     */
    private final int maxItems;
    /**
     * Passed back to the Listener with each click so the caller knows which feed item the strip
     * belongs to; may be null until setFeedItem is called.
     */
    private FeedItem feedItem;

    /**
     * Owned copy of the wrappers; constructors and setters copy element references into it, so
     * later changes to the caller's list do not reach the adapter.
     */
    private final List<FollowableProfile> profiles = new ArrayList<>();

    public FollowableProfilesAdapter(Listener listener, ImageLoader imageLoader, int maxItems) {
        // Starts empty with no feed item; content arrives later through setFollowableProfiles or
        // updateProfiles.
        this(listener, imageLoader, maxItems, null, Collections.<FollowableProfile>emptyList());
    }

    public FollowableProfilesAdapter(Listener listener, ImageLoader imageLoader, int maxItems, FeedItem feedItem, List<FollowableProfile> profiles) {
        this.listener = listener;
        this.imageLoader = imageLoader;
        this.maxItems = maxItems;
        this.feedItem = feedItem;

        this.profiles.clear();
        this.profiles.addAll(profiles);
    }

    @Override
    public FollowableProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = R.layout.include_news_feed_followable_profile;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ViewGroup root = (ViewGroup) layoutInflater.inflate(layoutId, parent, false);
        return new FollowableProfileViewHolder(root);
    }

    @Override
    public void onBindViewHolder(FollowableProfileViewHolder holder, int position) {
        holder.bind(profiles.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Caps the row count, e.g. maxItems 3 with 5 profiles gives 3 rows, and positions 3 and 4
        // are never bound; an empty list gives 0.
        return Math.min(maxItems, profiles.size());
    }

    /**
     * Replaces the wrappers, keeping their follow states, but RecyclerView is not notified here,
     * so rows change only after a later notify or rebind.
     */
    public void setFollowableProfiles(List<FollowableProfile> profiles) {
        this.profiles.clear();
        this.profiles.addAll(profiles);
    }

    class FollowableProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ViewGroup profileViewGroup;
        private final TextView profileName;
        private final TextView profileInstitution;
        private final NetworkImageView profileImageView;
        private final ViewGroup profileFollowViewGroup;
        private final ImageView profileFollowImageView;
        private final View profileFollowProgressBar;

        /**
         * Wrapper and adapter position from the last bind; click handling reads them, so they must
         * match what the row shows.
         */
        private FollowableProfile profile;
        private int index;

        FollowableProfileViewHolder(ViewGroup root) {
            super(root);

            profileViewGroup = root.findViewById(R.id.profileViewGroup);
            profileViewGroup.setOnClickListener(this);

            profileName = root.findViewById(R.id.profileName);
            profileInstitution = root.findViewById(R.id.profileInstitution);
            profileImageView = root.findViewById(R.id.profileImageView);
            profileFollowViewGroup = root.findViewById(R.id.profileFollowViewgroup);
            profileFollowImageView = profileFollowViewGroup.findViewById(R.id.profileFollowImageView);
            profileFollowImageView.setOnClickListener(this);

            profileFollowProgressBar = profileFollowViewGroup.findViewById(R.id.profileFollowProgressBar);
        }

        private void bind(FollowableProfile followableProfile, int index) {
            Log.d("FollowableProfilesAdpt", "private void bind(FollowableProfile followableProfile, int index) {} " + index);
            this.profile = followableProfile;
            this.index = index;
            Profile p = followableProfile.getProfile();

            // Name is first and last name joined by one space.
            profileName.setText(p.firstName + " " + p.lastName);
            profileInstitution.setText(p.institutionDetails.name);
            // The placeholder shows while the photo loads or when no URL is found.
            profileImageView.setDefaultImageResId(R.drawable.profile_image_placeholder);
            String square48PhotoUrl = ProfilePhotoSelector.getSquare48PhotoUrl(p.photos, true);
            profileImageView.setImageUrl(square48PhotoUrl, imageLoader);

            updateFollowState(followableProfile);
        }

        private void updateFollowState(FollowableProfile followableProfile) {
            // Chooses what the follow control shows from the wrapper's state; the control is
            // hidden until a state is known and followable.
            switch (followableProfile.getIsFollowedByMeStatus()) {
                case UNKNOWN:
                    profileFollowViewGroup.setVisibility(View.INVISIBLE);
                    // Each bind while the state is still UNKNOWN asks again; once the state
                    // becomes BEING_RESOLVED, rebinding only keeps the control hidden.
                    listener.resolveFollowRelationship(followableProfile);
                    break;
                case BEING_RESOLVED:
                case NOT_FOLLOWABLE:
                    profileFollowViewGroup.setVisibility(View.INVISIBLE);
                    break;
                case CHANGING:
                    // A change is in flight: the spinner replaces the icon, while the control
                    // keeps its space.
                    profileFollowViewGroup.setVisibility(View.VISIBLE);
                    profileFollowImageView.setVisibility(View.INVISIBLE);
                    profileFollowProgressBar.setVisibility(View.VISIBLE);
                    break;
                case NOT_FOLLOWING:
                    profileFollowViewGroup.setVisibility(View.VISIBLE);
                    profileFollowImageView.setVisibility(View.VISIBLE);
                    profileFollowImageView.setImageResource(R.drawable.ic_feed_follow);
                    profileFollowProgressBar.setVisibility(View.INVISIBLE);
                    break;
                case FOLLOWING:
                    profileFollowViewGroup.setVisibility(View.VISIBLE);
                    profileFollowImageView.setVisibility(View.VISIBLE);
                    profileFollowImageView.setImageResource(R.drawable.ic_feed_tick);
                    profileFollowProgressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // The card and the follow icon share this handler and are told apart by view id.
            switch (view.getId()) {
                case R.id.profileViewGroup:
                    listener.onProfileClicked(feedItem, profile.getProfile());
                    break;

                case R.id.profileFollowImageView:
                    onFollowClicked(profile);
                    break;

            }
        }

        private void onFollowClicked(FollowableProfile followableProfile) {
            // Only a settled state acts on a tap: NOT_FOLLOWING asks to follow (true), FOLLOWING
            // asks to unfollow (false), and taps in any other state are ignored.
            switch (followableProfile.getIsFollowedByMeStatus()) {
                case NOT_FOLLOWING:
                    // index is the adapter position saved at bind time.
                    listener.onFollowProfileClicked(feedItem, followableProfile, true, index);
                    break;

                case FOLLOWING:
                    listener.onFollowProfileClicked(feedItem, followableProfile, false, index);
                    break;

                case UNKNOWN:
                case BEING_RESOLVED:
                case CHANGING:
                case NOT_FOLLOWABLE:
                    break;
            }
        }
    }

    public void setFeedItem(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    /**
     * The list is rebuilt from new wrappers, so follow states set on the old wrappers are dropped.
     * Every row is notified, as the count may change too.
     */
    public void updateProfiles(List<Profile> profiles) {
        replaceProfiles(profiles);
        notifyDataSetChanged();
    }

    /**
     * Finds the first wrapper whose profile id equals the given one and replaces it with a new
     * wrapper holding the given profile and state; only that row is redrawn, and an id not in the
     * list changes nothing.
     */
    public void updateProfile(Profile profile, FollowableProfile.FollowState followState) {
        for (int indexOfProfileToUpdate = 0; indexOfProfileToUpdate < profiles.size(); indexOfProfileToUpdate++) {
            if (profiles.get(indexOfProfileToUpdate).getProfile().id.equals(profile.id)) {
                FollowableProfile followableProfile = new FollowableProfile(profile);
                followableProfile.setIsFollowedByMeStatus(followState);
                profiles.set(indexOfProfileToUpdate, followableProfile);
                notifyItemChanged(indexOfProfileToUpdate);
                break;
            }
        }
    }

    /**
     * Builds fresh wrappers from plain profiles; a new FollowableProfile's state comes from its
     * own constructor.
     */
    private void replaceProfiles(List<Profile> profiles) {
        this.profiles.clear();
        for (Profile profile : profiles) {
            this.profiles.add(new FollowableProfile(profile));
        }
    }

    /**
     * Callbacks the hosting screen implements for the strip's clicks and for resolving follow
     * states.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void resolveFollowRelationship(FollowableProfile followableProfile);
        void onProfileClicked(FeedItem feedItem, Profile profile);
        void onShowMoreProfilesClicked(FeedItem feedItem);
        void onFollowProfileClicked(FeedItem feedItem, FollowableProfile followableProfile, boolean shouldFollow, int index);
    }

}
