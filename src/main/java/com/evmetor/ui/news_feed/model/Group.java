/*
 * Feed group with an id, link, access level and name, built through Builder and movable through a
 * Parcel. The access level crosses the Parcel as its string form: writeToParcel stores toValue(),
 * and CREATOR turns it back into the enum with AccessLevel.fromValue. Both sides use the order id,
 * link, access level, name.
 */
package com.evmetor.ui.news_feed.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Group.AccessLevel;

public class Group implements Parcelable {

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            // Reads the link with Uri's class loader and converts the access-level string back
            // into the enum before building.
            return new Builder()
                    .setId(source.readString())
                    .setLink((Uri) source.readParcelable(Uri.class.getClassLoader()))
                    .setAccessLevel(AccessLevel.fromValue(source.readString()))
                    .setName(source.readString())
                    .build();
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Public and not final, unlike most models here, so these fields can be changed after
     * construction.
     */
    public String id;
    public Uri link;
    public AccessLevel accessLevel;
    public String name;

    public Group(String id, Uri link, AccessLevel accessLevel, String name) {
        this.id = id;
        this.link = link;
        this.accessLevel = accessLevel;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // The link is written with writeParcelable and flags 0, matching the readParcelable call
        // in CREATOR.
        dest.writeParcelable(link, 0);
        dest.writeString(accessLevel.toValue());
        dest.writeString(name);
    }

    /**
     * Every field defaults to null until it is set.
     */
    public static class Builder {
        private String id;
        private Uri link;
        private AccessLevel accessLevel;
        private String name;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAccessLevel(AccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Group build() {
            return new Group(id, link, accessLevel, name);
        }
    }
}
