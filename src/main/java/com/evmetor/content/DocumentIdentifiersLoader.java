/*
 * Loads identifier types as a map from name to description, and reloads whenever anything under
 * the documents URI changes. The static loadIdentifiersTypes does the query and is also callable
 * without a loader.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.database.EvmetorContentProvider;

import java.util.SortedMap;
import java.util.TreeMap;

public class DocumentIdentifiersLoader extends CustomAsyncTaskLoader<SortedMap<String, String>> {

	public DocumentIdentifiersLoader(Context context) {
		super(context);
	}

	@Override
	public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
		contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, true, contentObserver);
	}

	@Override
	public SortedMap<String, String> load() {
		return loadIdentifiersTypes(getContext());
	}

	@Override
	public void releaseResources(SortedMap<String, String> data) {
		//No resources to clean up
	}

	public static SortedMap<String, String> loadIdentifiersTypes(Context context) {
		Cursor cursor = null;

		try {
			// All columns are requested in description order, but the TreeMap below orders entries
			// by name, so that order is not kept.
			cursor = context.getContentResolver().query(
					EvmetorContentProvider.IDENTIFIERS_TYPES_CONTENT_URI,
					null,
					null,
					null,
					"description ASC"
			);

			SortedMap<String, String> identifiersTypes = new TreeMap<>();

			// A null cursor yields an empty map instead of an exception.
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					// If two rows share a name, the later row's description replaces the earlier
					// one.
					identifiersTypes.put(name, description);
					cursor.moveToNext();
				}
			}

			return identifiersTypes;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}
}
