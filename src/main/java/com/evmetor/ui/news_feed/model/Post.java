/*
 * Feed post holding an id, text, poster id, attached recommended documents and tagged user
 * profiles. It can be built through Builder or restored from a Parcel by the protected Parcel
 * constructor. writeToParcel and that constructor share the order: three strings, the document
 * list, then the tagged-user list.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.util.NullableList;

import java.util.ArrayList;
import java.util.List;

public class Post implements Parcelable {
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor rather than a Builder, unlike the other models
            // here.
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public final String id;
    public final String text;
    public final String posterId;
    public final NullableList<RecommendedDocument> documents;

    public final NullableList<Profile> taggedUsers;

    /**
     * Wraps both lists in NullableList rather than storing them directly.
     */
    private Post(String id, String text, String posterId,
                 List<RecommendedDocument> documents, List<Profile> taggedUsers) {
        this.id = id;
        this.text = text;
        this.posterId = posterId;
        this.documents = new NullableList<>(documents);
        this.taggedUsers = new NullableList<Profile>(taggedUsers);
    }

    /**
     * Reads three strings and then two lists, each with its element type's class loader, in
     * exactly the order writeToParcel writes them; it is protected, so subclasses can call it too.
     */
    protected Post(Parcel source) {
        this.id = source.readString();
        this.text = source.readString();
        this.posterId = source.readString();

        ArrayList<RecommendedDocument> documentList = source.readArrayList(RecommendedDocument.class.getClassLoader());
        this.documents = new NullableList<RecommendedDocument>(documentList);

        ArrayList<Profile> taggedUserList = source.readArrayList(Profile.class.getClassLoader());
        this.taggedUsers = new NullableList<Profile>(taggedUserList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeString(posterId);
        // Each NullableList is copied into a new ArrayList before writing, and the read side gets
        // the lists back through readArrayList.
        dest.writeList(new ArrayList(documents));

        dest.writeList(new ArrayList(taggedUsers));
    }

    /**
     * Unset fields build as null and are handed straight to the private constructor.
     */
    public static class Builder {
        private String id;
        private String text;
        private String posterId;
        private List<RecommendedDocument> documents;
        private List<Profile> taggedUsers;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setPosterId(String posterId) {
            this.posterId = posterId;
            return this;
        }

        public Builder setDocuments(List<RecommendedDocument> documents) {
            this.documents = documents;
            return this;
        }

        public Builder setTaggedUsers(List<Profile> taggedUsers) {
            this.taggedUsers = taggedUsers;
            return this;
        }

        public Post build() {
            return new Post(id, text, posterId, documents, taggedUsers);
        }
    }
}
