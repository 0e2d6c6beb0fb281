/*
 * Inserts a new document with its identifiers, tags and websites into the local content provider,
 * then pushes it to the server. onLocalDbOperation writes the document row first and takes the new
 * local id from the returned Uri. It then uses that id as the foreign key for each identifier, tag
 * and website row, so the child rows can only be written after the document row exists.
 * onRemoteSyncOperation builds a DocumentPushRequest for the Uri the local step returned. Params
 * carries the input fields into both steps.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.sync.DocumentPushRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DocumentInsertInteractor extends SyncOperationInteractor<DocumentInsertInteractor.Params, Uri> {

	public DocumentInsertInteractor(Context context, RequestsFactoryEx requestFactory) {
		super(context, requestFactory);
	}

	@Override
	public Uri onLocalDbOperation(Params params) {

		Uri uri = insertDocument(params.groupId, params.documentRemoteId, params.title, params.authors, params.abstractString,
				params.type, params.source, params.volume, params.year, params.issue, params.pages, params.metadataState);

		// Relies on the inserted Uri ending in the numeric row id: a last segment of 42 gives id
		// 42, and a non-numeric segment throws NumberFormatException.
		long documentLocalId = Long.parseLong(uri.getLastPathSegment());
		// identifiers and websites are iterated without a null check, so Params must hold non-null
		// values for them; tags may be null.
		insertIdentifiers(documentLocalId, params.identifiers);
		insertTags(documentLocalId, params.tags);
		insertWebsites(documentLocalId, params.websites);

		Log.d(TAG, "Document inserted locally: " + uri);
		return uri;
	}

	@Override
	public void onRemoteSyncOperation(Params params, Uri uri) throws Throwable {

		new DocumentPushRequest(getContext(), getRequestFactory(), new DatabaseUpdater(getContext()), uri).sync();
	}


	public final Uri insertDocument(long groupId, String documentRemoteId, String title, List<Person> authors, String abstractString,
											String type, String source, String volume, Integer year, String issue, String pages,
											DocumentX.MetadataState metadataState) {
		ContentValues values = new ContentValues();
		Date now = new Date();

		// A null or empty title is stored as the localized no_title string, so the title column is
		// never left blank.
		String mudocTitle = TextUtils.isEmpty(title) ? getContext().getString(R.string.no_title) : title;

		values.put("fk_group_id", groupId);
		values.put("document_remote_id", documentRemoteId);
		values.put("title", mudocTitle);
		values.put("authors", PersonFactory.formatPersonList(authors));
		values.put("abstract", abstractString);
		values.put("type", type);
		values.put("source", source);
		values.put("volume", volume);
		// A year of 0 is stored as null; null stays null, and any other value such as 2015 is
		// stored unchanged.
		values.put("year", (year != null && year == 0) ? null : year);
		values.put("issue", issue);
		values.put("pages", pages);
		// created holds epoch milliseconds and last_modified holds the API-formatted timestamp,
		// both taken from the same instant.
		values.put("created", now.getTime());
		values.put("last_modified", DateUtils.formatEvmetorApiTimestamp(now));
		values.put("metadata_state", metadataState.toValue());

		// The returned Uri identifies the new row and is the value onLocalDbOperation parses for
		// the local id.
		return getContext().getContentResolver().insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, values);
	}

	public static final String TAG = "DocumentInsertInteractor";

	/**
	 * Writes one identifier row keyed by fk_document_id, whereas the tag and website tables use
	 * fk_document_local_id.
	 */
	public final void insertIdentifier(long localMuDocId, String type, String value) {
		ContentValues vals = new ContentValues(3);
		vals.put("fk_document_id", localMuDocId);
		vals.put("identifier_key", type);
		vals.put("identifier_value", value);
		getContext().getContentResolver().insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, vals);
	}

	/**
	 * Writes one row per map entry; a null map throws.
	 */
	public final void insertIdentifiers(long localDocumentId, Map<String, String> identifiers) {
		for (String type : identifiers.keySet()) {
			insertIdentifier(localDocumentId, type, identifiers.get(type));
		}
	}


	public final void insertTag(long localDocumentId, String tag) {
		ContentValues vals = new ContentValues(2);
		vals.put("fk_document_local_id", localDocumentId);
		vals.put("tag", tag);
		getContext().getContentResolver().insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, vals);
	}

	/**
	 * A null tag list writes nothing.
	 */
	public final void insertTags(long localDocumentId, List<String> tags) {
		if (tags != null) {
			for (String tag : tags) {
				insertTag(localDocumentId, tag);
			}
		}
	}

	public final void insertWebsite(long localDocumentId, String website) {
		ContentValues vals = new ContentValues(2);
		vals.put("fk_document_local_id", localDocumentId);
		vals.put("website", website);
		getContext().getContentResolver().insert(EvmetorContentProvider.DOCUMENT_WEBSITES_CONTENT_URI, vals);
	}

	/**
	 * Each website becomes its own row; the list must not be null.
	 */
	public final void insertWebsites(long localDocumentId, List<String> websites) {
		for (String website : websites) {
			insertWebsite(localDocumentId, website);
		}
	}

	/**
	 * Immutable holder of the insert inputs. The constructor takes them in a different order than
	 * the fields are declared: tags comes before abstractString, and identifiers and websites come
	 * near the end, so positional calls must follow the constructor's order.
	 */
	public static class Params {

		public final long groupId;

		public final String documentRemoteId;

		public final String title;
		public final List<Person> authors;
		public final List<String> tags;
		public final Map<String, String> identifiers;
		public final List<String> websites;
		public final String type;
		public final Integer year;

		public final String abstractString;
		public final String volume;
		public final String issue;
		public final String pages;
		public final String source;
		public final DocumentX.MetadataState metadataState;

		public Params(long groupId, String documentRemoteId, String title, List<Person> authors, List<String> tags,
		              String abstractString, String type, String source, String volume, Integer year,
		              String issue, String pages, Map<String, String> identifiers, List<String> websites,
		              DocumentX.MetadataState metadataState) {
			this.groupId = groupId;
			this.documentRemoteId = documentRemoteId;
			this.title = title;
			this.authors = authors;
			this.tags = tags;
			this.abstractString = abstractString;
			this.type = type;
			this.source = source;
			this.volume = volume;
			this.year = year;
			this.issue = issue;
			this.pages = pages;
			this.identifiers = identifiers;
			this.websites = websites;
			this.metadataState = metadataState;
		}
	}

	/**
	 * No-op callback for the Uri-returning insert; callers override what they need.
	 */
	public static class CallbackAdapter implements Interactor.Callback<Uri> {

		@Override
		public void onSuccess(Uri uri) {

		}

		@Override
		public void onFailure(Exception exception) {

		}
	}
}
