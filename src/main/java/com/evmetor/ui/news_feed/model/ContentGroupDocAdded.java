/*
 * Feed payload reporting documents added to a group. It carries a Group, a list of
 * RecommendedDocument entries and an int totalCount that is kept separately from the list.
 * Instances come from the nested Builder, reached directly or through getBuilder. CREATOR reads
 * totalCount, the Group and the list in the same order writeToParcel writes them.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;

import java.util.List;

/**
 * An immutable Parcelable object of ContentGroupDocAdded
 */
public class ContentGroupDocAdded extends Content {

    public static final String TYPE = "group-doc-added";

    /**
     * Set independently by the caller and never compared with the size of documents, so a
     * totalCount of 12 with 3 documents is accepted as is.
     */
    public final int totalCount;
    public final Group group;
    public final NullableList<RecommendedDocument> documents;


    private ContentGroupDocAdded(final int totalCount, final Group group, final List<RecommendedDocument> documents) {
        super(TYPE);
        this.totalCount = totalCount;
        this.group = group;
        this.documents = new NullableList<>(documents);
    }

    public static final Parcelable.Creator<ContentGroupDocAdded> CREATOR
            = new Parcelable.Creator<ContentGroupDocAdded>() {
        @Override
        public ContentGroupDocAdded createFromParcel(Parcel parcel) {
            return new Builder()
                    .setTotalCount(parcel.readInt())
                    .setGroup((Group) parcel.readParcelable(Group.class.getClassLoader()))
                    .setDocuments(parcel.readArrayList(RecommendedDocument.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentGroupDocAdded[] newArray(int size) {
            return new ContentGroupDocAdded[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(totalCount);
        parcel.writeParcelable(group, 0);
        // documents is passed to writeList without copying and comes back from readArrayList
        // through the RecommendedDocument class loader.
        parcel.writeList(documents);
    }

    public static Builder getBuilder() {
        return new ContentGroupDocAdded.Builder();
    }

    public static class Builder {
        /**
         * Defaults to 0 when setTotalCount is never called, while unset object values stay null.
         */
        private int totalCount;
        private Group group;
        private List<RecommendedDocument> documents;

        public Builder setTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder setGroup(Group group) {
            this.group = group;
            return this;
        }

        public Builder setDocuments(List<RecommendedDocument> documents) {
            this.documents = documents;
            return this;
        }

        public ContentGroupDocAdded build() {
            return new ContentGroupDocAdded(totalCount, group, documents);
        }
    }
}
