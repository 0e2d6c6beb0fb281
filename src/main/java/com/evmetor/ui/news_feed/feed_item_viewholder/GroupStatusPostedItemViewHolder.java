/*
 * Renders a feed entry in which someone posted a status in a group. The header names the poster
 * and the group, the body shows the post text, and a nested list shows the post's attachments,
 * followed by a "show more" row when there are more than two. A create factory inflates the
 * layout, and the constructor wires three collaborators: an AttachablesAdapter whose callbacks
 * this holder implements, a CommonControlsBinderWithComments, and the nested
 * GroupStatusPostedSourceBinder for the header. Callbacks from those collaborators are forwarded
 * to the single Listener given by setListener, with the bound feed item added. Several forwarding
 * paths call the listener without a null check, so setListener must be called before the user can
 * tap anything.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import android.graphics.Typeface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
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
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.GroupStatusPostedFeedItem;
import com.evmetor.ui.news_feed.model.ContentGroupStatusPosted;
import com.evmetor.ui.news_feed.model.SourceProfile;
import com.evmetor.util.UIUtils;

/**
 * A view holder for a feed item describing that a user posted a new status message in a group.
 */
public class GroupStatusPostedItemViewHolder extends FeedItemViewHolder<GroupStatusPostedFeedItem> implements AttachablesAdapter.Listener {
    /**
     * Shows the bound item's attachments in the nested recycler view; this holder is its listener
     * and relays each document action outward.
     */
    private final AttachablesAdapter attachablesAdapter;

    /**
     * Callbacks the hosting screen implements; most receive the bound feed item, so the host knows
     * which post an action came from.
     */
    public interface Listener extends CommonControlsBinderWithComments.Listener {
        void onProfileClicked(FeedItem item, Profile profile);
        void onDeleteGroupUserPost(FeedItem item, String postId, Profile profile);
        void onGetFullTextClicked(FeedItem item, Attachable attachable, int position);
        void onOpenInLibraryClicked(FeedItem item, Attachable attachable);
        void onCreateDocumentCopyClicked(FeedItem item, Attachable attachable, int position);
        void resolveDocumentUri(Attachable attachable);
        void onShowMoreClicked(FeedItem item);
    }

    /**
     * Inflates the group-status layout with the comments section always visible.
     */
    public static GroupStatusPostedItemViewHolder create(ViewGroup parent, ImageLoader imageLoader) {
        ViewGroup view = createView(parent, R.layout.include_news_feed_item_group_status_posted);
        return new GroupStatusPostedItemViewHolder(view, imageLoader, true);
    }

    /**
     * Variant that reuses the plain new-status layout and lets the caller decide whether comments
     * are shown.
     */
    public static GroupStatusPostedItemViewHolder create(ViewGroup parent, ImageLoader imageLoader, boolean commentsVisible) {
        ViewGroup view = createView(parent, R.layout.include_news_feed_item_new_status);
        return new GroupStatusPostedItemViewHolder(view, imageLoader, commentsVisible);
    }

    private final CommonControlsBinderWithComments commonControlsBinder;
    private final GroupStatusPostedSourceBinder sourceBinder;
    private final TextView titleView;
    private final View dividerView;
    private final View showMoreLayout;
    private final TextView showMoreText;

    private Listener listener;
    private final View rootView;

    /**
     * Private so that holders come only from the create factories, which choose the layout passed
     * in here.
     */
    private GroupStatusPostedItemViewHolder(ViewGroup rootView, ImageLoader imageLoader, boolean commentsVisible) {
        super(rootView, imageLoader);
        this.rootView = rootView;
        // The literal 2 here matches the threshold bindItem uses for the show-more row, which
        // counts attachables beyond the first two.
        attachablesAdapter = new AttachablesAdapter(false, true, 2);
        attachablesAdapter.setListener(this);
        RecyclerView recyclerView = contentFrame.findViewById(R.id.content_sub_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(attachablesAdapter);
        View commonControlsView = rootView.findViewById(R.id.newsFeedCommonControlsViewGroup);

        commonControlsBinder = new CommonControlsBinderWithComments(commonControlsView, imageLoader, commentsVisible);

        View sourceFrame = rootView.findViewById(R.id.newsFeedItemSourceFrame);
        // The header binder reports through its own narrower callback types. This bridge reads the
        // listener field at click time, so it sees whatever setListener assigned after
        // construction.
        sourceBinder = new GroupStatusPostedSourceBinder(sourceFrame, imageLoader, new GroupStatusPostedSourceBinder.Listener() {
            @Override
            public void onProfileClicked(GroupStatusPostedFeedItem item, Profile profile) {
                listener.onProfileClicked(item, profile);
            }

            @Override
            public void onDeleteUserPost(GroupStatusPostedFeedItem item, String postId, Profile profile) {
                listener.onDeleteGroupUserPost(item, postId, profile);
            }
        });

        titleView = contentFrame.findViewById(R.id.content_new_status_title);
        // Without a link movement method, clickable spans in the post text would not respond to
        // taps.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        dividerView = contentFrame.findViewById(R.id.divider);
        showMoreText = contentFrame.findViewById(R.id.showMoreText);
        showMoreLayout = contentFrame.findViewById(R.id.showMoreLayout);
    }

    public View getView() {
        return rootView;
    }


    /**
     * Also hands the same listener to the common controls binder, so one object receives both the
     * post-specific callbacks and the shared control callbacks.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
        commonControlsBinder.setListener(listener);
    }

    @Override
    protected void bindItem(final GroupStatusPostedFeedItem item) {
        // Every part is rebound on each call because a recycled holder still shows the values of
        // the item it displayed before.
        sourceBinder.bind(item);
        commonControlsBinder.bind(item);

        CharSequence post = processTaggedUsers(item.newsItem.content.post);
        titleView.setText(post);

        // The divider only separates the text from a non-empty attachment list.
        if (item.attachables.isEmpty()) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        attachablesAdapter.setItems(item.attachables);

        Resources resources = showMoreText.getResources();
        // Worked example: with five attachables the row appears and show_more is formatted with 3,
        // the count not already listed; with two or fewer the row is hidden.
        if (item.attachables.size() > 2) {
            showMoreLayout.setVisibility(View.VISIBLE);
            showMoreText.setText(resources.getString(R.string.show_more, item.attachables.size() - 2));
        } else {
            showMoreLayout.setVisibility(View.GONE);
        }

        // The click listener is replaced on each bind so that it captures the current item; a
        // recycled holder therefore never reports the post it showed earlier.
        showMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShowMoreClicked(item);
            }
        });
    }

    @Override
    protected void onItemClicked() {
        // Tapping the item body opens the poster's profile, the same action as tapping the header;
        // nothing happens until a listener is set.
        if (listener != null) {
            listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
        }
    }

    /*
     * AttachablesAdapter.Listener implementation
     */
    @Override
    public void onGetFullTextClicked(Attachable attachable, int adapterPosition) {
        // Adds the bound feed item, which the adapter callback does not carry.
        listener.onGetFullTextClicked(feedItem, attachable, adapterPosition);
    }

    @Override
    public CommonControlsBinderWithComments getCommonControlsBinder() {
        // Returns the binder created in the constructor, so callers of this override share the
        // same common controls.
        return commonControlsBinder;
    }

    @Override
    public void onShareDocumentClicked(Attachable attachable) {
        // do nothing at the moment
    }

    @Override
    public void onOpenInLibraryClicked(Attachable attachable) {
        listener.onOpenInLibraryClicked(feedItem, attachable);
    }

    @Override
    public void onAddToLibraryClicked(Attachable attachable, int position) {
        // The adapter's add-to-library action is reported to the host as a request to create a
        // document copy, with the adapter position passed along.
        listener.onCreateDocumentCopyClicked(feedItem, attachable, position);
    }

    @Override
    public void onResolveDocumentUri(Attachable attachable) {
        // Passes straight through without the feed item, matching the Listener signature.
        listener.resolveDocumentUri(attachable);
    }


    /**
     * Binds the header: a sentence naming the poster and the group, both in bold, a relative time,
     * the poster's square photo, and a delete action shown only on the viewer's own posts. The
     * SourceBinder parent drives the bind hooks and click hooks; bind stores the item first so
     * that those hooks can read it.
     */
    public static class GroupStatusPostedSourceBinder extends SourceBinder {
        public interface Listener {
            void onProfileClicked(GroupStatusPostedFeedItem item, Profile profile);
            void onDeleteUserPost(GroupStatusPostedFeedItem item, String postId, Profile profile);
        }

        private final Listener listener;
        private final ImageLoader imageLoader;
        private GroupStatusPostedFeedItem feedItem;


        public GroupStatusPostedSourceBinder(View sourceView, ImageLoader imageLoader, Listener listener) {
            super(sourceView);
            this.imageLoader = imageLoader;
            this.listener = listener;
        }

        @Override
        public <T extends FeedItem> void bind(T item) {
            // The cast assumes only a GroupStatusPostedFeedItem is ever passed. The field must be
            // set before super.bind() because the overridden hooks read it.
            feedItem = (GroupStatusPostedFeedItem) item;
            super.bind();
        }

        @Override
        protected void bindSourceText(TextView textNameView, TextView textStatusView, TextView textTimeView, View actionView) {
            SpannableString ss;
            final int boldStart;
            final int boldEnd;
            final int groupNameStart;
            final int groupNameEnd;
            final String name;

            Resources res = textNameView.getResources();
            String timeAgo = UIUtils.getTimeFromNowString(res, feedItem.newsItem.created.getTime());

            // For the viewer's own post, the resource sentence is searched for the literal "You",
            // which is bolded. For example, if it formats to "You posted in Cyclists", bold covers
            // 0..3 and the group name covers 14..22.
            if (feedItem.newsItem.source.profile.isMe) {
                name = res.getString(R.string.news_feed_group_status_posted_source_me, feedItem.newsItem.content.group.name);
                boldStart = name.indexOf("You");
                boldEnd = boldStart + "You".length();
                groupNameStart = name.indexOf(feedItem.newsItem.content.group.name);
                groupNameEnd = groupNameStart + feedItem.newsItem.content.group.name.length();
                actionView.setVisibility(View.VISIBLE);
            } else {
                name = res.getString(R.string.news_feed_group_status_posted_source, feedItem.newsItem.source.profile.firstName,
                        feedItem.newsItem.source.profile.lastName, feedItem.newsItem.content.group.name);
                boldStart = name.indexOf(feedItem.newsItem.source.profile.firstName);
                // The last-name search starts after the first name, so a last name that also
                // occurs inside the first name is not matched too early. For "Ann Lee posted in
                // Cyclists", boldStart is 0, the search starts at 3 and finds 4, so boldEnd is 7
                // and the bold span covers the whole name, space included.
                int index = name.indexOf(feedItem.newsItem.source.profile.lastName, boldStart + feedItem.newsItem.source.profile.firstName.length());
                boldEnd = index + feedItem.newsItem.source.profile.lastName.length();

                // The group name is located at its first occurrence in the sentence.
                groupNameStart = name.indexOf(feedItem.newsItem.content.group.name);
                groupNameEnd = groupNameStart + feedItem.newsItem.content.group.name.length();

                // The delete action is offered only on the viewer's own posts; for others it is
                // removed from the layout.
                actionView.setVisibility(View.GONE);
            }
            ss = new SpannableString(name);
            ss.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Bold and colour are separate spans on the same range. SPAN_EXCLUSIVE_EXCLUSIVE keeps
            // them from spreading to text inserted at either edge.
            ss.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ss.setSpan(new StyleSpan(Typeface.BOLD), groupNameStart, groupNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(res.getColor(R.color.feed_color_warm_grey_darker)), groupNameStart, groupNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The view's own colour and default typeface style the unspanned words, replacing
            // whatever a previous bind or the layout set.
            textNameView.setTextColor(res.getColor(R.color.feed_color_warm_grey_darker));
            textNameView.setTypeface(Typeface.DEFAULT);
            textNameView.setText(ss);

            textTimeView.setText(res.getString(R.string.news_feed_new_status_source_me_time_ago, timeAgo));

            // This header does not use the status line.
            textStatusView.setVisibility(View.GONE);
        }



        @Override
        protected void bindSourceImageView(NetworkImageView sourceImageView) {
            // The photo URL comes from the poster's photo list through ProfilePhotoSelector, and
            // the shared ImageLoader fetches it into the view.
            String profileThumbUrl = ProfilePhotoSelector.getSquare48PhotoUrl(
                    feedItem.newsItem.source.profile.photos, true);
            sourceImageView.setImageUrl(profileThumbUrl, imageLoader);
        }

        @Override
        protected void onSourceClicked() {
            // Same action as tapping the item body in the outer holder.
            if (listener != null) {
                listener.onProfileClicked(feedItem, feedItem.newsItem.source.profile);
            }
        }

        @Override
        protected void onActionViewClicked() {
            if (listener != null) {
                // The delete request carries the post id together with the poster's profile; the
                // outer holder maps it to onDeleteGroupUserPost.
                listener.onDeleteUserPost(feedItem, feedItem.newsItem.content.post.id, feedItem.newsItem.source.profile);
            }
        }
    }
}
