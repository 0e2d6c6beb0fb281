/*
 * Feed payload for an employment update, carrying an institution string and a position string
 * under the fixed TYPE. Instances come from the nested Builder, whose build calls the private
 * constructor. CREATOR reads the two strings back in the order writeToParcel wrote them,
 * institution then position.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable Parcelable object of ContentEmploymentUpdate
 */
public class ContentEmploymentUpdate extends Content {

    /**
     * Fixed as the type of every instance by the private constructor; the Builder offers no way to
     * set a different type.
     */
    public static final String TYPE = "employment-update";

    public final String institution;
    public final String position;


    private ContentEmploymentUpdate(final String institution, final String position) {
        super(TYPE);
        this.institution = institution;
        this.position = position;
    }

    public static final Parcelable.Creator<ContentEmploymentUpdate> CREATOR
            = new Parcelable.Creator<ContentEmploymentUpdate>() {
        @Override
        public ContentEmploymentUpdate createFromParcel(Parcel parcel) {
            return new Builder()
                    .setInstitution(parcel.readString())
                    .setPosition(parcel.readString())
                    .build();
        }

        @Override
        public ContentEmploymentUpdate[] newArray(int size) {
            return new ContentEmploymentUpdate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parcel.writeString accepts null and readString returns null for it, so unset values
        // survive. Changing this order without changing CREATOR would swap institution and
        // position on read.
        parcel.writeString(institution);
        parcel.writeString(position);
    }

    public static class Builder {
        private String institution;
        private String position;

        public Builder setInstitution(String institution) {
            this.institution = institution;
            return this;
        }

        public Builder setPosition(String position) {
            this.position = position;
            return this;
        }

        public ContentEmploymentUpdate build() {
            return new ContentEmploymentUpdate(institution, position);
        }
    }
}
