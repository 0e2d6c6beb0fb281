/*
 * Generic feed entry that pairs a source of type S with content of type C, plus an id, creation
 * date, sharable flag and optional share, like and comment data. The constructor is private, so
 * instances come from the Builder, including when CREATOR rebuilds one from a Parcel.
 * writeToParcel and createFromParcel must keep one field order: id, created, sharable, share,
 * like, comments, source, content.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.ParcelableUtils;

import java.util.Date;

public class NewsItem<S extends Source, C extends Content> implements Parcelable {
    /**
     * Declared on the raw NewsItem type because S and C cannot be recovered from a Parcel; the
     * explicit type arguments on the source and content reads fix them to Source and Content.
     */
    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel source) {
            // Uses a raw Builder, so the resulting item is unchecked and callers cast it to the
            // generic type they expect.
            return new Builder()
                    .setId(source.readString())
                    .setCreated(ParcelableUtils.readOptionalDateFromParcel(source))
                    .setSharable(ParcelableUtils.readOptionalBooleanFromParcel(source))
                    .setShare(ParcelableUtils.readOptionalParcelableFromParcel(source, Share.class.getClassLoader()))
                    .setLike(ParcelableUtils.readOptionalParcelableFromParcel(source, Like.class.getClassLoader()))
                    .setComments(ParcelableUtils.readOptionalParcelableFromParcel(source, Source.class.getClassLoader()))
                    .setSource(ParcelableUtils.<Source>readOptionalParcelableFromParcel(source, Source.class.getClassLoader()))
                    .setContent(ParcelableUtils.<Content>readOptionalParcelableFromParcel(source, Content.class.getClassLoader()))
                    .build();
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    public final String id;
    /**
     * A boxed Boolean, so it can be null when sharability is unknown.
     */
    public final Boolean isSharable;
    public final S source;
    public final C content;
    public final Date created;
    public final Share share;
    public final Like like;
    public final ExpandedComment comments;

    /**
     * Carries the same S and C bounds as NewsItem, so setSource and setContent accept only
     * matching types; every unset field builds as null.
     */
    public static class Builder<S extends Source, C extends Content> {
        private String id;
        private S source;
        private C content;
        private Boolean isSharable;
        private Date created;
        private Share share;
        private Like like;
        private ExpandedComment comments;

        public Builder<S, C> setId(String id) {
            this.id = id;
            return this;
        }

        public Builder<S, C> setSource(S source) {
            this.source = source;
            return this;
        }

        public Builder<S, C> setContent(C content) {
            this.content = content;
            return this;
        }

        public Builder<S, C> setSharable(Boolean sharable) {
            isSharable = sharable;
            return this;
        }

        public Builder<S, C> setCreated(Date created) {
            this.created = created;
            return this;
        }

        public Builder<S, C> setShare(Share share) {
            this.share = share;
            return this;
        }

        public Builder<S, C> setLike(Like like) {
            this.like = like;
            return this;
        }

        public Builder<S, C> setComments(ExpandedComment comments) {
            this.comments = comments;
            return this;
        }

        public NewsItem<S, C> build() {
            return new NewsItem<S, C>(id, source, content, isSharable, created, share, like, comments);
        }

    }

    /**
     * Stores every argument as is, without checks, so any of them may be null.
     */
    private NewsItem(String id, S source, C content, Boolean isSharable, Date created,
                     Share share, Like like, ExpandedComment comments) {
        this.id = id;
        this.isSharable = isSharable;
        this.source = source;
        this.content = content;
        this.created = created;
        this.share = share;
        this.like = like;
        this.comments = comments;
    }

    @Override
    public String toString() {
        // Includes only id, source and content; the date, sharable flag, share, like and comments
        // are left out of the text.
        return "NewsItem{"
                + "id='" + id + '\''
                + ", source=" + source
                + ", content=" + content
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id is written directly; every other field goes through an optional helper, and the
        // sequence here must match the reads in CREATOR one for one.
        dest.writeString(id);
        ParcelableUtils.writeOptionalDateToParcel(dest, created);
        ParcelableUtils.writeOptionalBooleanToParcel(dest, isSharable);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, share, 0);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, like, 0);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, comments, 0);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, source, 0);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, content, 0);
    }
}
