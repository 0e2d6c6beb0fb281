/*
 * Defines the two-way contract of the comment screen: View lists the callbacks the presenter uses
 * to report the state of likes, shares, follows, document actions and comment posts, and the outer
 * methods are what the view calls on user actions. CommentFragment implements View. It creates its
 * presenter in onActivityCreated and calls onActivityCreated on it immediately, so that call comes
 * before any other. Most View callbacks carry the FeedItem to redraw; the NewsItem variants make
 * the view rebuild a FeedItem itself.
 */
package com.evmetor.ui.news_feed.comments;

import android.os.Bundle;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.feed_item.Attachable;
import com.evmetor.ui.news_feed.feed_item.FeedItem;
import com.evmetor.ui.news_feed.feed_item.FollowableProfile;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;

public interface CommentPresenter {

    interface View {
        void showItemLikeError(FeedItem feedItem);
        void showItemBeingLiked(FeedItem feedItem);
        void showItemMiscError(FeedItem feedItem);
        void showItemMiscError(NewsItem newsItem);
        void showItemMiscError();
        void showCommentPostedError(FeedItem feedItem);
        /**
         * Receives a NewsItem, not a FeedItem; the fragment rebuilds the FeedItem and also passes
         * it on to its host activity.
         */
        void updateNewsItem(NewsItem newsItem);
        void showItemBeingShared(FeedItem feedItem);
        void showItemShareSuccess(FeedItem feedItem);
        void showItemShareError(FeedItem feedItem);
        void showDocumentBeingShared(FeedItem feedItem, Attachable attachable);
        void showDocumentShareSuccess(FeedItem feedItem, Attachable attachable);
        void showDocumentShareError(FeedItem feedItem, Attachable attachable);
        void showProfileBeingFollowed(FeedItem feedItem, FollowableProfile profile);
        void showProfileFollowSuccess(FeedItem feedItem, FollowableProfile profile);
        void showProfileFollowError(FeedItem feedItem, FollowableProfile profile);
        void onFollowRelationsShipResolved(Profile profile, FollowableProfile.FollowState state);
        /**
         * The fragment responds by asking its host activity to finish.
         */
        void onFinish();
        void showOpenDocumentInBrowserError(FeedItem feedItem, Attachable attachable);
        void onDocumentLocalUriResolved(Attachable attachable);
        void showDocumentBeingAddedToLibrary(FeedItem feedItem, Attachable attachable);
        void showDocumentAddedToLibrarySuccess(FeedItem feedItem, Attachable attachable);
        void showDocumentAddedToLibraryError(FeedItem feedItem, Attachable attachable);
        void openDocument(FeedItem feedItem, Attachable attachable);
        /**
         * In the fragment, showCommentBeingPosted disables the post button and either of these two
         * re-enables it; only success clears the text and the edit state.
         */
        void showCommentPostSuccessful();
        void showCommentPostFailed();
        void showCommentBeingPosted();
    }

    /**
     * savedInstanceState is null on first creation; feedItem is the item the fragment has just
     * restored.
     */
    void onActivityCreated(Bundle savedInstanceState, FeedItem feedItem);

    void onLikeItemClicked(FeedItem feedItem, boolean like);

    void onShareItemClicked(FeedItem feedItem);

    void onDocumentShareClicked(FeedItem feedItem, Attachable attachable);

    void onFollowProfileClicked(FeedItem feedItem, FollowableProfile profile, boolean isFollow, int position);

    void resolveFollowRelationship(FollowableProfile item);

    void onOpenDocumentInBrowserClicked(FeedItem feedItem, Attachable attachable, int position);

    void resolveDocumentLocalUri(Attachable attachable);

    void showMoreProfilesClicked(FeedItem feedItem);

    void onProfileClicked(FeedItem feedItem, Profile profile);

    void onCreateDocumentCopy(FeedItem item, Attachable attachableDoc, int likePosition);

    void onDocumentOpenInLibraryClicked(FeedItem feedItem, Attachable attachable);

    /**
     * commentText already has tag markup restored. editingComment is null and editingPosition is
     * -1 unless an edit is in progress, and the fragment keeps passing the same target until a
     * post succeeds.
     */
    void onPostCommentClicked(FeedItem feedItem, String commentText,
                              CommentWithSocialProfile editingComment, int editingPosition);

    /**
     * The fragment calls this only after the user confirms the delete dialog;
     * onConfirmedDeleteUserPost below is reached the same way.
     */
    void onConfirmedDeleteComment(NewsItem newsItem, CommentWithSocialProfile comment, int position);

    void onConfirmedDeleteUserPost(FeedItem feedItem, String postId, Profile postUser);
}
