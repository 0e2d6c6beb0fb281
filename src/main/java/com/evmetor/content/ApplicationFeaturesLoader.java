/*
 * Queries the features table through the content provider for its name column and copies each row
 * into a list, in cursor order, closing the cursor even if reading fails.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.database.Cursor;

import com.evmetor.database.ApplicationFeaturesTable;
import com.evmetor.database.EvmetorContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names of the application features stored locally.
 */
public class ApplicationFeaturesLoader {

    public static List<String> loadApplicationFeatures(ContentResolver contentResolver) {
        List<String> features = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(EvmetorContentProvider.APPLICATION_FEATURES_CONTENT_URI,
                    new String[]{ApplicationFeaturesTable.COLUMN_NAME}, null, null, null);
            // A null or empty cursor yields an empty list, never null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 0 is the name, the only column in the projection.
                    features.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return features;
    }
}
