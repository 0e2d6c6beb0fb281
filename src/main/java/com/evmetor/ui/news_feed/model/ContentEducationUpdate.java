/*
 * Feed payload for an education update, carrying an institution string and a degree string under
 * the fixed TYPE. The nested Builder collects both values and build calls the private constructor.
 * CREATOR reads the two strings back in the order writeToParcel wrote them, institution then
 * degree.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable Parcelable object of ContentEducationUpdate
 */
public class ContentEducationUpdate extends Content {

    /**
     * Fixed as the type of every instance by the private constructor; the Builder offers no way to
     * set a different type.
     */
    public static final String TYPE = "education-update";

    public final String institution;
    public final String degree;


    private ContentEducationUpdate(final String institution, final String degree) {
        super(TYPE);
        this.institution = institution;
        this.degree = degree;
    }

    public static final Parcelable.Creator<ContentEducationUpdate> CREATOR
            = new Parcelable.Creator<ContentEducationUpdate>() {
        @Override
        public ContentEducationUpdate createFromParcel(Parcel parcel) {
            return new Builder()
                    .setInstitution(parcel.readString())
                    .setDegree(parcel.readString())
                    .build();
        }

        @Override
        public ContentEducationUpdate[] newArray(int size) {
            return new ContentEducationUpdate[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Parcel.writeString accepts null and readString returns null for it, so unset values
        // survive the round trip. Swapping these two lines without changing CREATOR would swap
        // institution and degree on read.
        parcel.writeString(institution);
        parcel.writeString(degree);
    }

    public static class Builder {
        private String institution;
        private String degree;

        public Builder setInstitution(String institution) {
            this.institution = institution;
            return this;
        }

        public Builder setDegree(String degree) {
            this.degree = degree;
            return this;
        }

        public ContentEducationUpdate build() {
            return new ContentEducationUpdate(institution, degree);
        }
    }
}
