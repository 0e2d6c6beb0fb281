/*
 * Holds a comment together with the full Profile of its author, next to the plain profileId, and
 * moves it across Android Parcels. Objects are built through the nested Builder, whose build
 * passes every value to the private constructor, and CREATOR rebuilds objects by reading the
 * Parcel into a Builder. Both sides must agree on the sequence: profile first, then lastModified,
 * text, created, newsItemId, profileId, newsItemOwner, id, and finally the tagged users list.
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
 * An immutable Parcelable object of CommentWithSocialProfile
 */
public class CommentWithSocialProfile implements Parcelable {

    public final String text;
    public final Date created;
    public final Date lastModified;
    public final String newsItemId;
    /**
     * Stored alongside profileId; nothing in this class checks that the two agree.
     */
    public final Profile profile;
    public final String profileId;
    public final Boolean newsItemOwner;

    public final String id;
    public final NullableList<Profile> taggedUsers;


    /**
     * profile is the first argument and the first Parcel entry, and the rest follow the same order
     * as in Comment. Values are passed by position, so swapping the String arguments would compile
     * silently and mix up the data.
     */
    private CommentWithSocialProfile(final Profile profile, final Date lastModified, final String text,
                                     final Date created, final String newsItemId, final String profileId,
                                     final Boolean newsItemOwner, final String id,
                                     final List<Profile> taggedUsers) {
        this.profile = profile;
        this.lastModified = lastModified;
        this.text = text;
        this.created = created;
        this.newsItemId = newsItemId;
        this.profileId = profileId;
        this.newsItemOwner = newsItemOwner;
        this.id = id;
        this.taggedUsers = new NullableList<>(taggedUsers);
    }

    public static final Parcelable.Creator<CommentWithSocialProfile> CREATOR
            = new Parcelable.Creator<CommentWithSocialProfile>() {
        @Override
        public CommentWithSocialProfile createFromParcel(Parcel parcel) {
            // The read sequence mirrors writeToParcel exactly. Inserting or moving a field on one
            // side only would shift every later value onto the wrong setter.
            Builder builder = new Builder()
                    .setProfile((Profile) ParcelableUtils.readOptionalParcelableFromParcel(parcel, Profile.class.getClassLoader()))
                    .setLastModified(ParcelableUtils.readOptionalDateFromParcel(parcel))
                    .setText(ParcelableUtils.readOptionalStringFromParcel(parcel))
                    .setCreated(ParcelableUtils.readOptionalDateFromParcel(parcel))
                    .setNewsItemId(ParcelableUtils.readOptionalStringFromParcel(parcel))
                    .setProfileId(ParcelableUtils.readOptionalStringFromParcel(parcel))
                            .setNewsItemOwner(ParcelableUtils.readOptionalBooleanFromParcel(parcel))
                            .setId(ParcelableUtils.readOptionalStringFromParcel(parcel));
            // The tagged users are read last as a raw list, with elements restored through the
            // Profile class loader.
            builder.setTaggedUsers(parcel.readArrayList(Profile.class.getClassLoader()));
            return builder.build();
        }

        @Override
        public CommentWithSocialProfile[] newArray(int size) {
            return new CommentWithSocialProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The nested Profile is written first with flags 0. Any reordering here needs the same
        // change in createFromParcel.
        ParcelableUtils.writeOptionalParcelableToParcel(parcel, profile, 0);
        ParcelableUtils.writeOptionalDateToParcel(parcel, lastModified);
        ParcelableUtils.writeOptionalStringToParcel(parcel, text);
        ParcelableUtils.writeOptionalDateToParcel(parcel, created);
        ParcelableUtils.writeOptionalStringToParcel(parcel, newsItemId);
        ParcelableUtils.writeOptionalStringToParcel(parcel, profileId);
        ParcelableUtils.writeOptionalBooleanToParcel(parcel, newsItemOwner);
        ParcelableUtils.writeOptionalStringToParcel(parcel, id);
        // taggedUsers is copied into a plain ArrayList before writeList, so the reader always gets
        // back an ArrayList.
        parcel.writeList(new ArrayList<>(taggedUsers));
    }

    /**
     * Mutable collector for CommentWithSocialProfile values. Setters return this for chaining, and
     * anything not set reaches the constructor as null.
     */
    public static class Builder {

        private Profile profile;
        private String text;
        private Date created;
        private Date lastModified;
        private String newsItemId;
        private String profileId;
        private Boolean newsItemOwner;
        private String id;
        private List<Profile> taggedUsers;

        public Builder setProfile(Profile profile) {
            this.profile = profile;
            return this;
        }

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

        /**
         * Each call creates a new object from the current values, and the Builder stays usable
         * afterwards.
         */
        public CommentWithSocialProfile build() {
            return new CommentWithSocialProfile(profile, lastModified, text, created, newsItemId, profileId, newsItemOwner, id, taggedUsers);
        }
    }
}
