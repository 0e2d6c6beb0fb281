/*
 * Creates a new document from the values entered in a form. run() starts two loaders whose results
 * fill the view's document-type and identifier-type choices. Saving reads every field from the
 * view and, if any is filled, hands the fields and this presenter to a CreateDocumentTask. The
 * document is written through the content provider as one document row, then one row per
 * identifier and one per tag, all keyed by the new row's local id. Discard and open requests go
 * straight to the listener, so setListener must have been called before either is used.
 */
package com.evmetor.ui.document_form;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.api.util.DateUtils;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.PersonFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CreateDocumentTask;
import unnamed.CreateReadyHandler;
import unnamed.CreateDocTypesLoader;
import unnamed.CreateIdentifierTypesLoader;

public class DocumentFormCreatePresenter implements DocumentFormPresenter {
	private static final String TAG = DocumentFormCreatePresenter.class.getSimpleName();

	private Context context;
	private final LoaderManager loaderManager;
	private final DocumentFormView view;
	private final Uri uri;
    /**
     * Built from the context in the constructor; in this class it is read only through
     * getPdfFileImporter.
     */
    private final PdfFileImporter pdfFileImporter;
	private DocumentFormListener listener;

	public DocumentFormCreatePresenter(Context context,
										LoaderManager loaderManager,
										DocumentFormView documentFormView,
										Uri uri) {
		this.context = context;
		this.loaderManager = loaderManager;
		this.view = documentFormView;
		this.uri = uri;
        this.pdfFileImporter = new PdfFileImporter(context);
	}

	@Override
	public void setListener(DocumentFormListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		// The two loaders use different ids so both can run at once, and each is given this
		// presenter. initLoader reuses an existing loader with the same id instead of starting a
		// new one, so calling run again does not reload.
		loaderManager.initLoader(6961, null, new CreateDocTypesLoader(this, null));

        loaderManager.initLoader(6962, null, new CreateIdentifierTypesLoader(this, null));
	}

	@Override
	public void onSaveEdits() {
		saveDocument();
	}

	@Override
	public void onDiscardEdits() {
		listener.onDocCreateFormDiscarded();
	}

	@Override
	public void onOpenDocument() {
		listener.onViewDocumentFromDocumentForm(uri);
	}

	/**
	 * Nothing is written here directly; this method only decides whether to start the task.
	 */
	private void saveDocument() {
		String title = this.view.getDocTitle();
		List authors = this.view.getDocAuthors();
		List<String> tags = this.view.getDocTags();
		String abstrct = this.view.getDocAbstract();
		String type = this.view.getDocType();
		String source = this.view.getDocSource();
		String volume = this.view.getDocVolume();
		Integer year = this.view.getDocYear();
		String issue = this.view.getDocIssue();
		String pages = this.view.getDocPages();
		// isEmpty() is called on the identifier map and the tag list, so the view must return
		// non-null collections even when nothing was entered.
		Map<String, String> docIdentifiensValues = this.view.getDocumentIdentifiersValues();

		// Saving needs at least one of title, abstract, source, volume, year, issue, pages,
		// identifiers or tags to be filled. Authors and type are not checked, so a form with only
		// an author entered creates nothing. A year of 0 still counts as filled here, although it
		// is later stored as null.
		if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(abstrct) ||
				!TextUtils.isEmpty(source) || !TextUtils.isEmpty(volume) ||
                year != null || !TextUtils.isEmpty(issue) || !TextUtils.isEmpty(pages) ||
				!docIdentifiensValues.isEmpty() || !tags.isEmpty()) {

			new CreateDocumentTask(this, context,
                    title, authors, tags, abstrct, type, source, volume, year, issue, pages, docIdentifiensValues).execute();
		}
	}

	private void applyDocTypes(Map<String, String> docTypesDomain) {
		view.setDocTypesDomain(docTypesDomain);
	}

	/**
	 * A new handler is created on each call and sent an empty message whose what is 1; the
	 * presenter keeps no reference to it.
	 */
	private void sendReadyMessage() {
        CreateReadyHandler handler = new CreateReadyHandler(this);
        handler.sendEmptyMessage(1);
	}

	private void applyIdentifierTypes(Map<String, String> identifierTypes) {
		this.view.setDocIdentifierTypesDomain(identifierTypes);
	}

    /**
     * The document row is inserted first because the identifier and tag rows need its local id.
     * That id is parsed from the last path segment of the URI the provider returns, so a URI
     * ending in 42 gives 42. The URI returned here is that of the new row, not the presenter's uri
     * field.
     */
    private Uri createDocument(String title, List authors, List<String> tags, String abstrct, String type, String source, String volume, Integer year, String issue, String pages, Map<String, String> docIdentifiers) {
        Uri createdDocument = insertDocumentRow(title, authors, abstrct, type, source, volume, year, issue, pages);
        long localDocumentId = Long.parseLong(createdDocument.getLastPathSegment());

        insertIdentifiers(localDocumentId, docIdentifiers);
        insertTags(localDocumentId, tags);

        return createdDocument;
    }

    private Uri insertDocumentRow(String title, List authors, String abstrct, String type, String source, String volume,
                                    Integer year, String issue, String pages) {

        ContentValues contentValues = new ContentValues();
        Date now = new Date();

        // A null or empty title is replaced with a string resource looked up from the context, so
        // the stored title is that text instead of nothing.
        if (title == null || TextUtils.isEmpty(title)) {
            title = context.getString(2131099821);
        }

        // Every document created here gets group id 0.
        contentValues.put("fk_group_id", 0L);
        contentValues.put("title", title);
        contentValues.put("authors", PersonFactory.formatPersonList(authors));
        contentValues.put("abstract", abstrct);
        contentValues.put("type", type);
        contentValues.put("source", source);
        contentValues.put("volume", volume);

        // A year of 0 is stored as null
        contentValues.put("year", year == null || (year != null && year == 0) ? null : year);

        contentValues.put("issue", issue);
        contentValues.put("pages", pages);
        // Both timestamps come from the same Date, so they agree. created is stored as epoch
        // milliseconds, while last_modified uses the API timestamp format.
        contentValues.put("created", now.getTime());
        contentValues.put("last_modified", DateUtils.formatEvmetorApiTimestamp(now));

        ContentResolver contentResolver = context.getContentResolver();
        Uri createdDocument = contentResolver.insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, contentValues);
        Log.i(TAG, "Document created locally");
        return createdDocument;
    }

    /**
     * One row is inserted per map entry, even where the value is empty or null. An empty map
     * inserts nothing, but the log line is still written.
     */
    private void insertIdentifiers(long localDocumentId, Map<String, String> docIdentifiersToInsert) {
        Set<String> docIDEntryKeys = docIdentifiersToInsert.keySet();

        for (String docIDEntryKey : docIDEntryKeys) {
            String docIdEntryValue = docIdentifiersToInsert.get(docIDEntryKey);
            insertIdentifier(localDocumentId, docIDEntryKey, docIdEntryValue);
        }
        Log.i(TAG, "Document identifiers inserted locally");
    }

    private void insertIdentifier(long localDocumentId, String docIDEntryKey, String docIdEntryValue) {
        ContentValues docIdentifierContentValues = new ContentValues(3);
        docIdentifierContentValues.put("fk_document_id", localDocumentId);
        docIdentifierContentValues.put("identifier_key", docIDEntryKey);
        docIdentifierContentValues.put("identifier_value", docIdEntryValue);

        context.getContentResolver().insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, docIdentifierContentValues);
    }

    /**
     * Tags are inserted in list order, one row each, so a tag listed twice is inserted twice.
     */
    private void insertTags(long localDocumentId, List<String> tags) {
        for (String tag : tags) {
            insertTag(localDocumentId, tag);
        }
        Log.i(TAG, "Document tags inserted locally");
    }

    private void insertTag(long localDocumentId, String tag) {
        ContentValues documentTagsContentValues = new ContentValues(2);
        documentTagsContentValues.put("fk_document_local_id", localDocumentId);
        documentTagsContentValues.put("tag", tag);

        context.getContentResolver().insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, documentTagsContentValues);
    }

    // Static accessors to the presenter's state and private methods
    public static Uri getUri(DocumentFormCreatePresenter documentFormCreatePresenter) {return documentFormCreatePresenter.uri;}
    public static Uri createDocument(DocumentFormCreatePresenter documentFormCreatePresenter,
                                     String title, List authors, List<String> tags, String abstrct, String type, String source, String volume, Integer year, String issue, String pages, Map<String, String> docIdentifiers) {
        return documentFormCreatePresenter.createDocument(title, authors, tags, abstrct, type, source, volume, year, issue, pages, docIdentifiers);
    }
    public static String getTag() {return TAG;}
    public static void applyDocTypes(DocumentFormCreatePresenter documentFormCreatePresenter, Map<String, String> docTypesDomain) {documentFormCreatePresenter.applyDocTypes(docTypesDomain);}
    public static PdfFileImporter getPdfFileImporter(DocumentFormCreatePresenter documentFormCreatePresenter) {return documentFormCreatePresenter.pdfFileImporter;}
    public static void applyIdentifierTypes(DocumentFormCreatePresenter documentFormCreatePresenter, Map<String, String> identifierTypes) {documentFormCreatePresenter.applyIdentifierTypes(identifierTypes);}
    public static DocumentFormListener getListener(DocumentFormCreatePresenter documentFormCreatePresenter) {return documentFormCreatePresenter.listener;}
    public static DocumentFormView getView(DocumentFormCreatePresenter documentFormCreatePresenter) {return documentFormCreatePresenter.view;}
    public static Context getContext(DocumentFormCreatePresenter documentFormCreatePresenter) {return documentFormCreatePresenter.context;}
    public static void sendReadyMessage(DocumentFormCreatePresenter documentFormCreatePresenter) {documentFormCreatePresenter.sendReadyMessage();}
}
