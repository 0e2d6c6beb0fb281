/*
 * Edits an existing document through a form. run() loads the document. Once it is bound, the view
 * is filled from it at most once, and the document-type and identifier-type loaders are started.
 * Saving tells the listener the document was edited, then passes every form value and this
 * presenter to an UpdateDocumentTask. The bound document is the baseline for the update methods,
 * which write only the fields, identifiers and tags that differ from it, so bindDocument must have
 * run before any of them.
 */
package com.evmetor.ui.document_form;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.DocumentX;
import com.evmetor.model.PersonFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.EditDocumentLoader;
import unnamed.EditDocTypesLoader;
import unnamed.EditIdentifierTypesLoader;
import unnamed.UpdateDocumentTask;

public class DocumentFormEditPresenter implements DocumentFormPresenter {
	private static final String TAG = DocumentFormEditPresenter.class.getSimpleName();

	private Context context;
	private final LoaderManager loaderManager;
	private final DocumentFormView view;
	private final Uri uri;
	/**
	 * Holds the last document passed to bindDocument and stays null until then; updateDocument and
	 * updateIdentifiers compare against it.
	 */
	private DocumentX document;
	private DocumentFormListener listener;

	public DocumentFormEditPresenter(Context context,
									 LoaderManager loaderManager,
									 DocumentFormView view,
									 Uri uri) {

		this.context = context;
		this.loaderManager = loaderManager;
		this.view = view;
		this.uri = uri;
	}

	@Override
	public void setListener(DocumentFormListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		loaderManager.initLoader(6960, null, new EditDocumentLoader(this, null));
	}

    @Override
    public void onSaveEdits() {
        // The listener is notified before the task is created, so it hears of the edit whether or
        // not any field actually changed.
        listener.onDocumentEdited(this.uri);

        String title = this.view.getDocTitle();
        List authors = this.view.getDocAuthors();
        String abstrct = this.view.getDocAbstract();
        String type = this.view.getDocType();
        String source = this.view.getDocSource();
        String volume = this.view.getDocVolume();
        Integer year = this.view.getDocYear();
        String issue = this.view.getDocIssue();
        String pages = this.view.getDocPages();
        Map<String, String> docIdentifiensValues = this.view.getDocumentIdentifiersValues();
        List<String> tags = this.view.getDocTags();
        new UpdateDocumentTask(this,
                context,
                title,
                authors,
                abstrct,
                type,
                source,
                volume,
                year,
                issue,
                pages,
                docIdentifiensValues,
                tags).execute();
    }

	@Override
	public void onDiscardEdits() {
		listener.onDocEditFormDiscarded();
	}

	@Override
	public void onOpenDocument() {
		listener.onViewDocumentFromDocumentForm(this.uri);
	}

	private void bindDocument(DocumentX document) {
		this.document = document;

		// The view flag is cleared after filling, so later calls to bindDocument keep what the
		// user typed instead of overwriting it with stored values.
		if (this.view.shouldPopulateViewWithDefaultValues()) {
			this.view.setDocTitle(this.document.getTitle());
			this.view.setDocAuthors(this.document.getAuthors());
			this.view.setDocTags(this.document.getTags());
			this.view.setDocAbstract(this.document.getAbstract());
			this.view.setDocSource(this.document.getSource());
			this.view.setDocYear(document.getYear());
			this.view.setDocVolume(document.getVolume());
			this.view.setDocIssue(document.getIssue());
			this.view.setDocPages(document.getPages());
			this.view.setDocType(this.document.getType());
			this.view.setDocIdentifiersValues(document.getIdentifiers());

			this.view.setShouldPopulateViewWithDefaultValues(false);
		}

		// The type loaders start only once a document is bound. Because initLoader reuses loaders
		// with ids 6961 and 6962, repeated binds do not restart them.
		this.loaderManager.initLoader(6961, null, new EditDocTypesLoader(this, null));
		this.loaderManager.initLoader(6962, null, new EditIdentifierTypesLoader(this, null));
	}

	private void applyDocTypes(Map<String, String> docTypesDomain) {
		view.setDocTypesDomain(docTypesDomain);
	}

	private void applyIdentifierTypes(Map<String, String> identifierTypes) {
		this.view.setDocIdentifierTypesDomain(identifierTypes);
	}

	private boolean updateDocument(String title, List authors, String abstrct, String type, String source, String volume, Integer year, String issue, String pages) {
		// Build a content values set with only the modified document fields
		ContentValues contentValues = new ContentValues();
		// equals is called on each string argument, so title, abstrct, type, source, volume, issue
		// and pages must all be non-null. A title changed to empty is replaced with the same
		// string resource used on creation.
		if (!title.equals(this.document.getTitle())) {
            if (title == null || TextUtils.isEmpty(title)) {
                title = context.getString(2131099821);
            }
			contentValues.put("title", title);
		}

		// Authors are compared in their formatted string form, so two lists that format to the
		// same text count as unchanged.
		String authorsStr = PersonFactory.formatPersonList(authors);
		if (!authorsStr.equals(PersonFactory.formatPersonList(this.document.getAuthors()))) {
			contentValues.put("authors", authorsStr);
		}
		if (!abstrct.equals(this.document.getAbstract())) {
			contentValues.put("abstract", abstrct);
		}
		if (!type.equals(this.document.getType())) {
			contentValues.put("type", type);
		}
		if (!source.equals(this.document.getSource())) {
			contentValues.put("source", source);
		}
		if (!volume.equals(this.document.getVolume())) {
			contentValues.put("volume", volume);
		}
        // A year of 0 is treated as no year
        if (year != null && (year != null && year == 0)) {
            year = null;
        }
		Integer documentYear = this.document.getYear();
		// The year is compared from both sides so that null is handled. For example, form 2020
		// against stored 2019 writes 2020, and form null or 0 against stored 2019 writes null to
		// clear it. Null against null writes nothing.
		if (((year != null) && (!year.equals(documentYear))) || ((documentYear != null) && (!documentYear.equals(year)))) {
			contentValues.put("year", year);
		}

		if (!issue.equals(this.document.getIssue())) {
			contentValues.put("issue", issue);
		}
		if (!pages.equals(this.document.getPages())) {
			contentValues.put("pages", pages);
		}

		boolean result;
		// The method returns true only when an update was sent to the provider under the
		// presenter's uri.
		if (contentValues.size() == 0) {
			// No fields to update
			result = false;
		} else {
			// Actually perform the update
			this.context.getContentResolver().update(this.uri, contentValues, null, null);
			Log.i(TAG, "Document updated locally");
			result = true;
		}
		return result;
	}

	/**
	 * Only keys in the new map are visited, so an identifier stored on the document but missing
	 * from the map is left as it is. The non-short-circuit |= runs updateIdentifier for every key
	 * and yields true if any call changed a row.
	 */
	private boolean updateIdentifiers(long localDocumentId, Map<String, String> identifiers) {
		boolean result = false;
		Set<String> keys = identifiers.keySet();
		for (String key : keys) {
			String currentValue = this.document.getIdentifiers().get(key);
			String newValue = identifiers.get(key);
			result |= updateIdentifier(localDocumentId, key, currentValue, newValue);
		}

		if (result) {
			Log.i(TAG, "Document identifiers updated locally");
		}

		return result;
	}

	/**
	 * There are five cases. A non-empty new value with an empty stored value inserts a row. Two
	 * different non-empty values replace the stored one. Equal values return false. An empty new
	 * value with a non-empty stored value deletes the row. Both empty returns false. For example,
	 * stored "" and new "x" inserts.
	 */
	private boolean updateIdentifier(long localDocumentId, String key, String currentValue, String newValue) {
        boolean result;
        if (!TextUtils.isEmpty(newValue)) {
			if (TextUtils.isEmpty(currentValue)) {
				insertIdentifier(localDocumentId, key, newValue);
            } else if (!newValue.equals(currentValue)) {
				replaceIdentifierValue(localDocumentId, key, newValue);
			} else {
                return false;
            }
			result = true;
		} else if (!TextUtils.isEmpty(currentValue)) {
			deleteIdentifier(localDocumentId, key);
			result = true;
		} else {
            result = false;
        }

		return result;
	}

    private void insertIdentifier(long localDocumentId, String key, String newValue) {
        ContentValues docIdentifierContentValues = new ContentValues(3);
        docIdentifierContentValues.put("fk_document_id", localDocumentId);
        docIdentifierContentValues.put("identifier_key", key);
        docIdentifierContentValues.put("identifier_value", newValue);

        context.getContentResolver().insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, docIdentifierContentValues);
    }

	/**
	 * Only the row matching both the document id and the identifier key is changed; the id is
	 * passed as a string selection argument.
	 */
	private void replaceIdentifierValue(long localDocumentId, String key, String newValue) {
        ContentValues docIdentifierContentValues = new ContentValues(1);
        docIdentifierContentValues.put("identifier_value", newValue);

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI,
                docIdentifierContentValues,
                "fk_document_id =? AND identifier_key =?",
                new String[]{String.valueOf(localDocumentId), key});
    }

	private void deleteIdentifier(long localDocumentId, String key) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI,
				"fk_document_id =? AND identifier_key =?",
				new String[]{String.valueOf(localDocumentId), key});
	}

	/**
	 * List.equals is order-sensitive, so the same tags in a new order count as a change. On any
	 * change, every tag row of the document is deleted and the new list is reinserted in order. An
	 * empty new list therefore just removes all tags. The context argument is used here rather
	 * than the field.
	 */
	private boolean updateTags(Context context, long localDocumentId, List<String> currentTags, List<String> newTags) {
        boolean result;
		if (!currentTags.equals(newTags)) {
			context.getContentResolver().delete(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI,
					"fk_document_local_id =?", new String[]{Long.toString(localDocumentId)});

			for (String tag : newTags) {
				ContentValues documentTags = new ContentValues(2);
				documentTags.put("fk_document_local_id", localDocumentId);
				documentTags.put("tag", tag);
				context.getContentResolver().insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, documentTags);
			}
			result = true;
		} else {
            result = false;
        }

		return result;
	}

    // Static accessors to the presenter's state and private methods
    public static Uri getUri(DocumentFormEditPresenter documentFormEditPresenter) {return documentFormEditPresenter.uri;}
    public static DocumentX getDocument(DocumentFormEditPresenter documentFormEditPresenter) {return documentFormEditPresenter.document;}
    public static Context getContext(DocumentFormEditPresenter documentFormEditPresenter) {return documentFormEditPresenter.context;}
    public static boolean updateDocument(DocumentFormEditPresenter documentFormEditPresenter,
                                          String title, List authors, String abstrct, String type, String source, String volume, Integer year, String issue, String pages) {
        return documentFormEditPresenter.updateDocument(title, authors, abstrct, type, source, volume, year, issue, pages);
    }
    public static boolean updateIdentifiers(DocumentFormEditPresenter documentFormEditPresenter, long localDocumentId, Map<String, String> identifiers) {return documentFormEditPresenter.updateIdentifiers(localDocumentId, identifiers);}
    public static boolean updateTags(DocumentFormEditPresenter documentFormEditPresenter, Context context, long localDocumentId, List<String> currentTags, List<String> newTags) {
        return documentFormEditPresenter.updateTags(context, localDocumentId, currentTags, newTags);
    }

    public static void bindDocument(DocumentFormEditPresenter documentFormEditPresenter, DocumentX document) {documentFormEditPresenter.bindDocument(document);}
    public static void applyDocTypes(DocumentFormEditPresenter documentFormEditPresenter, Map<String, String> docTypesDomain) {documentFormEditPresenter.applyDocTypes(docTypesDomain);}
    public static void applyIdentifierTypes(DocumentFormEditPresenter documentFormEditPresenter, Map<String, String> identifierTypes) {documentFormEditPresenter.applyIdentifierTypes(identifierTypes);}

}
