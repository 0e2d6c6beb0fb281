/*
 * Latest comments shown for a feed item together with the total comment count, movable through a
 * Parcel. writeToParcel writes the list and then the count, and CREATOR reads them back in that
 * same order.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.util.NullableList;

import java.util.ArrayList;
import java.util.List;

public class ExpandedComment implements Parcelable {
    public static final Creator<ExpandedComment> CREATOR = new Creator<ExpandedComment>() {
        @Override
        public ExpandedComment createFromParcel(Parcel source) {
            // The list is read into a fresh ArrayList using CommentWithSocialProfile's class
            // loader, and only then is the int read, because the count follows the list in the
            // Parcel.
            ArrayList<CommentWithSocialProfile> latest = new ArrayList<CommentWithSocialProfile>();
            source.readList(latest, CommentWithSocialProfile.class.getClassLoader());
            return new ExpandedComment(latest, source.readInt());
        }

        @Override
        public ExpandedComment[] newArray(int size) {
            return new ExpandedComment[size];
        }
    };

    public final NullableList<CommentWithSocialProfile> latest;
    public final int totalCount;

    /**
     * Nothing ties totalCount to the size of latest, so an item can show 3 comments while
     * reporting 12.
     */
    public ExpandedComment(List<CommentWithSocialProfile> latest, int totalCount) {
        this.latest = new NullableList<>(latest);
        this.totalCount = totalCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(latest);
        dest.writeInt(totalCount);
    }
}
