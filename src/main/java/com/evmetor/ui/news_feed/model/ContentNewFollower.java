/*
 * Feed payload announcing new followers: an int totalCount plus a list of Profile entries. The
 * nested Builder collects both and build calls the private constructor, which wraps the list.
 * writeToParcel writes the count and then the list, and CREATOR reads them back in that order.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.NullableList;

import java.util.List;

/**
 * An immutable Parcelable object of ContentNewFollower
 */
public class ContentNewFollower extends Content {

    public static final String TYPE = "new-follower";

    /**
     * Set separately from followings and never checked against its size, so a count of 40 with 5
     * profiles is accepted as is.
     */
    public final int totalCount;
    /**
     * Wraps the list given to setFollowings; it is written directly with writeList.
     */
    public final NullableList<Profile> followings;


    private ContentNewFollower(final int totalCount, final List<Profile> followings) {
        super(TYPE);
        this.totalCount = totalCount;
        this.followings = new NullableList<>(followings);
    }

    public static final Parcelable.Creator<ContentNewFollower> CREATOR
            = new Parcelable.Creator<ContentNewFollower>() {
        @Override
        public ContentNewFollower createFromParcel(Parcel parcel) {
            return new Builder()
                    .setTotalCount(parcel.readInt())
                    .setFollowings(parcel.readArrayList(Profile.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentNewFollower[] newArray(int size) {
            return new ContentNewFollower[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(totalCount);
        parcel.writeList(followings);
    }

    public static class Builder {
        /**
         * Defaults to 0 if setTotalCount is never called.
         */
        private int totalCount;
        private List<Profile> followings;

        public Builder setTotalCount(int totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder setFollowings(List<Profile> followings) {
            this.followings = followings;
            return this;
        }

        public ContentNewFollower build() {
            return new ContentNewFollower(totalCount, followings);
        }
    }
}
