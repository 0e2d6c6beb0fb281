/*
 * Feed content of type "rss-item" describing one feed entry by title, summary, link, publish date
 * and image URI. Instances are assembled through the Builder, both directly and from CREATOR.
 * writeToParcel and CREATOR share a fixed order: title, summary, date, link, image.
 */
package com.evmetor.ui.news_feed.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.ParcelableUtils;

import java.util.Date;

public class ContentRss extends Content {
    public static final Parcelable.Creator<ContentRss> CREATOR = new Parcelable.Creator<ContentRss>() {
        @Override
        public ContentRss createFromParcel(Parcel source) {
            // The date is read third, before the link, because writeToParcel writes it in that
            // slot, even though the fields are declared with link first. The date and both URIs go
            // through ParcelableUtils' optional read helpers, which pair with the optional write
            // helpers.
            return new ContentRss.Builder()
                    .setTitle(source.readString())
                    .setSummary(source.readString())
                    .setPublishDate(ParcelableUtils.readOptionalDateFromParcel(source))
                    .setLink(ParcelableUtils.readOptionalParcelableFromParcel(source, Uri.class.getClassLoader()))
                    .setImageUri(ParcelableUtils.readOptionalParcelableFromParcel(source, Uri.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentRss[] newArray(int size) {
            return new ContentRss[size];
        }
    };

    public static final String TYPE = "rss-item";

    public final String title;
    public final String summary;
    public final Uri link;
    public final Date publishDate;
    public final Uri imageUri;

    /**
     * Private, so callers must go through the Builder; all five values are stored exactly as
     * given.
     */
    private ContentRss(String title, String summary, Uri link, Date publishDate, Uri imageUri) {
        super(TYPE);
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.publishDate = publishDate;
        this.imageUri = imageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(summary);
        // Uses the optional helpers for the date and URIs, while title and summary are plain
        // writeString calls; the read side must use the matching helper for each slot.
        ParcelableUtils.writeOptionalDateToParcel(dest, publishDate);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, link, 0);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, imageUri, 0);
    }

    /**
     * Any setter left uncalled leaves its field null in the built ContentRss.
     */
    public static class Builder {
        private String title;
        private String summary;
        private Uri link;
        private Date publishDate;
        private Uri imageUri;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setPublishDate(Date publishDate) {
            this.publishDate = publishDate;
            return this;
        }

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public ContentRss build() {
            return new ContentRss(title, summary, link, publishDate, imageUri);
        }
    }
}
