/*
 * Holds one comment on a news item as public final fields and moves it across Android Parcels.
 * Objects are built through the nested Builder, whose build passes every collected value to the
 * private constructor, and CREATOR also rebuilds objects by reading the Parcel into a Builder.
 * writeToParcel and createFromParcel must handle fields in the same sequence, starting with
 * lastModified, because a Parcel stores no field names and any mismatch shifts every later value.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An immutable Parcelable object of Comment
 */
public class Comment implements Parcelable {

    public final String text;
    public final Date created;
    public final Date lastModified;
    public final String newsItemId;
    public final String profileId;
    /**
     * Boxed Boolean, so an absent value stays null; it travels through the optional-Boolean
     * helpers rather than a primitive write.
     */
    public final Boolean newsItemOwner;

    public final String id;
    public final NullableList<Profile> taggedUsers;


    /**
     * The argument order differs from the field order and follows the Parcel order. Because values
     * are passed by position, swapping two String arguments such as newsItemId and profileId would
     * still compile but would mix up the data.
     */
    private Comment(final Date lastModified, final String text, final Date created,
                    final String newsItemId, final String profileId, final Boolean newsItemOwner,
                    final String id, final List<Profile> taggedUsers) {

        this.lastModified = lastModified;
        this.text = text;
        this.created = created;
        this.newsItemId = newsItemId;
        this.profileId = profileId;
        this.newsItemOwner = newsItemOwner;
        this.id = id;
        this.taggedUsers = new NullableList<>(taggedUsers);
    }

    public static final Parcelable.Creator<Comment> CREATOR
            = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel parcel) {
            // Reads values in exactly the sequence writeToParcel wrote them: lastModified, text,
            // created, newsItemId, profileId, newsItemOwner, id. The setter order here therefore
            // follows the Parcel, not the field list.
            Builder builder = new Builder()
                    .setLastModified(ParcelableUtils.readOptionalDateFromParcel(parcel))
                    .setText(ParcelableUtils.readOptionalStringFromParcel(parcel))
                    .setCreated(ParcelableUtils.readOptionalDateFromParcel(parcel))
                    .setNewsItemId(ParcelableUtils.readOptionalStringFromParcel(parcel))
                    .setProfileId(ParcelableUtils.readOptionalStringFromParcel(parcel))
                    .setNewsItemOwner(ParcelableUtils.readOptionalBooleanFromParcel(parcel))
                    .setId(ParcelableUtils.readOptionalStringFromParcel(parcel));
            // The tagged users come last, read as a raw list whose elements are restored with the
            // Profile class loader.
            builder.setTaggedUsers(parcel.readArrayList(Profile.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Every nullable value goes through an optional helper from ParcelableUtils, and the
        // matching read helper in CREATOR must sit at the same position.
        ParcelableUtils.writeOptionalDateToParcel(parcel, lastModified);
        ParcelableUtils.writeOptionalStringToParcel(parcel, text);
        ParcelableUtils.writeOptionalDateToParcel(parcel, created);
        ParcelableUtils.writeOptionalStringToParcel(parcel, newsItemId);
        ParcelableUtils.writeOptionalStringToParcel(parcel, profileId);
        ParcelableUtils.writeOptionalBooleanToParcel(parcel, newsItemOwner);
        ParcelableUtils.writeOptionalStringToParcel(parcel, id);
        // taggedUsers is copied into a plain ArrayList before writeList, so the reader gets back
        // an ArrayList whatever the wrapper type.
        parcel.writeList(new ArrayList<>(taggedUsers));
    }

    /**
     * Mutable collector for Comment values. Each setter returns this for chaining, and any value
     * never set reaches the constructor as null.
     */
    public static class Builder {

        private String text;
        private Date created;
        private Date lastModified;
        private String newsItemId;
        private String profileId;
        private Boolean newsItemOwner;
        private String id;
        private List<Profile> taggedUsers;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setCreated(Date created) {
            this.created = created;
            return this;
        }

        public Builder setLastModified(Date lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setNewsItemId(String newsItemId) {
            this.newsItemId = newsItemId;
            return this;
        }

        public Builder setProfileId(String profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder setNewsItemOwner(Boolean newsItemOwner) {
            this.newsItemOwner = newsItemOwner;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTaggedUsers(List<Profile> taggedUsers) {
            this.taggedUsers = taggedUsers;
            return this;
        }

        public Comment build() {
            return new Comment(lastModified, text, created, newsItemId, profileId, newsItemOwner, id, taggedUsers);
        }
    }
}
