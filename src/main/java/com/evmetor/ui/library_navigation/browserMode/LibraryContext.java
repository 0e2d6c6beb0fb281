/*
 * Holds an immutable set of optional filters for a library view (group, folder, tag and five
 * tri-state flags) and carries it across Parcel boundaries. Any field may be null, meaning that
 * filter is unset. writeToParcel and the Parcel constructor encode this with a flag int before
 * each value, in one fixed field order. Builder is the mutable side: it starts empty or copies an
 * existing context, lets callers override single fields, and builds a new instance on each call.
 * The browser modes in this package build their contexts this way.
 */
package com.evmetor.ui.library_navigation.browserMode;

import android.os.Parcel;
import android.os.Parcelable;

public class LibraryContext implements Parcelable {

    /**
     * Fields are final and of immutable wrapper types, so an instance cannot change after
     * construction. Null means the filter is not set, not false or zero.
     */
    public final Long localGroupId;
    public final Long localFolderId;
    public final String tag;
    public final Boolean trashed;
    public final Boolean favorites;
    public final Boolean authored;
    public final Boolean recentlyAdded;
    public final Boolean recentlyRead;

    public LibraryContext(Long localGroupId, Long localFolderId, String tag, Boolean trashed, Boolean favorites,
                           Boolean authored, Boolean recentlyAdded, Boolean recentlyRead) {
        this.localGroupId = localGroupId;
        this.localFolderId = localFolderId;
        this.tag = tag;
        this.trashed = trashed;
        this.favorites = favorites;
        this.authored = authored;
        this.recentlyAdded = recentlyAdded;
        this.recentlyRead = recentlyRead;
    }

    @Override
    public String toString() {
        // Prints all eight fields, with the tag last under the label query.
        return getClass().getSimpleName() + "{" +
                "localGroupId=" + localGroupId +
                ", localFolderId=" + localFolderId +
                ", trashed=" + trashed +
                ", favorites=" + favorites +
                ", authored=" + authored +
                ", recentlyAdded=" + recentlyAdded +
                ", recentlyRead=" + recentlyRead +
                ", query='" + tag + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, final int flags) {
        dest.writeInt((localGroupId != null) ? 1 : 0);
        if (localGroupId != null) {
            dest.writeLong(localGroupId);
        }
        dest.writeInt((localFolderId != null) ? 1 : 0);
        if (localFolderId != null) {
            dest.writeLong(localFolderId);
        }
        dest.writeInt((tag != null) ? 1 : 0);
        if (tag != null) {
            dest.writeString(tag);
        }
        dest.writeInt((trashed != null) ? 1 : 0);
        if (trashed != null) {
            // The null check above is required, because unboxing a null Boolean throws
            // NullPointerException.
            dest.writeInt((trashed) ? 1 : 0);
        }
        dest.writeInt((favorites != null) ? 1 : 0);
        if (favorites != null) {
            dest.writeInt((favorites) ? 1 : 0);
        }
        dest.writeInt((authored != null) ? 1 : 0);
        if (authored != null) {
            dest.writeInt((authored) ? 1 : 0);
        }
        dest.writeInt((recentlyAdded != null) ? 1 : 0);
        if (recentlyAdded != null) {
            dest.writeInt((recentlyAdded) ? 1 : 0);
        }
        dest.writeInt((recentlyRead != null) ? 1 : 0);
        if (recentlyRead != null) {
            dest.writeInt((recentlyRead) ? 1 : 0);
        }
    }

    /**
     * Required by the Parcelable contract; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<LibraryContext> CREATOR = new Creator<LibraryContext>() {
        public LibraryContext createFromParcel(Parcel source) {
            return new LibraryContext(source);
        }

        public LibraryContext[] newArray(int size) {
            return new LibraryContext[size];
        }
    };

    // Each value is preceded by a presence flag written in writeToParcel
    public LibraryContext(Parcel in) {
        // Java evaluates arguments left to right and each ternary reads its flag before its value,
        // so reads follow the exact order writeToParcel used. Reordering fields on only one side
        // would misread every later value. Any positive flag counts as present.
        this((in.readInt() > 0) ? in.readLong() : null,
                (in.readInt() > 0) ? in.readLong() : null,
                (in.readInt() > 0) ? in.readString() : null,
                (in.readInt() > 0) ? in.readInt() > 0 : null,
                (in.readInt() > 0) ? in.readInt() > 0 : null,
                (in.readInt() > 0) ? in.readInt() > 0 : null,
                (in.readInt() > 0) ? in.readInt() > 0 : null,
                (in.readInt() > 0) ? in.readInt() > 0 : null
        );
    }

    /**
     * Fields can be set directly or through the chained with methods. Nothing is checked until
     * build, which copies the current values into a new LibraryContext.
     */
    public static class Builder {
        public Long groupId;
        public Long folderId;
        public String tag;
        public Boolean trashed;
        public Boolean favorites;
        public Boolean authored;
        public Boolean recentlyAdded;
        public Boolean recentlyRead;

        public Builder() {

        }

        /**
         * A null context leaves every field null, the same state as the empty constructor.
         */
        public Builder(LibraryContext libraryContext) {
            if (libraryContext != null) {
                groupId = libraryContext.localGroupId;
                folderId = libraryContext.localFolderId;
                tag = libraryContext.tag;
                trashed = libraryContext.trashed;
                favorites = libraryContext.favorites;
                authored = libraryContext.authored;
                recentlyAdded = libraryContext.recentlyAdded;
                recentlyRead = libraryContext.recentlyRead;
            }
        }

        public Builder withGroupId(Long groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder withFolderId(Long folderId) {
            this.folderId = folderId;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder withTrashed(Boolean trashed) {
            this.trashed = trashed;
            return this;
        }

        public Builder withFavorites(Boolean favorites) {
            this.favorites = favorites;
            return this;
        }

        public Builder withAuthored(Boolean authored) {
            this.authored = authored;
            return this;
        }

        public Builder withRecentlyAdded(Boolean recentlyAdded) {
            this.recentlyAdded = recentlyAdded;
            return this;
        }

        public Builder withRecentlyRead(Boolean recentlyRead) {
            this.recentlyRead = recentlyRead;
            return this;
        }

        /**
         * Can be called repeatedly; each call returns a separate instance with the fields as they
         * are at that moment.
         */
        public LibraryContext build() {
            return new LibraryContext(groupId, folderId, tag, trashed, favorites, authored, recentlyAdded, recentlyRead);
        }
    }
}
