/*
 * Loads every file row whose fk_document_local_id equals the last path segment of a document URI
 * and wraps the rows in a DocumentFileList. The loader reloads on changes to that URI or its
 * descendants. The static method is also called by DocumentXLoader to attach a document's files.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentFileFactory;
import com.evmetor.model.DocumentFileList;

import java.util.ArrayList;
import java.util.List;

public class DocumentFilesForDocumentLoader extends CustomAsyncTaskLoader<DocumentFileList> {

	public Uri uri;

	public DocumentFilesForDocumentLoader(Context context, Uri uri) {
		super(context);
		this.uri = uri;
	}

	@Override
	public void registerContentObserver(ContentResolver contentResolver, final ContentObserver contentObserver) {
		contentResolver.registerContentObserver(uri, true, contentObserver);
	}

	@Override
	public DocumentFileList load() {
		return loadDocumentFilesForDocument(getContext().getContentResolver(), uri);
	}

	@Override
	public void releaseResources(DocumentFileList data) {
		//No data to release
	}



	public static DocumentFileList loadDocumentFilesForDocument(ContentResolver contentResolver, final Uri documentUri) {
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(
					EvmetorContentProvider.FILES_CONTENT_URI,
					DocumentFileFactory.DOCUMENT_FILE_PROJECTION,
					"fk_document_local_id=?",
					new String[] {documentUri.getLastPathSegment()},
					null
			);

			// The list is sized to the cursor's row count before it is filled.
			List<DocumentFile> files = new ArrayList<>(cursor.getCount());
			DocumentFileFactory factory = new DocumentFileFactory();
			// With no rows, isAfterLast is true at once, so the loop is skipped and an empty list
			// is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				files.add(factory.createDocumentFile(cursor));
				cursor.moveToNext();
			}
			// Each file comes from the row under the cursor, in the order the provider returns the
			// rows.
			return new DocumentFileList(files);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
