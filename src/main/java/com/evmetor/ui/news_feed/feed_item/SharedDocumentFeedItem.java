/*
 * Feed entry of type SHARED_DOCUMENT in which a profile shares documents, each turned into an
 * Attachable, along with the method to use when adding them to the library. The documents come in
 * as a separate argument, not from the news item content, and no post is reported. The method is
 * written to the Parcel by name after the base fields and read back in that order.
 */
package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.Content;
import com.evmetor.ui.news_feed.model.NewsItem;
import com.evmetor.ui.news_feed.model.Post;
import com.evmetor.ui.news_feed.model.RecommendedDocument;
import com.evmetor.ui.news_feed.model.SourceProfile;

import java.util.List;

public class SharedDocumentFeedItem extends FeedItemWithAttachablesAndPost<SourceProfile, Content> {

    public enum DocumentAddToLibraryMethod {
        CLONING,
        CREATING_COPY
    }

    public final DocumentAddToLibraryMethod documentAddToLibraryMethod;

    /**
     * documents must be non-null. addToLibraryMethod must be non-null too, because writeToParcel
     * calls name() on it.
     */
    public SharedDocumentFeedItem(NewsItem<SourceProfile, Content> newsItem, List<RecommendedDocument> documents, DocumentAddToLibraryMethod addToLibraryMethod) {
        super(newsItem);
        documentAddToLibraryMethod = addToLibraryMethod;
        for (RecommendedDocument r : documents) {
            attachables.add(new Attachable(r));
        }
    }

    private SharedDocumentFeedItem(Parcel in) {
        super(in);
        // valueOf throws IllegalArgumentException unless the string is exactly CLONING or
        // CREATING_COPY, so it depends on the name written by writeToParcel.
        documentAddToLibraryMethod = DocumentAddToLibraryMethod.valueOf(in.readString());
    }

    @Override
    public FeedItemType getType() {
        return FeedItemType.SHARED_DOCUMENT;
    }

    @Override
    public Profile getProfile() {
        return newsItem.source.profile;
    }

    @Override
    public Post getPost() {
        return null;
    }

    public static final Parcelable.Creator<SharedDocumentFeedItem> CREATOR = new Parcelable.Creator<SharedDocumentFeedItem>() {
        public SharedDocumentFeedItem createFromParcel(Parcel in) {
            return new SharedDocumentFeedItem(in);
        }

        public SharedDocumentFeedItem[] newArray(int size) {
            return new SharedDocumentFeedItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(documentAddToLibraryMethod.name());
    }


}
