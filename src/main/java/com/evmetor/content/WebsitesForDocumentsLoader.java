/*
 * Loads the website strings attached to one document. load calls loadWebsitesForDocument, which
 * selects website rows whose fk_document_local_id equals the last path segment of the URI, ordered
 * by website, and copies each into a list in row order. Observers on the document URI and on the
 * whole websites table reload it after either changes.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;

import java.util.ArrayList;
import java.util.List;

public class WebsitesForDocumentsLoader extends CustomAsyncTaskLoader<List<String>> {

    public final Uri uri;

    public WebsitesForDocumentsLoader(Context context, Uri uri) {
        super(context);

        this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI, true, observer);
    }

    @Override
    public void releaseResources(List<String> data) {

    }

    @Override
    public List<String> load() {
        return loadWebsitesForDocument(getContext().getContentResolver(), uri);
    }

    public static List<String> loadWebsitesForDocument(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI,
                    new String[]{
                            "website",
                    },
                    "fk_document_local_id=?",
                    new String[]{uri.getLastPathSegment()},
                    "website"
            );

            // The list is sized to the row count up front; with no rows it stays empty, so callers
            // get an empty list rather than null.
            List<String> websites = new ArrayList<>(cursor.getCount());

            if (cursor.moveToFirst()) {
                do {
                    // Repeated websites are kept as separate entries.
                    String website = cursor.getString(cursor.getColumnIndex("website"));
                    websites.add(website);
                } while (cursor.moveToNext());
            }

            return websites;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
