/*
 * Abstract parcelable base for feed sources; each subclass supplies the type string and implements
 * parcelling itself.
 */
package com.evmetor.ui.news_feed.model;

import android.os.Parcelable;

public abstract class Source implements Parcelable {

    public final String type;

    public Source(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Source{" +
                "type='" + type + '\'' +
                '}';
    }
}
