/*
 * Parcelable summary of an item's sharing: a total count, a sharedByMe flag, the originating
 * sharer's profile and a list of the most recent sharers' profiles. Instances come from the nested
 * Builder, which the CREATOR also uses when unparcelling. The parcel layout is an optional
 * Integer, an optional Boolean and an optional Profile, followed by a list of profiles.
 * createFromParcel must read them back in that same order.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.List;

public class Share implements Parcelable {

    /**
     * Unlike the two profile fields, totalCount and sharedByMe are not final and can be reassigned
     * after construction.
     */
    public Integer totalCount;
    public Boolean sharedByMe;
    public final Profile originatingSharerProfile;
    public final NullableList<Profile> mostRecentSharerProfiles;

    private Share(Integer totalCount, Boolean sharedByMe,
                  Profile originatingSharerProfile,
                  List<Profile> mostRecentSharerProfiles) {
        this.totalCount = totalCount;
        this.sharedByMe = sharedByMe;
        this.originatingSharerProfile = originatingSharerProfile;
        // The given list is wrapped rather than stored, so this field is never null itself.
        this.mostRecentSharerProfiles = new NullableList<Profile>(mostRecentSharerProfiles);
    }

    public static class Builder {
        private Integer totalCount;
        private Boolean sharedByMe;
        private Profile originatingSharerProfile;
        private List<Profile> mostRecentSharerProfiles;

        public Builder setTotalCount(Integer totalCount) {
            this.totalCount = totalCount;
            return this;
        }

        public Builder setSharedByMe(Boolean sharedByMe) {
            this.sharedByMe = sharedByMe;
            return this;
        }

        public Builder setOriginatingSharerProfile(Profile originatingSharerProfile) {
            this.originatingSharerProfile = originatingSharerProfile;
            return this;
        }

        public Builder setMostRecentSharerProfiles(List<Profile> mostRecentSharerProfiles) {
            this.mostRecentSharerProfiles = mostRecentSharerProfiles;
            return this;
        }

        public Share build() {
            return new Share(
                    totalCount,
                    sharedByMe,
                    originatingSharerProfile,
                    mostRecentSharerProfiles);
        }
    }


    // Parcelable implementation --------------------------------------------------------------

    public static final Creator<Share> CREATOR = new Creator<Share>() {
        @Override
        public Share createFromParcel(Parcel in) {
            // A local Builder is kept because the profile list needs its own statements before
            // build() is called.
            Builder builder = new Builder();

            builder.setTotalCount(ParcelableUtils.readOptionalIntegerFromParcel(in))
                    .setSharedByMe(ParcelableUtils.readOptionalBooleanFromParcel(in))
                    .setOriginatingSharerProfile((Profile) ParcelableUtils
                            .readOptionalParcelableFromParcel(in, Profile.class.getClassLoader()));

            // readList adds entries into the list it is given, so a fresh empty ArrayList is
            // supplied. The Profile class loader lets each entry be recreated.
            List<Profile> profiles = new ArrayList<Profile>();
            in.readList(profiles, Profile.class.getClassLoader());
            builder.setMostRecentSharerProfiles(profiles);

            return builder.build();
        }

        @Override
        public Share[] newArray(int size) {
            return new Share[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeOptionalIntegerToParcel(dest, totalCount);
        ParcelableUtils.writeOptionalBooleanToParcel(dest, sharedByMe);
        ParcelableUtils.writeOptionalParcelableToParcel(dest, originatingSharerProfile, 0);
        // Written last with writeList, which pairs with the readList call at the end of
        // createFromParcel.
        dest.writeList(mostRecentSharerProfiles);
    }
}
