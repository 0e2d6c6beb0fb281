package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.ParcelableUtils;
import com.evmetor.ui.news_feed.model.Content;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Source;

/**
 * Holds one news-feed entry: the wrapped NewsItem plus local share and like statuses and whether
 * comments are expanded. Counts and capabilities are read from the NewsItem's share, like and
 * comments parts, falling back to false, zero or null when those parts are absent. Subclasses
 * supply getType and append their own data after this class's fields in writeToParcel, reading it
 * back in the same order after calling the Parcel constructor.
 */
public abstract class FeedItem<S extends Source, C extends Content> implements Parcelable {

    private OperationStatus sharedByMeStatus;
    private OperationStatus likedByMeStatus;
    private boolean expandedComments;
    public final NewsItem<S, C> newsItem;

    protected FeedItem(NewsItem<S, C> newsItem) {
        // Statuses come from the server data: no newsItem or no share gives UNKNOWN,
        // share.sharedByMe true gives DONE and false gives NOT_DONE; likes follow the same rule,
        // and comments start collapsed.
        this(newsItem, (newsItem == null || newsItem.share == null) ? OperationStatus.UNKNOWN : newsItem.share.sharedByMe ? OperationStatus.DONE : OperationStatus.NOT_DONE,
                (newsItem == null || newsItem.like == null) ? OperationStatus.UNKNOWN : newsItem.like.likedByMe ? OperationStatus.DONE : OperationStatus.NOT_DONE,
                false);
    }

    private FeedItem(NewsItem<S, C> newsItem, OperationStatus sharedByMeStatus, OperationStatus likedByMeStatus, boolean expantedComments) {
        this.newsItem = newsItem;
        this.sharedByMeStatus = sharedByMeStatus;
        this.likedByMeStatus = likedByMeStatus;
        this.expandedComments = expantedComments;
    }

    protected FeedItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes: optional news item, share status name,
        // like status name, then an int where only 1 means expanded comments.
        this((NewsItem<S,C>) ParcelableUtils.readOptionalParcelableFromParcel(in, NewsItem.class.getClassLoader()),
                OperationStatus.valueOf(in.readString()), OperationStatus.valueOf(in.readString()),
                in.readInt() == 1);
    }

    public boolean isExpandedComments() {
        return expandedComments;
    }

    public void setExpandedComments(boolean expandedComments) {
        this.expandedComments = expandedComments;
    }

    public abstract FeedItemType getType();

    public String getId(){
        return newsItem.id;
    }
    public boolean isShareable() {
        // Shareable only when the news item has a share part and its isSharable flag is set.
        return newsItem != null && newsItem.share != null && newsItem.isSharable;
    }

    public int getSharesCount() {
        return newsItem != null && newsItem.share != null ? newsItem.share.totalCount : 0;
    }

    public int getCommentCount(){
        return newsItem != null && newsItem.comments != null ? newsItem.comments.totalCount : 0;
    }

    public void setSharesCount(int count) {
        // Writes into the NewsItem's share directly, so the share part must exist; the new count
        // is seen by anything holding that same NewsItem.
        newsItem.share.totalCount = count;
    }

    @NonNull
    public OperationStatus getSharedByMeStatus() {
        return sharedByMeStatus;
    }

    public void setSharedByMeStatus(OperationStatus sharedByMeStatus) {
        this.sharedByMeStatus = sharedByMeStatus;
    }

    public boolean isLikable() {
        return newsItem != null && newsItem.like != null;
    }

    public boolean isCommentable(){
        return newsItem != null && newsItem.comments != null;
    }

    public int getLikesCount() {
        return newsItem != null && newsItem.like != null ? newsItem.like.totalCount : 0;
    }

    public Profile getOriginalSharer(){
        return newsItem != null && newsItem.share != null ? newsItem.share.originatingSharerProfile : null;
    }

    public void setLikesCount(int count) {
        // Same as setSharesCount but for the like part, which must exist.
        newsItem.like.totalCount = count;
    }

    @NonNull
    public OperationStatus isLikedByMeStatus() {
        return likedByMeStatus;
    }

    public void setLikedByMeStatus(OperationStatus likedByMeStatus) {
        this.likedByMeStatus = likedByMeStatus;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeOptionalParcelableToParcel(dest, newsItem, flags);
        // Statuses are stored by name and read back with valueOf, so they must not be null here
        // and constant names must match on both sides.
        dest.writeString(sharedByMeStatus.name());
        dest.writeString(likedByMeStatus.name());
        dest.writeInt(expandedComments ? 1 : 0);
    }

    public static enum FeedItemType {
        UNSUPPORTED, //This is added for using it when the item is not supported.

        DOCUMENT_RECOMMENDATION, //DocumentRecommendationFeedItem
        NEW_PUB, //NewPubFeedItem
        SHARED_DOCUMENT, //SharedDocumentFeedItem
        GROUP_DOC_ADDED, //GroupDocAddedFeedItem
        RSS, //RssFeedItem
        EMPLOYMENT_UPDATE, //EmploymentUpdateFeedItem
        EDUCATION_UPDATE, //EducationUpdateFeedItem
        NEW_FOLLOWER, //NewFollowerFeedItem
        NOT_ENOUGH_FOLLOWS, //This is for showing item on how to find followers.

        NEW_STATUS, //NewStatusFeedItem
        STATUS_POST,
        GROUP_STATUS_POSTED; //GroupStatusPostedFeedItem
    }

    /**
     * UNKNOWN is chosen when the news item lacks the matching share or like part; NOT_DONE and
     * DONE come from the server flags, and CHANGING is only ever set by callers through the
     * setters.
     */
    public static enum OperationStatus {
        UNKNOWN,
        NOT_DONE,
        CHANGING,
        DONE,
    }
}
