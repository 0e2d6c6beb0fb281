/*
 * Abstract Parcelable base for feed payloads, storing the type string each subclass fixes and
 * reporting it from toString.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcelable;

public abstract class Content implements Parcelable {

    public final String type;

    public Content(final String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Content{" +
                "type='" + type + '\'' +
                '}';
    }
}
