/*
 * Shows the "write a post" row: a button that notifies the listener, and the current user's photo.
 * The photo comes from the static NewsFeedFragment.userImageUri when that is set. Otherwise each
 * bind starts an AsyncTask that loads the user's own profile from the content provider off the
 * main thread and sets its 256-square photo in onPostExecute. The StatusPostFeedItem given to
 * bindItem is never read. This holder has no common-controls binder.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.NewsFeedFragment;
import com.evmetor.ui.news_feed.feed_item.StatusPostFeedItem;
import com.evmetor.widget.GenericSchemeImageView;

public class UserPostViewHolder extends FeedItemViewHolder<StatusPostFeedItem>
{
    public static UserPostViewHolder create(ViewGroup parent, ImageLoader imageLoader)
    {
        ViewGroup listItemView = FeedItemViewHolder.createView(parent, R.layout.include_news_feed_item_status_post);
        return new UserPostViewHolder(listItemView, imageLoader);
    }

    public interface Listener extends CommonControlsBinderWithComments.Listener
    {
        void onUserPostClicked();
    }

    private Listener listener;

    private final View userPostButton;
    private final GenericSchemeImageView sourceImageView;

    /**
     * The resolver is taken once here, so the background task can query the provider without going
     * through the view.
     */
    private ContentResolver contentResolver;

    private UserPostViewHolder(ViewGroup itemView, ImageLoader imageLoader)
    {
        super(itemView, imageLoader);

        contentResolver = itemView.getContext().getContentResolver();

        userPostButton = contentFrame.findViewById(R.id.userPostButton);
        userPostButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The listener may still be unset when the button is tapped; in that case the tap
                // is ignored.
                if (listener != null)
                {
                    listener.onUserPostClicked();
                }
            }
        });

        sourceImageView = contentFrame.findViewById(R.id.sourceImage);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void bindItem(StatusPostFeedItem feedItem)
    {
        // The loaded photo URL is not written back to userImageUri, so every bind while it is null
        // runs the profile query again.
        if (NewsFeedFragment.userImageUri != null)
        {
            sourceImageView.setGenericSchemeImageUrl(NewsFeedFragment.userImageUri, EvmetorApplication.volleyImageLoader, null);
        }
        else
        {
            new AsyncTask<Void, Void, Profile>()
            {
                @Override
                protected Profile doInBackground(Void... params)
                {
                    Profile profile = null;

                    // Any exception from the load leaves profile null. setProfileImage then
                    // changes nothing, and the view keeps the image it already had.
                    try
                    {
                        profile = ProfileLoader.loadProfile(contentResolver, EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                    }
                    catch (Exception e)
                    {

                    }

                    return profile;
                }

                @Override
                protected void onPostExecute(Profile profile)
                {
                    setProfileImage(profile);
                }

                protected void setProfileImage(Profile profile)
                {
                    if (profile != null)
                    {
                        // This runs on the main thread after the task finishes, using the
                        // 256-square URL from the loaded profile's photos.
                        final Uri uri = Uri.parse(ProfilePhotoSelector.getSquare256Url(profile.photos, true));
                        sourceImageView.setGenericSchemeImageUrl(uri, EvmetorApplication.volleyImageLoader, null);
                    }
                }
            }.execute();
        }
    }

    /**
     * Taps on the row outside the post button do nothing.
     */
    @Override
    protected void onItemClicked() {}

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder()
    {
        // This holder has no comment controls, so callers of getCommonControlsBinder must handle a
        // null result.
        return null;
    }
}
