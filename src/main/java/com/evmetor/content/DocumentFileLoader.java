/*
 * Loads one document file row, then attaches its parent DocumentX and the file's annotations, and
 * watches both the file and, once known, its document. The first registration from onStartLoading
 * covers only the file URI, because documentUri is still null. After load resolves the document
 * id, it stores documentUri and calls invalidateContentObserver, which runs
 * registerContentObserver again and adds the document, annotations, profiles and annotation-box
 * URIs. Any exception inside load turns into a null result.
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
import com.evmetor.model.DocumentFileFactory;
import com.evmetor.model.DocumentX;

public class DocumentFileLoader extends CustomAsyncTaskLoader<DocumentFile> {

	public final Uri uri;
    /**
     * Null until the first successful load; written in load on the background thread and read in
     * registerContentObserver.
     */
    public Uri documentUri;

    public DocumentFileLoader(Context context, Uri uri) {
		super(context);
		this.uri = uri;
	}

	@Override
	public void registerContentObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
		contentResolver.registerContentObserver(uri, true, contentObserver);
		// Read once into a local so the null check and the four registrations below all use the
		// same value.
		Uri documentUri = this.documentUri;
		if (documentUri != null) {
			contentResolver.registerContentObserver(documentUri, true, contentObserver);
			contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, true, contentObserver);
			contentResolver.registerContentObserver(EvmetorContentProvider.PROFILES_CONTENT_URI, true, contentObserver);
			contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, true, contentObserver);
		}
	}

	@Override
	public DocumentFile load() {
        try {
            // If no row matches, loadDocumentFile returns null and getDocumentLocalId then throws;
            // the catch turns that into a null result, and onStartLoading forces a new load while
            // the result is null.
            DocumentFile documentFile = loadDocumentFile(getContext(), uri);

            // The document URI is the documents content URI with the file's local document id
            // appended, so id 7 gives a URI ending in "/7".
            Uri newDocumentUri = ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, documentFile.getDocumentLocalId());
            DocumentX documentX = DocumentXLoader.loadDocumentX(getContext(), newDocumentUri);
            documentFile.setDocumentX(documentX);

            // Annotations are looked up by the file URI, not by the document URI.
            documentFile.setAnnotations(PdfAnnotationsXLoader.loadAnnotationsXForPdfFile(getContext(), uri));

            // Registers again when documentUri is new or has changed, which adds the document-dependent
            // observers.
            if (!newDocumentUri.equals(documentUri)) {
                documentUri = newDocumentUri;
                invalidateContentObserver();
            }
            return documentFile;
        } catch (final Exception e) {
            //File does not exist. No resources to clean.
            return null;
        }
	}

	@Override
	public void releaseResources(DocumentFile data) {
        //No extra resources to clean
    }

	public static DocumentFile loadDocumentFile(Context context, final Uri fileUri) {
		Cursor cursor = null;

		try {
            ContentResolver contentResolver = context.getContentResolver();
			cursor = contentResolver.query(fileUri, DocumentFileFactory.DOCUMENT_FILE_PROJECTION, null, null, null);

			// Only the first row is used; an empty cursor gives null.
			if (cursor.moveToFirst()) {
				return new DocumentFileFactory().createDocumentFile(cursor);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
