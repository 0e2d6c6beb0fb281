/*
 * Source that keeps whatever type string it is given but refuses to be parcelled. Every Parcelable
 * method throws IllegalStateException, including describeContents and both CREATOR methods.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;

public class SourceUnsupported extends Source {

    // NOT PARCELABLE --------------------------------------------------------------

    public static final Creator<SourceUnsupported> CREATOR = new Creator<SourceUnsupported>() {
        @Override
        public SourceUnsupported createFromParcel(Parcel in) {
            throw new IllegalStateException("Not parcelable");
        }

        @Override
        public SourceUnsupported[] newArray(int size) {
            throw new IllegalStateException("Not parcelable");
        }
    };

    /**
     * Unlike the other sources, the type comes from the caller instead of a fixed constant.
     */
    public SourceUnsupported(String type) {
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
