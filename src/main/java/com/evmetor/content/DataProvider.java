package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;

/**
 * Provides a way for a {@link androidx.loader.content.Loader} to supply a resource to be loaded
 * @param <Resource> - The resource to be loaded
 */
public interface DataProvider<Resource> {
    /**
     * Used to get the resource to be loaded
     * @param context The {@link Context} in which the loader will be run
     * @return The resource to be loaded
     */
    public Resource get(Context context);

    /**
     * Used to register the observer(s) of the loader to the resource to be loaded
     * @param contentResolver The {@link ContentResolver} used to register the content observer
     * @param contentObserver The content observer to be notified on change
     * @param resource The resource to be observed for changes
     */
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver, Resource resource);
}
