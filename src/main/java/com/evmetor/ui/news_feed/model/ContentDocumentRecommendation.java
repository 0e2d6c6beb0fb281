package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.List;

/**
 * An immutable Parcelable object of ContentDocumentRecommendation
 */
public class ContentDocumentRecommendation extends Content {

    public static final String TYPE = "document-recommendation";

    public final String subType;
    public final Document userDocument;
    public final NullableList<RecommendedDocument> recommendations;


    private ContentDocumentRecommendation(final String subType, final Document userDocument, final List<RecommendedDocument> recommendations) {
        super(TYPE);
        this.subType = subType;
        this.userDocument = userDocument;
        this.recommendations = new NullableList<>(recommendations);
    }

    /**
     * Declared for Content rather than this class, so createFromParcel hands back a Content that
     * callers must cast to reach subType or recommendations.
     */
    public static final Parcelable.Creator<Content> CREATOR
            = new Parcelable.Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel parcel) {
            return new Builder()
                    .setSubType(parcel.readString())
                    .setUserDocument(DocumentX.toDocument((DocumentX) ParcelableUtils.readOptionalParcelableFromParcel(parcel, DocumentX.class.getClassLoader())))
                    .setRecommendations(parcel.readArrayList(RecommendedDocument.class.getClassLoader()))
                    .build();
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(subType);
        ParcelableUtils.writeOptionalParcelableToParcel(parcel, DocumentX.fromDocument(userDocument), 0);
        // recommendations is passed to writeList without copying, and it is read back by
        // readArrayList using the RecommendedDocument class loader.
        parcel.writeList(recommendations);
    }

    public static class Builder {
        private String subType;
        private Document userDocument;
        private List<RecommendedDocument> recommendations;

        public Builder setSubType(String subType) {
            this.subType = subType;
            return this;
        }

        public Builder setUserDocument(Document userDocument) {
            this.userDocument = userDocument;
            return this;
        }

        public Builder setRecommendations(List<RecommendedDocument> recommendations) {
            this.recommendations = recommendations;
            return this;
        }

        public ContentDocumentRecommendation build() {
            return new ContentDocumentRecommendation(subType, userDocument, recommendations);
        }
    }
}
