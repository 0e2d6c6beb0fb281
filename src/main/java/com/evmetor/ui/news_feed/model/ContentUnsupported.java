/*
 * Content for a type string that has no dedicated class: it keeps only the type given to its
 * constructor and refuses parcelling. Every Parcelable method, including both methods of CREATOR,
 * throws IllegalStateException.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentUnsupported extends Content {
    public static final Parcelable.Creator<ContentUnsupported> CREATOR = new Parcelable.Creator<ContentUnsupported>() {
        @Override
        public ContentUnsupported createFromParcel(Parcel source) {
            throw new IllegalStateException("Not parcelable");
        }

        @Override
        public ContentUnsupported[] newArray(int size) {
            throw new IllegalStateException("Not parcelable");
        }
    };

    /**
     * Unlike the other content classes, takes the type from the caller rather than from a TYPE
     * constant.
     */
    public ContentUnsupported(String type) {
        super(type);
    }

    @Override
    public int describeContents() {
        throw new IllegalStateException("Not parcelable");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new IllegalStateException("Not parcelable");
    }
}
