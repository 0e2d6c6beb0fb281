/*
 * Feed payload for new publications: an int totalCount and a list of RecommendedDocument entries.
 * Instances come from the nested Builder, reachable directly or through getBuilder, whose build
 * calls the private constructor. The Parcel holds the count first and the list second, and CREATOR
 * reads them in that order.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;

import java.util.List;

/**
 * An immutable Parcelable object of ContentNewPub
 */
public class ContentNewPub extends Content {

    public static final String TYPE = "new-pub";

    /**
     * Set separately from documents and never compared with its size, so a count of 20 with 4
     * documents passes through unchanged.
     */
    public final int totalCount;
    public final NullableList<RecommendedDocument> documents;


    private ContentNewPub(final int totalCount, final List<RecommendedDocument> documents) {
        super(TYPE);
        this.totalCount = totalCount;
        this.documents = new NullableList<>(documents);
    }

    public static final Parcelable.Creator<ContentNewPub> CREATOR
            = new Parcelable.Creator<ContentNewPub>() {
        @Override
        public ContentNewPub createFromParcel(Parcel parcel) {
            return new Builder()
                    .setTotalCount(parcel.readInt())
                    .setDocuments(parcel.readArrayList(RecommendedDocument.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentNewPub[] newArray(int size) {
            return new ContentNewPub[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(totalCount);
        // documents is handed to writeList without copying; the matching read is readArrayList in
        // CREATOR.
        parcel.writeList(documents);
    }

    public static Builder getBuilder() {
        return new ContentNewPub.Builder();
    }

    public static class Builder {
        /**
         * Defaults to 0 when setTotalCount is never called.
         */
        private int totalCount;
        private List<RecommendedDocument> documents;

        public Builder setTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder setDocuments(List<RecommendedDocument> documents) {
            this.documents = documents;
            return this;
        }

        public ContentNewPub build() {
            return new ContentNewPub(totalCount, documents);
        }
    }
}
