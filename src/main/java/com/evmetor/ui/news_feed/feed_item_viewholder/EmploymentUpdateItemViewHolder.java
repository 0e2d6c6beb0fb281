/*
 * Renders a feed card announcing an employment update (position and institution) for a profile.
 * The card is made of a source header, a title line and the shared common controls. create()
 * builds the view from the shared shell and the employment layout, with comments shown unless the
 * three-argument overload turns them off. The base bind() stores the item and calls bindItem,
 * which fills the nested EmploymentUpdateSourceBinder, the CommonControlsBinderWithComments and
 * the title, with the actor's name in bold. Clicks on the content frame and on the source header
 * both reach Listener.onProfileClicked with the source profile, and setListener passes the same
 * listener to the common controls.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.EmploymentUpdateFeedItem;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

/**
 * This class is used to display items of the type EmploymentUpdateFeedItem
 */
public class EmploymentUpdateItemViewHolder extends FeedItemViewHolder<EmploymentUpdateFeedItem> {

    /**
     * The default form shows comments, the same as create(parent, imageLoader, true).
     */
    static public EmploymentUpdateItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup itemView = createView(parent, R.layout.include_news_feed_item_employment_update);
        return new EmploymentUpdateItemViewHolder(itemView, imageLoader, true);
    }

    static public EmploymentUpdateItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean withComments) {
        ViewGroup itemView = createView(parent, R.layout.include_news_feed_item_employment_update);
        return new EmploymentUpdateItemViewHolder(itemView, imageLoader, withComments);
    }

    /**
     * Also acts as the common-controls listener, so a single object receives profile clicks and
     * common-control events.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onProfileClicked(FeedItem feedItem, Profile profile);
    }

    /**
     * Stays null until setListener; both click paths read it when the click happens.
     */
    private Listener listener;

    private final SourceBinder sourceBinder;
    private final TextView titleView;
    private final CommonControlsBinderWithComments commonControlsBinder;


    /**
     * showComments is passed only to the common-controls binder.
     */
    private EmploymentUpdateItemViewHolder(ViewGroup itemView, ImageLoader imageLoader, boolean showComments) {
        super(itemView, imageLoader);

        // Common controls
        View commonControlsFrame = itemView.findViewById(R.id.newsFeedCommonControlsViewGroup);
        commonControlsBinder = new CommonControlsBinderWithComments(commonControlsFrame, imageLoader, showComments);

        // Source
        View itemPostSourceFrame = itemView.findViewById(R.id.newsFeedItemSourceFrame);
        // The callback looks up the listener field at click time, so assigning it later through
        // setListener still works.
        sourceBinder = new EmploymentUpdateSourceBinder(itemPostSourceFrame, imageLoader, new EmploymentUpdateSourceBinder.Listener() {
            @Override
            public void onProfileClicked(EmploymentUpdateFeedItem item, Profile profile) {
                listener.onProfileClicked(item, profile);
            }
        });

        // UI elements
        titleView = contentFrame.findViewById(R.id.content_employment_update_title);
    }


    /**
     * Stores the listener for profile clicks and shares it with the common controls; without this
     * call, clicks are not reported.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }


    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        return commonControlsBinder;
    }


    @Override
    protected void bindItem(EmploymentUpdateFeedItem feedItem) {

        // Source
        sourceBinder.bind(feedItem);

        // Common controls
        commonControlsBinder.bind(feedItem);

        // Title
        String title;
        // Count of leading characters to bold and tint. The span starts at 0, so the formatted
        // title must open with the actor text.
        int boldCharacterCount;
        Resources resources = titleView.getResources();
        if (feedItem.newsItem.source.profile.isMe) {
            title = resources.getString(
                    R.string.news_feed_employment_update_title_me,
                    feedItem.newsItem.content.position,
                    feedItem.newsItem.content.institution);
            // Assumes the self form of the title begins with a three-letter subject.
            boldCharacterCount = 3; //"You"
        } else {
            title = resources.getString(
                    R.string.news_feed_employment_update_title,
                    feedItem.newsItem.source.profile.firstName,
                    feedItem.newsItem.source.profile.lastName,
                    feedItem.newsItem.content.position,
                    feedItem.newsItem.content.institution);
            // First and last name lengths plus one for the space between them. For example, names
            // of 3 and 6 letters give 10, which spans indices 0 to 9 if the title starts with the
            // first name, a space and the last name.
            boldCharacterCount = feedItem.newsItem.source.profile.firstName.length() + feedItem.newsItem.source.profile.lastName.length() + 1;
        }
        Spannable titleSpannableText = new SpannableString(title);
        // setSpan throws IndexOutOfBoundsException if boldCharacterCount is longer than the title.
        // Exclusive edges stop the style from extending onto inserted text.
        titleSpannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldCharacterCount,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleSpannableText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)),
                0, boldCharacterCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(titleSpannableText);
    }


    /**
     * Content-frame taps open the source profile once a listener is set.
     */
    @Override
    protected void onItemClicked() {
        if (listener != null) {
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }


    /**
     * Source
     */
    static public class EmploymentUpdateSourceBinder extends SourceBinder {

        // Listener
        private final Listener listener;

        // Images
        private final ImageLoader imageLoader;

        // Data elements
        private EmploymentUpdateFeedItem updateItem;


        /**
         * A callback typed to the employment item, which the holder forwards to its broader
         * Listener.
         */
        public static interface Listener {
            void onProfileClicked(EmploymentUpdateFeedItem item, Profile profile);
        }

        /**
         * SourceBinder receives the frame, and the image loader is kept for the profile photo.
         */
        public EmploymentUpdateSourceBinder(View sourceFrame, ImageLoader imageLoader, Listener listener) {
            super(sourceFrame);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }


        @Override
        public <T extends FeedItem> void bind(T item) {
            // A non-employment item makes this cast throw. updateItem is assigned before
            // super.bind() because the overrides below read it.
            this.updateItem = (EmploymentUpdateFeedItem) item;
            super.bind();
        }


        /**
         * Fills the name view with the name part followed by a subtitle, with only the name part
         * bold and darker grey, and the handle view with the elapsed time.
         */
        @Override
        protected void bindSourceText(TextView sourceNameView, TextView sourceHandleView, TextView sourceOccupationInstitutionView, View sourceActionView) {

            // Source name
            Resources resources = sourceNameView.getResources();
            String timeFromNowString = UIUtils.getTimeFromNowString(resources, updateItem.newsItem.created.getTime());
            Spannable sourceSpannableText;
            StringBuilder usedText = new StringBuilder();
            String stringToShow;
            int firstIndex;
            int lastIndex;
            // For the user's own profile a fixed string is the name part. It is appended first, so
            // the span starts at 0 and has the string's length.
            if (updateItem.newsItem.source.profile.isMe) {
                stringToShow = resources.getString(R.string.news_feed_employment_update_source_me);
                usedText.append(stringToShow);
                // Second line
                usedText.append(resources.getString(R.string.news_feed_employment_update_source_subtitle));
                firstIndex = usedText.indexOf(stringToShow);
                lastIndex = firstIndex + stringToShow.length();
            } else {

                // Source
                stringToShow = resources.getString(R.string.news_feed_employment_update_source,
                        updateItem.newsItem.source.profile.firstName,
                        updateItem.newsItem.source.profile.lastName);
                usedText.append(stringToShow);
                // Second line
                usedText.append(resources.getString(R.string.news_feed_employment_update_source_subtitle));
                // Each name is located in the combined text instead of at a fixed offset. The last
                // name is searched only after the end of the first name, so a last name contained
                // in the first name is not matched there. For example, a 5-letter first name at 0
                // and a 4-letter last name at 6 give the span 0 to 10.
                int firstNameFirstIndex = usedText.indexOf(updateItem.newsItem.source.profile.firstName);
                int lastNameFirstIndex = usedText.indexOf(updateItem.newsItem.source.profile.lastName, firstNameFirstIndex + updateItem.newsItem.source.profile.firstName.length());
                firstIndex = firstNameFirstIndex;
                // The end is the last name's end, so text between the names is included in the
                // bold range.
                lastIndex = lastNameFirstIndex + updateItem.newsItem.source.profile.lastName.length();
            }
            sourceSpannableText = new SpannableString(usedText.toString());
            sourceSpannableText.setSpan(new StyleSpan(Typeface.BOLD), firstIndex, lastIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sourceSpannableText.setSpan(new ForegroundColorSpan(resources.getColor(R.color.feed_color_warm_grey_darker)),
                    firstIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Resets the view to plain weight and darker grey so the span alone supplies the bold,
            // whatever style the view had before.
            sourceNameView.setTextColor(resources.getColor(R.color.feed_color_warm_grey_darker));
            sourceNameView.setTypeface(Typeface.DEFAULT);
            sourceNameView.setText(sourceSpannableText);

            // Time ago
            sourceHandleView.setText(
                    resources.getString(R.string.news_feed_employment_update_source_time_ago, timeFromNowString));
        }


        /**
         * Shows the source profile's square 48 photo, loaded by the holder's image loader.
         */
        @Override
        protected void bindSourceImageView(NetworkImageView sourceImage) {
            // Profile
            sourceImage.setImageUrl(
                    ProfilePhotoSelector.getSquare48PhotoUrl(updateItem.newsItem.source.profile.photos, true),
                    imageLoader);
        }


        /**
         * A source-header click yields the same profile callback as a content tap.
         */
        @Override
        protected void onSourceClicked() {
            if (listener != null) {
                listener.onProfileClicked(updateItem, updateItem.newsItem.source.profile);
            }
        }

        /**
         * Action-view clicks are ignored for this card.
         */
        @Override
        protected void onActionViewClicked() {
        }

    }

}
