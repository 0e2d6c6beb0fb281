/*
 * Loads a single Folder from a content URI on the loader's worker and watches that URI, including
 * its descendants, for changes. loadFolder queries every column, builds the folder from the first
 * row only, and closes the cursor; load delegates to it with the stored URI.
 */
package com.evmetor.content.cursorProvider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.content.CustomAsyncTaskLoader;
import com.evmetor.model.FolderFactory;
import com.evmetor.sdk.model.Folder;

public class FolderLoader extends CustomAsyncTaskLoader<Folder> {

    public final Uri uri;

    public FolderLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    public static Folder loadFolder(Context context, Uri uri) {
        Folder folder = null;

        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        // With no rows the method returns null.
        if (cursor.moveToNext()) {
            folder = FolderFactory.createFolder(cursor);
        }

        cursor.close();

        return folder;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
        contentResolver.registerContentObserver(uri, true, contentObserver);
    }

    @Override
    public Folder load() {
        return loadFolder(getContext(), uri);
    }

    @Override
    public void releaseResources(Folder data) {

    }
}
