/*
 * Feed payload for a new status, carrying a single Post under the fixed TYPE. The nested Builder
 * sets the Post and build calls the private constructor. Parcelling uses the ParcelableUtils
 * optional helpers on both sides, so a missing Post is written by the optional writer and read
 * back by the matching optional reader.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.ParcelableUtils;

/**
 * An immutable Parcelable object of ContentNewStatus
 */
public class ContentNewStatus extends Content {

    public static final String TYPE = "new-status";

    public final Post post;


    private ContentNewStatus(final Post post) {
        super(TYPE);
        this.post = post;
    }

    public static final Parcelable.Creator<ContentNewStatus> CREATOR
            = new Parcelable.Creator<ContentNewStatus>() {
        @Override
        public ContentNewStatus createFromParcel(Parcel parcel) {
            return new Builder()
                    .setPost((Post) ParcelableUtils.readOptionalParcelableFromParcel(parcel, Post.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentNewStatus[] newArray(int size) {
            return new ContentNewStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This is the only value in the Parcel, and it must use the optional writer that pairs
        // with the optional reader in CREATOR.
        ParcelableUtils.writeOptionalParcelableToParcel(parcel, post, 0);
    }

    public static class Builder {
        private Post post;

        public Builder setPost(Post post) {
            this.post = post;
            return this;
        }

        public ContentNewStatus build() {
            return new ContentNewStatus(post);
        }
    }
}
