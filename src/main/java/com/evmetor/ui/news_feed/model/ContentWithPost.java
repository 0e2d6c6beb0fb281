/*
 * Abstract base for content that carries a Post next to the type string passed up to Content;
 * subclasses supply both.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcel;

public abstract class ContentWithPost extends Content {
    public final Post post;

    public ContentWithPost(String type, Post post) {
        super(type);
        this.post = post;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
