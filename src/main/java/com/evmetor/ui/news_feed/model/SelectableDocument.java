/*
 * Small parcelable value object holding a document's remote id, title and author text. It is
 * written and read back as three strings in that order. Equality and hashing look only at
 * remoteId, so two instances with the same id but different titles or authors are equal.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectableDocument implements Parcelable{

    private final String remoteId;
    private final String title;
    /**
     * Authors are held as one preformatted string rather than a list.
     */
    private final String authors;


    public SelectableDocument(String remoteId, String title, String authors) {
        this.remoteId = remoteId;
        this.title = title;
        this.authors = authors;
    }


    // Parcelable implementation --------------------------------------------------------------

    public static final Parcelable.Creator<SelectableDocument> CREATOR =
            new Parcelable.Creator<SelectableDocument>() {

                @Override
                public SelectableDocument createFromParcel(Parcel in) {
                    return new SelectableDocument(in);
                }

                @Override
                public SelectableDocument[] newArray(int size) {
                    return new SelectableDocument[size];
                }
            };

    /**
     * Reads the strings in the exact order writeToParcel writes them: remoteId, title, authors.
     */
    protected SelectableDocument(Parcel in) {
        this.remoteId = in.readString();
        this.title = in.readString();
        this.authors = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(remoteId);
        dest.writeString(title);
        dest.writeString(authors);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Getters ----------------------------------------------------------------------

    public String getRemoteId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    // equals & hashCode on just the remoteId ---------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SelectableDocument that = (SelectableDocument) o;
        // remoteId is dereferenced here and in hashCode, so it must be non-null for equality and
        // hashing to work.
        return remoteId.equals(that.remoteId);
    }

    @Override
    public int hashCode() {
        return remoteId.hashCode();
    }

    @Override
    public String toString() {
        return "SelectableDocument{" + "remoteId='" + remoteId + '\'' +
                ", title='" + title + '\'' + ", authors='" + authors + '\'' + '}';
    }
}
