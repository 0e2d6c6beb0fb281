/*
 * Parcelable holder for a single text field. It is built either through the nested Builder or,
 * when unparcelling, through the protected Parcel constructor, and the parcel carries only that
 * one string.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusPost implements Parcelable {

    public final String text;

    private StatusPost(String text) {
        this.text = text;
    }

    public static class Builder {
        private String text;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public StatusPost build() {
            return new StatusPost(text);
        }
    }

    // Parcelable implementation --------------------------------------------------------------

    public static final Creator<StatusPost> CREATOR = new Creator<StatusPost>() {
        @Override
        public StatusPost createFromParcel(Parcel in) {
            return new StatusPost(in);
        }

        @Override
        public StatusPost[] newArray(int size) {
            return new StatusPost[size];
        }
    };

    /**
     * Reads the single string written by writeToParcel. A null text survives the round trip
     * because writeString and readString accept null.
     */
    protected StatusPost(Parcel in) {
        this.text = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
