/*
 * Feed content of type "posted-pub" holding a total count and a list of recommended documents,
 * with the same shape as the catalogue variant but a different type string. It is parcelled as an
 * int followed by a list, and CREATOR reads it back in that order through the Builder.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;

import java.util.List;

public class ContentPostedPub extends Content {
    public static final Parcelable.Creator<ContentPostedPub> CREATOR = new Parcelable.Creator<ContentPostedPub>() {
        @Override
        public ContentPostedPub createFromParcel(Parcel source) {
            // Reads the count before the list, mirroring writeToParcel; swapping either side would
            // misread the Parcel.
            return new ContentPostedPub.Builder()
                    .setTotalCount(source.readInt())
                    .setDocuments(source.readArrayList(RecommendedDocument.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentPostedPub[] newArray(int size) {
            return new ContentPostedPub[size];
        }
    };

    public static final String TYPE = "posted-pub";

    public final int totalCount;
    public final NullableList<RecommendedDocument> documents;

    /**
     * Reachable only through the Builder or CREATOR; the list is wrapped in a NullableList before
     * it is stored.
     */
    private ContentPostedPub(int totalCount, List<RecommendedDocument> documents) {
        super(TYPE);
        this.totalCount = totalCount;
        this.documents = new NullableList<>(documents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalCount);
        dest.writeList(documents);
    }

    /**
     * An unset count builds as 0, and an unset document list is passed on as null.
     */
    public static class Builder {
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

        public ContentPostedPub build() {
            return new ContentPostedPub(totalCount, documents);
        }
    }
}
