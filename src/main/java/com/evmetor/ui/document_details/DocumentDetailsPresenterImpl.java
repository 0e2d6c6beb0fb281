/*
 * Drives the document details screen: run starts the tags loader, file actions from the list
 * become calls on the application-wide downloader and the screen listener, and replaceTags
 * rewrites a document's tag rows in the content provider. The presenter keeps its state in private
 * fields. The public static accessors take a presenter as an argument and return or set that
 * state, and each helper constructed here (TagsLoaderCallbacks, PdfAttachTask, TagsSaveTask,
 * DownloadCallbackImpl) receives this presenter. setListener must run before any action that
 * forwards to the listener, and document must be set before onTagsEdited, because both are used
 * without a null check.
 */
package com.evmetor.ui.document_details;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.downloader.Downloader;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.ui.document_form.PdfFileImporter;
import com.evmetor.util.PlatformUtils;

import java.util.List;

import unnamed.DownloadCallbackImpl;
import unnamed.PdfAttachTask;
import unnamed.TagsSaveTask;
import unnamed.TagsLoaderCallbacks;

public class DocumentDetailsPresenterImpl implements DocumentDetailsPresenter {

    private static final String TAG = DocumentDetailsPresenterImpl.class.getSimpleName();

    private final Activity activity;
    private final DocumentDetailsView view;
    private final LoaderManager loaderManager;
    private final Uri uri;

    private final PdfFileImporter pdfFileImporter;

    private DocumentDetailsPresenter.DocumentDetailsListener listener;

    private DocumentX document;

    /**
     * Created once per presenter with a reference back to it, and handed to the downloader for
     * every download started from onDownloadFileRequested.
     */
    private Downloader.OnFileDownloadCallback downloadCallback = new DownloadCallbackImpl(this);

    /**
     * Fetched from the application once, when the presenter is built; deletes, downloads and
     * cancels all go through this one instance.
     */
    private final Downloader downloader = EvmetorApplication.getDownloader();

    // Accessors used by the helper classes in the unnamed package
    public static DocumentX getDocument(DocumentDetailsPresenterImpl presenter) {
        return presenter.document;
    }

    /**
     * Stores the document and returns the same object, so a caller can assign and use it in one
     * expression.
     */
    public static DocumentX setDocument(DocumentDetailsPresenterImpl presenter, DocumentX document) {
        presenter.document = document;
        return document;
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Forwards unchanged to the private replaceTags; the presenter argument only selects which
     * instance runs it.
     */
    public static void replaceDocumentTags(DocumentDetailsPresenterImpl presenter, Context context, long documentId, List currentTags, List tags) {
        presenter.replaceTags(context, documentId, currentTags, tags);
    }

    public static DocumentDetailsPresenter.DocumentDetailsListener getListener(DocumentDetailsPresenterImpl presenter) {
        return presenter.listener;
    }

    public static Uri getUri(DocumentDetailsPresenterImpl presenter) {
        return presenter.uri;
    }

    public static PdfFileImporter getPdfFileImporter(DocumentDetailsPresenterImpl presenter) {
        return presenter.pdfFileImporter;
    }

    public static Activity getActivity(DocumentDetailsPresenterImpl presenter) {
        return presenter.activity;
    }

    public static DocumentDetailsView getDetailsView(DocumentDetailsPresenterImpl presenter) {
        return presenter.view;
    }

    public static LoaderManager getLoaderManager(DocumentDetailsPresenterImpl presenter) {
        return presenter.loaderManager;
    }


    /**
     * Keeps the four arguments for the presenter's lifetime and builds one PdfFileImporter from
     * the activity.
     */
    public DocumentDetailsPresenterImpl(Activity activity, DocumentDetailsView view, LoaderManager loaderManager, Uri uri) {
        this.activity = activity;
        this.view = view;
        this.loaderManager = loaderManager;
        this.uri = uri;

        pdfFileImporter = new PdfFileImporter(activity);
    }

    @Override
    public void setListener(DocumentDetailsPresenter.DocumentDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // initLoader is used when no loader with this id exists yet; otherwise restartLoader drops
        // the old loader's data and loads again, so a second run refreshes the tags instead of
        // reusing earlier results. The same id must appear in all three calls.
        if (loaderManager.getLoader(31231) == null)
            loaderManager.initLoader(31231, null, new TagsLoaderCallbacks(this, null));
        else
            loaderManager.restartLoader(31231, null, new TagsLoaderCallbacks(this, null));
    }

    /**
     * Attach selected PDF file to a document
     */
    @Override
    public void attachFileToDocument(Uri fileUri) {
        Log.d(TAG, "Picked file: " + fileUri);

        // A new PdfAttachTask is built for each picked file and given this presenter, the activity
        // and the file's uri.
        new PdfAttachTask(this, activity, fileUri).execute();
    }

    /**
     * Will attempt to open PDF document internally
     */
    @Override
    public void onOpenDocumentPdfInternally(DocumentFile file) {
        // The connection type sent with the analytics event is read at the moment of the request,
        // and the listener is called only after tracking.
        EvmetorApplication.getAnalyticsManager().trackOpenPDFInternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfInternallyFromDocumentDetails(file);
    }

    /**
     * Will attempt to open PDF document externally
     */
    @Override
    public void onOpenDocumentPdfExternally(DocumentFile file) {
        EvmetorApplication.getAnalyticsManager().trackOpenPDFExternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfExternally(file);
    }

    @Override
    public void onDeleteFileRequested(DocumentFile file) {
        // The file is removed through the downloader first, and only then is the listener told, so
        // it reacts after the delete call has returned.
        downloader.deleteFile(file);
        listener.onDeleteFileRequested(file);
    }

    @Override
    public void onDownloadFileRequested(DocumentFile file) {
        // Downloads are keyed by the file's remote id, with the physical file name passed
        // alongside and the shared downloadCallback attached.
        downloader.downloadFileAsync(file.getRemoteId(), file.getPhysicalFileName(), downloadCallback);
    }

    @Override
    public void onCancelDownloadRequested(DocumentFile file) {
        // Cancelling uses only the remote id, the same key the download was started with.
        downloader.cancelDownload(file.getRemoteId());
    }

    @Override
    public void onTagsEdited(List tags) {
        Log.d(TAG, "Tags edited");

        // List.equals compares element by element in order, so a save starts only when the lists
        // differ: [a, b] against [a, b] does nothing, while [b, a] or [a, b, b] starts a
        // TagsSaveTask.
        if (!document.getTags().equals(tags)) {
            new TagsSaveTask(this, activity, tags).execute();
        }
    }

    /**
     * Helper method for adding/updating tags.
     * Remove old tags for the document
     * Add a new set of tags to the document
     */
    private void replaceTags(Context context, long documentId, List currentTags, List tags) {
        // delete the old list of document tags
        context.getContentResolver().delete(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI,
                "fk_document_local_id =?",
                new String[]{Long.toString(documentId)});

        // create a set for document tags
        for (String tag : (List<String>) tags) {
            // The delete above runs before any insert so the new rows are not removed with the old
            // ones; an empty tags list therefore leaves the document with no tag rows. Each entry,
            // duplicates included, becomes its own insert of the document id and tag text.
            ContentValues values = new ContentValues(2);
            values.put("fk_document_local_id", documentId);
            values.put("tag", tag);
            context.getContentResolver().insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, values);
        }
    }
}
