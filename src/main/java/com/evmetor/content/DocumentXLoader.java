/*
 * Builds a full DocumentX from a document URI. It reads the document row, then fills in tags,
 * websites, authors, group, files and identifiers through the static methods of other loaders. As
 * a loader it reloads on changes to the document URI, the files URI or the document tags URI. The
 * static loadDocumentX is also used by DocumentFileLoader to attach the parent document to a file.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.model.DocumentXFactory;
import com.evmetor.model.PersonFactory;

public class DocumentXLoader extends CustomAsyncTaskLoader<DocumentX> {

	public final Uri uri;

	public DocumentXLoader(Context context, Uri uri) {
		super(context);
		this.uri = uri;
	}

	@Override
	public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
		contentResolver.registerContentObserver(uri, true, contentObserver);
		contentResolver.registerContentObserver(EvmetorContentProvider.FILES_CONTENT_URI, true, contentObserver);
		contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, true, contentObserver);
	}

	@Override
	public DocumentX load() {
		return loadDocumentX(getContext(), uri);
	}

	@Override
	public void releaseResources(DocumentX data) {
		//No resources to release
	}

	public static DocumentX loadDocumentX(Context context, final Uri documentUri) {
		DocumentX docX = null;

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(documentUri, null, null, null, null);
			// A null cursor or a URI with no row returns null before any of the nested queries
			// run.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			docX = new DocumentXFactory().createDocumentX(cursor);

			docX.setTags(TagsForDocumentsLoader.loadTagsForDocument(context.getResources(), context.getContentResolver(), documentUri));

			docX.setUrls(WebsitesForDocumentsLoader.loadWebsitesForDocument(context.getContentResolver(), documentUri));
			// Authors are read from the same cursor row as the document itself.
			docX.setAuthors(PersonFactory.createPersons(cursor));
			// The group URI is the groups content URI with the document's group local id appended.
			docX.setGroup(GroupLoader.loadGroup(context, ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, docX.getGroupLocalId())));

			// Initialize the files and link them to the document x
			docX.setFiles(DocumentFilesForDocumentLoader.loadDocumentFilesForDocument(context.getContentResolver(), documentUri));
			// Each file gets a back reference to this document, so the files and the document
			// point at each other.
			for (DocumentFile documentFile : docX.getFiles()) {
				documentFile.setDocumentX(docX);
			}
			docX.setIdentifiers(IdentifiersToDocumentLoader.loadIdentifiersForDocument(context.getContentResolver(), context.getResources(), documentUri));
		} finally {
			// The document cursor stays open while the nested loaders run and is closed on every
			// path, including the early null return.
			if (cursor != null) {
				cursor.close();
			}
		}

		return docX;
	}
}
