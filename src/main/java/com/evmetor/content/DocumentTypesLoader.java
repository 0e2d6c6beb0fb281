/*
 * Loads document types as a map from name to description, and reloads whenever anything under the
 * documents URI changes. Unlike the other loaders here, the query runs only inside load, with no
 * static helper.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.database.EvmetorContentProvider;

import java.util.SortedMap;
import java.util.TreeMap;

public class DocumentTypesLoader extends CustomAsyncTaskLoader<SortedMap<String, String>> {

	public DocumentTypesLoader(Context context) {
		super(context);
	}

	@Override
	public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
		contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, true, contentObserver);
	}

	@Override
	public SortedMap<String, String> load() {
		Cursor cursor = null;

		try {
			cursor = getContext().getContentResolver().query(
					EvmetorContentProvider.DOCUMENT_TYPES_CONTENT_URI,
					null,
					null,
					null,
                    "description ASC"
            );

			// The TreeMap orders entries by name, so the description order asked of the query is
			// not kept, and a repeated name keeps only the last row's description.
			SortedMap<String, String> documentTypes = new TreeMap<String, String>();

			// A new cursor starts before the first row, so moveToNext visits every row and an
			// empty cursor gives an empty map.
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				documentTypes.put(name, description);
			}

			return documentTypes;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public void releaseResources(SortedMap<String, String> data) {
		//No resources to clean up
	}
}
