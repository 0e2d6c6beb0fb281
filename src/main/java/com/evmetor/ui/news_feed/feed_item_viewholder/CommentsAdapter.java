/*
 * Lists comments on a feed item, each row showing the author's photo and one styled line with the
 * name, the comment text and how long ago it was posted. Tag markers in the text are replaced with
 * the tagged users' names before the line is formatted. A row for the signed-in user's own comment
 * gets an options menu only when showLatest is false. That menu's edit and delete choices call the
 * Listener with the row's current adapter position. In showLatest mode no row offers the menu.
 */
package com.evmetor.ui.news_feed.feed_item_viewholder;

import android.content.res.Resources;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evmetor.R;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public final class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    private final ImageLoader imageLoader;
    /**
     * Starts empty; setItems may replace it with null, which getItemCount treats as zero rows.
     */
    private List<CommentWithSocialProfile> comments = new ArrayList<>();
    /**
     * Fixed at construction; true hides the options menu on every row.
     */
    private final boolean showLatest;
    private Listener listener;

    public CommentsAdapter(ImageLoader imageLoader, boolean showLatest) {
        this.imageLoader = imageLoader;
        this.showLatest = showLatest;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isShowLatest() {
        return showLatest;
    }

    final public void setItems(List<CommentWithSocialProfile> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }
    @Override
    final public int getItemCount() {
        return comments == null ? 0 : comments.size();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup includeView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.include_news_feed_comment, parent, false);

        return new CommentViewHolder(includeView);
    }

    @Override
    final public void onBindViewHolder(CommentViewHolder holder, int position) {
        holder.bind(comments.get(position), position);
    }

    /**
     * Replaces each "[[tag:ID]]" marker with the user's first and last name: text "hi [[tag:42]]"
     * with a tagged profile whose id is " 42 " and whose name is First Last becomes "hi First
     * Last". Markers with no matching tagged profile stay in the text, and the result carries no
     * styling.
     */
    private CharSequence buildCommentText(CommentWithSocialProfile comment) {
        if (comment.taggedUsers.isEmpty()) {
            return comment.text;
        }

        String text = comment.text;
        for (Profile profile: comment.taggedUsers) {
            String tag = "[[tag:" + profile.id.trim() + "]]";
            String name = profile.firstName + ' ' + profile.lastName;
            text = text.replace(tag, name);
        }

        return text;
    }

    public interface Listener {
        void onEditCommentClicked(CommentWithSocialProfile comment, int position);
        void onDeleteCommentClicked(CommentWithSocialProfile comment, int position);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        private final TextView sourceNameView = itemView.findViewById(R.id.sourceName);
        private final NetworkImageView sourceImageView = itemView.findViewById(R.id.sourceImage);
        private final View optionsView = itemView.findViewById(R.id.optionsView);

        CommentViewHolder(ViewGroup itemView) {
            super(itemView);
        }

        private void bind(final CommentWithSocialProfile profile, int position) {
            Resources resources = sourceNameView.getResources();
            // The relative time text is computed from the comment's creation time.
            final CharSequence timeAgo = UIUtils.getTimeFromNowString(resources, profile.created.getTime());

            final Spannable spannableText;
            if (profile.profile.isMe) {
                if (!showLatest) {
                    optionsView.setVisibility(View.VISIBLE);
                    // A new popup menu and click listener are created on each bind, replacing any
                    // left from a row this holder showed before.
                    final PopupMenu popupMenu = new PopupMenu(sourceNameView.getContext(), optionsView);
                    optionsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupMenu.show();
                        }
                    });

                    popupMenu.getMenuInflater().inflate(R.menu.context_comment_menu, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_edit_comment:
                                    // getAdapterPosition is read at tap time, so the position
                                    // reflects inserts or removals made since bind.
                                    listener.onEditCommentClicked(profile, getAdapterPosition());
                                    return true;
                                case R.id.action_delete_comment:
                                    listener.onDeleteCommentClicked(profile, getAdapterPosition());
                                    return true;
                            }

                            return false;
                        }
                    });
                } else {
                    optionsView.setVisibility(View.INVISIBLE);
                }

                // The own-comment format receives the tag-resolved text and the time.
                String text = resources.getString(R.string.news_feed_expanded_comment_me,
                        buildCommentText(profile), timeAgo);

                spannableText = new SpannableString(text);
                spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.indexOf("You"),
                        "You".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                optionsView.setVisibility(View.INVISIBLE);

                String text = resources.getString(R.string.news_feed_expanded_comment,
                        profile.profile.firstName, profile.profile.lastName,
                        buildCommentText(profile), timeAgo);

                spannableText = new SpannableString(text);
                // Bold covers the first occurrence of the first name and of the last name in the
                // formatted string, so which characters are bolded depends on where the string
                // resource places the names.
                spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.indexOf(profile.profile.firstName),
                        text.indexOf(profile.profile.firstName) + profile.profile.firstName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), text.indexOf(profile.profile.lastName),
                        text.indexOf(profile.profile.lastName) + profile.profile.lastName.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            sourceNameView.setText(spannableText);


            // The placeholder is set before the URL so it shows while the photo loads.
            sourceImageView.setDefaultImageResId(R.drawable.profile_image_placeholder);

            final String profileUrl = ProfilePhotoSelector.getSquare48PhotoUrl(profile.profile.photos, true);
            sourceImageView.setImageUrl(profileUrl, imageLoader);
        }
    }
}
