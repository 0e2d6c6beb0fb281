/*
 * Drives the document details screen: it loads a document from its content Uri, pushes the
 * document and its identifier types to the view, and turns view requests into downloads, file
 * deletions, file attachments and tag saves. run() starts the document observer. Each load passes
 * through applyDocument, which stores the document, updates the view, may ask the listener to open
 * the primary file, and only then starts the identifiers observer. The document field and the
 * listener are read by most callbacks, so setListener and a first load must come before file or
 * tag actions. Download outcomes come back through the OnFileDownloadCallback methods this class
 * implements.
 */
package com.evmetor.ui.document.document_details;

import android.app.Activity;
import android.content.ContentUris;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.DocumentIdentifiersObserverInteractor;
import com.evmetor.interactor.DocumentObserverInteractor;
import com.evmetor.interactor.DocumentTagsEditInteractor;
import com.evmetor.interactor.FileDeleteInteractor;
import com.evmetor.interactor.FileInsertFromRemoteURIInteractor;
import com.evmetor.interactor.EvmetorFileDownloaderInteractor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.model.DocumentX;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

import java.util.List;
import java.util.SortedMap;

public class DocumentDetailsPresenterImpl implements DocumentDetailsPresenter,
        EvmetorFileDownloaderInteractor.OnFileDownloadCallback {
    private static final String TAG = DocumentDetailsPresenterImpl.class.getSimpleName();

    private final Activity activity;
    private final Uri documentUri;
    private final DocumentObserverInteractor documentObserver;
    private final DocumentIdentifiersObserverInteractor identifiersObserver;
    private final DocumentTagsEditInteractor tagsEditInteractor;
    private final FileDeleteInteractor fileDeleteInteractor;
    private final FileInsertFromRemoteURIInteractor fileInsertInteractor;

    private final DocumentDetailsView view;
    /**
     * Shared downloader from the application. This presenter passes itself as the callback when it
     * starts a download, so results arrive in onFileDownloaded and onFileDownloadFailure.
     */
    private final EvmetorFileDownloaderInteractor downloader = EvmetorApplication.getDownloader();

    /**
     * Receives open and cleared-binary requests. It is dereferenced without a null check, so it
     * must be set before a document loads or a file is cleared.
     */
    private DocumentDetailsListener listener;
    /**
     * Latest loaded document, null until the first load finishes. onTagsEdited, onFileDownloaded
     * and the identifiers callback all read it.
     */
    private DocumentX document;

    public DocumentDetailsPresenterImpl(final Activity activity,
                                        RequestsFactoryEx requestsFactory,
                                        final DocumentDetailsView view,
                                        LoaderManager loaderManager,
                                        final Uri documentUri) {
        this.activity = activity;
        this.view = view;
        this.documentUri = documentUri;

        // Each finished load of the document Uri is routed to applyDocument.
        documentObserver = new DocumentObserverInteractor(activity, loaderManager, 4245436);
        documentObserver.setCallback(new DocumentObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int id, DocumentX doc) {
                applyDocument(doc);
            }
        });

        identifiersObserver = new DocumentIdentifiersObserverInteractor(activity, loaderManager, 147834);
        identifiersObserver.setCallback(new DocumentIdentifiersObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int id, SortedMap<String, String> identifiers) {
                // Passes the document field, which applyDocument has already set before it started
                // this observer.
                view.setDocumentIdentifierTypes(document, identifiers);
            }

            @Override
            public void onLoadReset(int id) {
            }
        });

        tagsEditInteractor = new DocumentTagsEditInteractor(activity, requestsFactory);
        fileDeleteInteractor = new FileDeleteInteractor(activity, requestsFactory);
        fileInsertInteractor = new FileInsertFromRemoteURIInteractor(activity, requestsFactory);
    }

    @Override
    public void attachFileToDocument(final Uri file) {
        Log.d(TAG, "Picked file: " + file);
        // Only failures are handled here; a successful insert needs no action.
        fileInsertInteractor.execute(new FileInsertFromRemoteURIInteractor.Params(documentUri, null, file),
                new FileInsertFromRemoteURIInteractor.CallbackAdapter() {
                    @Override
                    public void onFailure(Exception ex) {
                        // Rethrowing lets the catch clauses pick a message by exception type. The
                        // three known insert errors each get their own message; anything else is
                        // shown as unknown, logged and reported to NewRelic.
                        try {
                            throw ex;
                        } catch (FileInsertFromRemoteURIInteractor.DuplicatedFileForDocumentException dffd) {
                            view.showErrorMessage(R.string.error_duplicated_file);
                        } catch (FileInsertFromRemoteURIInteractor.EmptyFileException efe) {
                            view.showErrorMessage(R.string.pdf_error_pdf_invalid);
                        } catch (FileInsertFromRemoteURIInteractor.FileTooBigException ftbe) {
                            view.showErrorMessage(R.string.error_file_too_big);
                        } catch (Exception unknown) {
                            view.showErrorMessage(R.string.error_unknown);
                            Log.e(TAG, "Could not copy handle picked file " + file, unknown);
                            NewRelic.recordHandledException(unknown);
                        }
                    }

                    @Override
                    public void onSuccess(Uri result) {
                    }
                }
        );
    }

    @Override
    public void run() {
        // Only the document observer starts here; the identifiers observer waits until
        // applyDocument has a document.
        documentObserver.init(documentUri);
    }

    @Override
    public void onCancelDownloadRequested(final DocumentFile file) {
        downloader.cancelDownload(file.getRemoteId());
    }

    @Override
    public void onClearFileBinaryFromDeviceRequested(final DocumentFile file) {
        EvmetorApplication.getEventsLogger().logDeleteFile();
        downloader.clearFileBinary(file);
        listener.onFileBinaryCleared(file);
    }

    @Override
    public void onDeleteFileConfirmed(final DocumentFile file) {
        // Builds the file row Uri by appending the local id; for example, local id 12 gives
        // FILES_CONTENT_URI followed by /12.
        final Uri fileUri = ContentUris.withAppendedId(
                EvmetorContentProvider.FILES_CONTENT_URI, file.getFileLocalId());
        fileDeleteInteractor.execute(fileUri, new FileDeleteInteractor.CallbackAdapter() {
            @Override
            public void onSuccess(Void result) {
                view.showFileDeletedMessage();
                // After the row is deleted, the binary is removed through the same path as a
                // manual clear, which also logs a delete event and notifies the listener.
                onClearFileBinaryFromDeviceRequested(file);
            }
        });
    }

    @Override
    public void onDeleteFileRequested(final DocumentFile file) {
        view.showDeleteFileConfirmationDialog(file);
    }

    @Override
    public void onDownloadFileRequested(final DocumentFile file) {
        EvmetorApplication.getEventsLogger().logDownloadPDF();
        // The physical file name travels with the request and comes back in the callbacks, where
        // it is used to find the file again.
        downloader.downloadFileAsync(file.getRemoteId(), file.getPhysicalFileName(), this);
    }

    @Override
    public void onFileDownloadFailure(String physicalFileName) {
        // The file name is ignored; any failure shows the same short toast.
        Toast.makeText(activity, R.string.error_file_download, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFileDownloaded(String physicalFileName) {
        // Looks the file up in the currently loaded document. If it is no longer there, nothing is
        // opened.
        DocumentFile file = document.getFiles().getFile(physicalFileName);
        if (file != null) {
            listener.onOpenDocumentPdfInternallyIfNothingLoaded(file);
        }
    }

    @Override
    public void onOpenDocumentPdfExternally(final DocumentFile file) {
        EvmetorApplication.getEventsLogger().logOpenPDFExternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfExternally(file);
    }

    @Override
    public void onOpenDocumentPdfInternally(DocumentFile file) {
        EvmetorApplication.getEventsLogger().logOpenPDFInternally(PlatformUtils.getConnectionTypeString(activity));
        listener.onOpenDocumentPdfInternallyFromDocumentDetails(file);
    }

    @Override
    public void onTagsEdited(List<String> newTags) {
        // Unchanged tags skip the save request entirely.
        if (document.getTags().equals(newTags)) {
            // Nothing to do.
            return;
        }

        tagsEditInteractor.execute(new DocumentTagsEditInteractor.Params(documentUri, newTags), new DocumentTagsEditInteractor.CallbackAdapter() {
            @Override
            public void onFailure(Exception ex) {
                Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Could not save updated tags", ex);
                NewRelic.recordHandledException(ex);
            }

            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "Tags edited");
            }
        });
    }

    @Override
    public void setListener(DocumentDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Runs for each finished document load, including reloads, so the view and the identifiers
     * observer are refreshed each time.
     */
    private void applyDocument(final DocumentX doc) {
        document = doc;
        view.setDocumentX(doc);

        final DocumentFile file = doc.getPrimaryFile();
        // Only a primary file whose download state equals PROGRESS_DOWNLOADED is offered for
        // opening. A missing primary file, or one not yet downloaded, is skipped.
        if (file != null && FilesTable.PROGRESS_DOWNLOADED == file.getDownloadState().intValue()) {
            // try opening the pdf if no other pdf is loaded yet
            listener.onOpenDocumentPdfInternallyIfNothingLoaded(file);
        }

        // Started after document is assigned because the identifiers callback hands that field to
        // the view.
        identifiersObserver.init(null);
    }
}
