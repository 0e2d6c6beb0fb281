/*
 * Drives the form for creating a new document. onActivityCreated starts loaders for the type and
 * identifier choice lists and fills the form. onSaveEdits logs the event, reads the form and
 * inserts the document as CONFIRMED. When a source file URI or a file name was given, that file is
 * attached before the listener is told the document exists. An empty list from either loader
 * leads, on the next frame, to the listener's not-yet-synced callback. The listener is used
 * without null checks, so setListener must come first.
 */
package com.evmetor.ui.document.document_form;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.interactor.DocumentIdentifiersObserverInteractor;
import com.evmetor.interactor.DocumentInsertInteractor;
import com.evmetor.interactor.DocumentTypesObserverInteractor;
import com.evmetor.interactor.FileInsertFromRemoteURIInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Person;
import com.evmetor.util.PlatformUtils;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class DocumentFormCreatePresenterImpl implements DocumentFormPresenter {

    private final DocumentFormView view;
    /**
     * Optional starting values for the form; when null, a blank document of type "journal" is
     * shown instead.
     */
    private final DocumentX document;
    private final DocumentIdentifiersObserverInteractor identifiersInteractor;
    private final FileInsertFromRemoteURIInteractor fileInsertInteractor;

    private final DocumentTypesObserverInteractor typesInteractor;
    private final @Nullable
    String fileName;
    private DocumentFormListener listener;
    private final DocumentInsertInteractor insertInteractor;
    /**
     * Source of the file to attach, not the URI of the document being created. If both this and
     * fileName are null, no attachment step runs.
     */
    private final @Nullable Uri documentUri;

    private static final String TAG = DocumentFormCreatePresenterImpl.class.getSimpleName();

    public DocumentFormCreatePresenterImpl(final Context context, LoaderManager loaderManager,
                                           RequestsFactoryEx requestsFactory, DocumentFormView view, @Nullable DocumentX document,
                                           @Nullable String fileName, @Nullable Uri documentUri) {
        this.view = view;
        this.fileName = fileName;
        this.documentUri = documentUri;
        this.document = document;

        // The two observers use different loader ids so they do not replace each other's loader in
        // the shared LoaderManager.
        identifiersInteractor = new DocumentIdentifiersObserverInteractor(context, loaderManager, 75632);
        identifiersInteractor.setCallback(new DocumentIdentifiersObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, SortedMap<String, String> identifiersText) {
                // An empty identifier list, like an empty type list below, goes to the
                // not-yet-synced path instead of being passed to the view.
                if(identifiersText.size()==0){
                    handleEmptyDomain();
                }
                else {
                    forwardIdentifierDomain(identifiersText);
                }
            }
        });

        typesInteractor = new DocumentTypesObserverInteractor(context, loaderManager, 23457);
        typesInteractor.setCallback(new DocumentTypesObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, SortedMap<String, String> typesText) {
                if(typesText.size()==0){
                    handleEmptyDomain();
                }
                else {
                    forwardTypesDomain(typesText);
                }
            }
        });

        insertInteractor = new DocumentInsertInteractor(context, requestsFactory);
        fileInsertInteractor = new FileInsertFromRemoteURIInteractor(context, requestsFactory);
    }


    private void handleEmptyDomain() {
        notifyEditBeforeSync();
    }

    private void forwardIdentifierDomain(SortedMap<String, String> identifiersText) {
        showIdentifierDomain(identifiersText);
    }

    private void forwardTypesDomain(SortedMap<String, String> typesText) {
        showTypesDomain(typesText);
    }

    private void insertDocumentFromForm() {

        DocumentX document = view.getDocumentFromForm();

        // read the fields entered in the form
        final String title = document.getTitle();
        final List<Person> authors = document.getAuthors();
        final List<String> tags = document.getTags();
        final String abstractText = document.getAbstract();
        final String type = document.getType();
        final String publicationName = document.getSource();
        final String volume = document.getVolume();
        final Integer year = document.getYear();
        final String numberOfCurrentIssue = document.getIssue();
        final String pages = document.getPages();
        final List<String> urls = document.getUrls();
        final Map<String, String> identifiers = document.getIdentifiers();

        // Only these fields count: if all are blank, the save silently does nothing, with no error
        // and no listener call. Authors and type are not checked, so a form holding only authors
        // is not saved. The title must be non-null because it is trimmed, and a title of only
        // spaces counts as blank.
        if (TextUtils.isEmpty(title.trim())
                && TextUtils.isEmpty(abstractText)
                && TextUtils.isEmpty(publicationName)
                && TextUtils.isEmpty(volume)
                && null == year
                && TextUtils.isEmpty(numberOfCurrentIssue)
                && TextUtils.isEmpty(pages)
                && identifiers.isEmpty()
                && tags.isEmpty()
                && urls.isEmpty()) {
            return;
        }

        // The new document is stored directly with metadata state CONFIRMED.
        DocumentInsertInteractor.Params params =
                new DocumentInsertInteractor.Params(0L, null, title, authors, tags,
                        abstractText, type, publicationName, volume, year,
                        numberOfCurrentIssue, pages, identifiers, urls,
                        DocumentX.MetadataState.CONFIRMED);

        insertInteractor.execute(params, new DocumentInsertInteractor.CallbackAdapter() {

            @Override
            public void onSuccess(final Uri documentUri) {
                // The outer class is named to reach the source-file field, because this callback's
                // parameter, the new document's URI, shadows it. The attachment step runs when
                // either the source URI or the file name is set.
                if(DocumentFormCreatePresenterImpl.this.documentUri ==null && fileName ==null) {
                    // document without attachments
                    listener.onDocumentCreated(documentUri);
                }
                else{
                    // attach the file before opening the document
                    insertFileFromUri(documentUri);
                }
            }

            @Override
            public void onFailure(Exception error) {
                // On insert failure the listener is not called; only a generic error is shown.
                Log.e(TAG, "Could not document", error);
                view.showError(R.string.error_unknown);
            }

        });
    }

    /**
     * The parameter is the newly created document, while this.documentUri is the file source; both
     * go into the params together with fileName.
     */
    private void insertFileFromUri(final Uri documentUri) {
        fileInsertInteractor.execute(
                new FileInsertFromRemoteURIInteractor.Params(documentUri, fileName, this.documentUri),
                new FileInsertFromRemoteURIInteractor.CallbackAdapter() {
                    @Override
                    public void onSuccess(Uri fileUri) {
                        listener.onDocumentCreated(documentUri);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // The error is rethrown only to dispatch on its type. An empty or
                        // oversized file still opens the new document and then shows a specific
                        // error. Any other error shows a generic message, and the listener is not
                        // told of the document even though it was already inserted.
                        try {
                            Log.e(TAG, "Could not insert file", error);
                            throw error;
                        } catch (FileInsertFromRemoteURIInteractor.EmptyFileException e) {
                            listener.onDocumentCreated(documentUri);
                            view.showError(R.string.pdf_error_pdf_invalid);
                        } catch (FileInsertFromRemoteURIInteractor.FileTooBigException e) {
                            listener.onDocumentCreated(documentUri);
                            view.showError(R.string.error_file_too_big);
                        } catch (Exception e) {
                            view.showError(R.string.error_unknown);
                        }
                    }
                });
    }

    private void showIdentifierDomain(SortedMap<String, String> identifiersDomain) {
        view.onIdentifierDomainLoaded(identifiersDomain);
    }

    private void showTypesDomain(SortedMap<String, String> typesDomain){
        view.onTypesDomainLoaded(typesDomain);
    }


    private void notifyEditBeforeSync() {
        // Each empty list posts its own call, so if both loaders return empty lists the listener
        // is notified twice.
        PlatformUtils.executeInNextFrame(new Runnable() {
            @Override
            public void run() {
                listener.onTryingToEditDocumentWhenNotYetSynched();
            }
        });
    }

    @Override
    public void onSaveEdits() {
        // The source is chosen by the source URI alone, not by fileName. It is logged before the
        // insert, so a save later skipped for an empty form is still counted.
        String source = documentUri != null ? "FromPdfFile" : "Manual";
        EvmetorApplication.getEventsLogger().logDocumentAdded(source);

        insertDocumentFromForm();
    }

    @Override
    public void onDiscardEdits() {
        listener.onDocCreateFormDiscarded();
    }

    @Override
    public void setListener(DocumentFormListener l) {
        listener = l;
    }

    @Override
    public void onOpenDocument() {
        // Passes the source-file URI held in the field, which may be null, not the URI of a
        // document created by this form.
        listener.onViewDocumentFromDocumentForm(documentUri);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        typesInteractor.init(null);
        identifiersInteractor.init(null);


        // Force fields population
        if(view.getDocumentFromForm()==null){
            // The form is filled only when it holds no document yet, so values already in it are
            // not overwritten. A new form starts with type "journal".
            if (document == null) {
                DocumentX.Builder builder = new DocumentX.Builder()
                        .setType("journal");
                view.onDocumentLoaded(builder.build());
            }
            else{
                view.onDocumentLoaded(document);
            }
        }
    }
}
