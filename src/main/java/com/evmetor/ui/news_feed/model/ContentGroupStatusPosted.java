/*
 * Feed payload for a status posted in a group, pairing a Group with the Post. The nested Builder,
 * reachable directly or through getBuilder, gathers both and build calls the private constructor.
 * Parcelling writes the Group and then the Post with writeParcelable, and CREATOR must read them
 * in that same order with each class's own loader.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable Parcelable object of ContentGroupStatusPosted
 */
public class ContentGroupStatusPosted extends Content {

    public static final String TYPE = "group-status-posted";

    public final Group group;
    public final Post post;


    private ContentGroupStatusPosted(final Group group, final Post post) {
        super(TYPE);
        this.group = group;
        this.post = post;
    }

    public static final Parcelable.Creator<ContentGroupStatusPosted> CREATOR
            = new Parcelable.Creator<ContentGroupStatusPosted>() {
        @Override
        public ContentGroupStatusPosted createFromParcel(Parcel parcel) {
            return new Builder()
                    .setGroup((Group) parcel.readParcelable(Group.class.getClassLoader()))
                    .setPost((Post) parcel.readParcelable(Post.class.getClassLoader()))
                    .build();
        }

        @Override
        public ContentGroupStatusPosted[] newArray(int size) {
            return new ContentGroupStatusPosted[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Both objects are written with flags 0 and with the class name that readParcelable needs
        // to rebuild them.
        parcel.writeParcelable(group, 0);
        parcel.writeParcelable(post, 0);
    }

    /**
     * Static entry point that returns a fresh Builder, equivalent to calling new Builder()
     * directly.
     */
    public static Builder getBuilder() {
        return new ContentGroupStatusPosted.Builder();
    }

    public static class Builder {
        private Group group;
        private Post post;

        public Builder setGroup(Group group) {
            this.group = group;
            return this;
        }

        public Builder setPost(Post post) {
            this.post = post;
            return this;
        }

        public ContentGroupStatusPosted build() {
            return new ContentGroupStatusPosted(group, post);
        }
    }
}
