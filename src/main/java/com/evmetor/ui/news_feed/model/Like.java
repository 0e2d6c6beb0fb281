/*
 * Like summary for a feed item: an optional total count and an optional likedByMe flag. Both go
 * through ParcelableUtils' optional helpers, with the count before the flag on both the write and
 * read side.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.ParcelableUtils;

public class Like implements Parcelable {
    public static final Creator<Like> CREATOR = new Creator<Like>() {
        @Override
        public Like createFromParcel(Parcel source) {
            // The count must be read before the flag because writeToParcel writes it first.
            Integer totalCount = ParcelableUtils.readOptionalIntegerFromParcel(source);
            Boolean likedByMe = ParcelableUtils.readOptionalBooleanFromParcel(source);

            return new Like(totalCount, likedByMe);
        }

        @Override
        public Like[] newArray(int size) {
            return new Like[size];
        }
    };

    /**
     * Boxed, so either value can be null; both fields are public and can be changed after
     * construction.
     */
    public Integer totalCount;
    public Boolean likedByMe;

    public Like(Integer totalCount, Boolean likedByMe) {
        this.totalCount = totalCount;
        this.likedByMe = likedByMe;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeOptionalIntegerToParcel(dest, totalCount);
        ParcelableUtils.writeOptionalBooleanToParcel(dest, likedByMe);
    }
}
