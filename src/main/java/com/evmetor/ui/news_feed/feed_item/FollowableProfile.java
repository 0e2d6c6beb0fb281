package com.evmetor.ui.news_feed.feed_item;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import com.evmetor.sdk.model.Profile;

/**
 * This class represents the Profile of the user, plus status that indicates if the logged user follows to this one or not
 */
public class FollowableProfile implements Parcelable {
    /**
     * Fixed for the life of the object. Only the follow state changes.
     */
    private final Profile profile;
    private FollowState followState;

    public static enum FollowState {
        UNKNOWN, //followState not resolved yet
        BEING_RESOLVED, //followState being resolved
        NOT_FOLLOWABLE, //the user can't be followed because is mine
        CHANGING, //State changing to FOLLOWING or vice versa
        FOLLOWING, //is followed by logged user
        NOT_FOLLOWING, //Not followed by logged user
    }

    public FollowableProfile(Profile profile) {
        // Starts UNKNOWN until the follow state is resolved.
        this(profile, FollowState.UNKNOWN);
    }

    private FollowableProfile(Profile profile, FollowState followState) {
        this.profile = profile;
        this.followState = followState;
    }

    private FollowableProfile(Parcel in) {
        // Reads the profile, then the state name, in the order writeToParcel writes them. A
        // renamed FollowState constant makes valueOf throw for a parcel written before the rename.
        this((Profile) in.readParcelable(Profile.class.getClassLoader()), FollowState.valueOf(in.readString()));
    }

    /**
     * @return the Profile that is associated to this one
     */
    @NonNull
    public Profile getProfile() {
        return profile;
    }

    @NonNull
    public FollowState getIsFollowedByMeStatus() {
        return followState;
    }

    /**
     * The state moves through BEING_RESOLVED and CHANGING while the profile stays the same, so
     * only this field is mutable.
     */
    public void setIsFollowedByMeStatus(@NonNull FollowState followState) {
        this.followState = followState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profile, flags);
        dest.writeString(followState.name());
    }

    public static final Creator<FollowableProfile> CREATOR = new Creator<FollowableProfile>() {
        @Override
        public FollowableProfile createFromParcel(Parcel in) {
            return new FollowableProfile(in);
        }

        @Override
        public FollowableProfile[] newArray(int size) {
            return new FollowableProfile[size];
        }
    };
}
