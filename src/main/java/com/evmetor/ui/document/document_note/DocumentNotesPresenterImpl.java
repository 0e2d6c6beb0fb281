/*
 * Loads and saves a document's note. run() starts two observers: one for the current user's
 * profile, which is stored in meProfile, and one for the document at documentUri, whose notes are
 * passed to the view. saveDocumentNote refuses to save until the profile has loaded. It then
 * reduces the HTML to a limited form and sends a Document that carries only the notes to the
 * update interactor. A missing profile or a conversion failure reaches the view as error_unknown.
 */
package com.evmetor.ui.document.document_note;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.app.LoaderManager;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.DocumentObserverInteractor;
import com.evmetor.interactor.DocumentUpdateInteractor;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.interactor.ProfileObserverInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Profile;
import com.evmetor.util.HtmlToRichTextConverter;
import com.newrelic.agent.android.NewRelic;

public class DocumentNotesPresenterImpl implements DocumentNotesPresenter {

    public final DocumentNotesView view;

    public final Uri documentUri;

    public final DocumentObserverInteractor documentObserver;
    public final ProfileObserverInteractor profileObserver;

    public final DocumentUpdateInteractor documentUpdater;

    /**
     * Null until the profile observer first delivers; in this file it is only checked as the
     * condition for saving, and its contents are not read.
     */
    public Profile meProfile;

    public DocumentNotesPresenterImpl(Context context, final DocumentNotesView view,
            LoaderManager loaderManager, RequestsFactoryEx requestsFactory, Uri documentUri) {
        this.view = view;
        this.documentUri = documentUri;

        profileObserver = new ProfileObserverInteractor(context, loaderManager,
                76754);
        // onNoResult and onLoadReset do nothing, so a profile that has already loaded is kept.
        profileObserver.setCallback(new LoaderObserverInteractor.Callback<Profile>() {
            @Override
            public void onLoadFinished(int loaderId, Profile meProfile) {
                setMeProfile(meProfile);
            }

            @Override
            public void onNoResult() {

            }

            @Override
            public void onLoadReset(int loaderId) {

            }
        });

        documentObserver = new DocumentObserverInteractor(context, loaderManager,
                985575684);
        documentObserver.setCallback(new DocumentObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, DocumentX document) {
                showDocumentNote(document);
            }
        });

        documentUpdater = new DocumentUpdateInteractor(context, requestsFactory);
    }

    /**
     * The notes may be null; the view turns null into empty text.
     */
    public final void showDocumentNote(DocumentX document) {
        view.onDocumentNoteLoaded(document.getNotes());
    }

    public final void setMeProfile(Profile meProfile) {
        this.meProfile = meProfile;
    }

    @Override
    public void run() {
        // Both observers start only here, so a save attempted before run() has delivered the
        // profile always fails the meProfile check.
        profileObserver.init(EvmetorContentProvider.PROFILE_ME_CONTENT_URI);

        documentObserver.init(documentUri);
    }

    @Override
    public void saveDocumentNote(String newDocumentNote) {
        Log.i(TAG, "Saving document annotation note edits " + newDocumentNote);

        // The note is not kept for later: the caller gets an error, and this call sends nothing.
        if (meProfile == null) {
            String errorMessage = "Me Profile was not loaded yet";
            Log.w(TAG, errorMessage);

            view.onError(R.string.error_unknown, new IllegalStateException(errorMessage));
            return;
        }

        try {
            // If the conversion throws, nothing is sent and the error goes to the view.
            newDocumentNote = HtmlToRichTextConverter.toLimitedHtml(newDocumentNote);

            // Only the notes are set on this Document; every other field keeps the builder's
            // default.
            Document document = new Document.Builder()
                    .setNotes(newDocumentNote)
                    .build();

            // No callback is passed, so the outcome of the update is never reported back to the
            // view.
            documentUpdater.execute(
                    new DocumentUpdateInteractor.Params(documentUri, document, null, null));
        } catch (HtmlToRichTextConverter.HtmlToRichTextConverterException e) {
            NewRelic.recordHandledException(e);
            Log.w(TAG, "Could not clean html to rich text", e);

            view.onError(R.string.error_unknown, e);
        }
    }

    public static final String TAG = DocumentNotesPresenterImpl.class.getSimpleName();
}
