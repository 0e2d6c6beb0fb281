/*
 * Feed content of type "posted-catalogue-pub" that carries a total count and a list of recommended
 * documents, and can be passed between Android components as a Parcel. writeToParcel writes the
 * count and then the list, and CREATOR reads them back in that same order through the Builder, so
 * any new field has to be added to both at the same position.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;

import java.util.List;

public class ContentPostedCataloguePub extends Content {
    /**
     * Rebuilds an instance by reading the int count first and then the document list, whose
     * elements are resolved with RecommendedDocument's class loader, matching the order
     * writeToParcel uses.
     */
    public static final Parcelable.Creator<ContentPostedCataloguePub> CREATOR = new Parcelable.Creator<ContentPostedCataloguePub>() {
        @Override
        public ContentPostedCataloguePub createFromParcel(Parcel source) {
            return new ContentPostedCataloguePub.Builder()
                    .setTotalCount(source.readInt())
                    .setDocuments(source.readArrayList(RecommendedDocument.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentPostedCataloguePub[] newArray(int size) {
            return new ContentPostedCataloguePub[size];
        }
    };

    public static final String TYPE = "posted-catalogue-pub";

    public final int totalCount;
    public final NullableList<RecommendedDocument> documents;

    /**
     * Private, so instances come only from the Builder or CREATOR; the given list is wrapped in a
     * NullableList rather than stored as is.
     */
    private ContentPostedCataloguePub(int totalCount, List<RecommendedDocument> documents) {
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
     * Fields that are never set stay 0 or null and are passed to the constructor unchanged.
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

        public ContentPostedCataloguePub build() {
            return new ContentPostedCataloguePub(totalCount, documents);
        }
    }
}
