/*
 * Source backed by one Profile and always typed "profile". Only the profile goes into the parcel,
 * and the constructor restores the type.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;

import com.evmetor.sdk.model.Profile;

public class SourceProfile extends Source {

    public static final String TYPE = "profile";

    public final Profile profile;

    public SourceProfile(Profile profile) {
        super(TYPE);
        this.profile = profile;
    }

    // Parcelable implementation --------------------------------------------------------------

    public static final Creator<Source> CREATOR = new Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel in) {
            // The CREATOR is declared as Creator<Source>, so unparcelling returns a Source whose
            // runtime class is SourceProfile.
            Profile profile = in.readParcelable(Profile.class.getClassLoader());
            return new SourceProfile(profile);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type string is not written. Writing only the profile keeps this layout in step with
        // createFromParcel.
        dest.writeParcelable(profile, 0);
    }
}
