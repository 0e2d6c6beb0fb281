/*
 * Loads a document's note annotation and the user's profile through two loaders, and saves edits
 * through insert or update tasks. The loader callbacks and tasks read and write this object's
 * fields through the static accessors. A save needs profile and document to have been set by those
 * loaders first. Results and errors go back to the view.
 */
package com.evmetor.ui.document_note;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.content.ProfileX;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.DocumentX;
import com.evmetor.util.HtmlToRichTextConverter;

import unnamed.AnnotationNoteLoaderCallbacks;
import unnamed.InsertAnnotationNoteTask;
import unnamed.ProfileLoaderCallbacks;
import unnamed.UpdateAnnotationNoteTask;

public class DocumentNotesPresenterImpl implements DocumentNotesPresenter {
    private static final String TAG = DocumentNotesPresenterImpl.class.getSimpleName();
    private final Context context;
    private final DocumentNotesView view;
    private final LoaderManager loaderManager;
    private final Uri documentUri;
    private ProfileX profile;
    private DocumentX document;

    // Accessors used by the loader callbacks and tasks
    public static ProfileX setProfile(DocumentNotesPresenterImpl presenter, ProfileX profile) {
        presenter.profile = profile;
        return profile;
    }

    public static DocumentX getDocument(DocumentNotesPresenterImpl presenter) {
        return presenter.document;
    }

    public static DocumentX setDocument(DocumentNotesPresenterImpl presenter, DocumentX document) {
        presenter.document = document;
        return document;
    }

    public static ProfileX getProfile(DocumentNotesPresenterImpl presenter) {
        return presenter.profile;
    }

    public static Context getContext(DocumentNotesPresenterImpl presenter) {
        return presenter.context;
    }

    public static Uri getDocumentUri(DocumentNotesPresenterImpl presenter) {
        return presenter.documentUri;
    }

    public static DocumentNotesView getView(DocumentNotesPresenterImpl presenter) {
        return presenter.view;
    }

    public DocumentNotesPresenterImpl(Context context, DocumentNotesView view, LoaderManager loaderManager,
                                      Uri documentUri) {
        // Keeps the application context rather than the given one, so the presenter does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.view = view;
        this.loaderManager = loaderManager;
        this.documentUri = documentUri;
    }

    @Override
    public void run() {
        // Both loader ids must stay distinct. initLoader reuses an existing loader with the same
        // id, so calling run again does not start duplicates.
        loaderManager.initLoader(31231, null, new AnnotationNoteLoaderCallbacks(this, null));
        loaderManager.initLoader(31232, null, new ProfileLoaderCallbacks(this, null));
    }

    @Override
    public void saveDocumentNote(String htmlEdits) {
        Log.i(TAG, "Saving document annotation note edits " + htmlEdits);
        // If the profile loader has not finished, the save is dropped and the view gets an error.
        if (profile == null) {
            Log.w(TAG, "Me Profile was not loaded yet");
            view.onError(R.string.editor_notes_could_not_save, new IllegalStateException("Me Profile was not " +
                    "loaded yet"));
            return;
        }
        try {
            // Reduces the editor HTML to a limited form before storing it.
            String noteText = HtmlToRichTextConverter.toLimitedHtml(htmlEdits);
            final AnnotationX noteAnnotation = document.getNoteAnnotation();
            // An existing note annotation is updated. Otherwise a new one is inserted, unless the
            // converted text is exactly a single space.
            if (noteAnnotation != null) {
                updateNote(noteText, noteAnnotation);
            } else if (!noteText.equals(" ")) {
                insertNote(noteText);
            }
        } catch (HtmlToRichTextConverter.HtmlToRichTextConverterException e) {
            Crashlytics.getInstance().core.logException(e);
            Log.w(TAG, "Could not clean html to rich text", e);
            view.onError(R.string.editor_notes_could_not_save, e);
        }
    }

    private void insertNote(String noteText) {
        Log.i(TAG, "Inserting annotation: " + noteText);
        // Analytics are tracked only when a new note is added, not on updates.
        EvmetorApplication.getAnalyticsManager().trackAnnotationNoteAdded();
        new InsertAnnotationNoteTask(this, context, noteText).execute();
    }

    private void updateNote(String noteText, final AnnotationX annotation) {
        Log.i(TAG, "Updating annotation: " + noteText);
        new UpdateAnnotationNoteTask(this, context, annotation, noteText).execute();
    }
}
