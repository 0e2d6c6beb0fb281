/*
 * Uploads a PDF from a content uri and then asks the server to extract its metadata, keeping the
 * request in flight in one field. startMetadataExtractionProcess picks the step: it uploads when
 * no file id exists yet and extracts otherwise, and a successful upload chains straight into
 * extraction. onStop cancels an unfinished request, and onStart restarts a cancelled one, resuming
 * at extraction when the upload had already finished. Outcomes go to the view as progress, results
 * or an error, and to the listener through notifyListener. enterDetailsManually and onDiscard
 * cancel any running work and end the flow.
 */
package com.evmetor.ui.document_data_extraction_pdf;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Document;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

public class DataExtractionPdfPresenterImpl implements DataExtractionPdfPresenter {

    public final Activity activity;
    public final DataExtractionView view;
    public final RequestsFactoryEx requestsFactory;
    public final Uri fileUri;
    /**
     * This holds the request currently in flight. The extraction callbacks clear it on success and
     * on failure, and the upload failure callback clears it too. The cancel callbacks leave it set
     * so that onStart can detect the cancellation.
     */
    public Request request;
    /**
     * A non-null id means the upload finished, so a restart skips straight to extraction.
     */
    public String uploadedFileId;
    public DataExtractionPresenterListener listener;

    public DataExtractionPdfPresenterImpl(Activity activity,
                                          DataExtractionView view,
                                          RequestsFactoryEx requestsFactory,
                                          Uri fileUri) {
        this.activity = activity;
        this.view = view;
        this.requestsFactory = requestsFactory;
        this.fileUri = fileUri;
    }

    @Override
    public void onStart() {
        // Only a request cancelled by onStop restarts here, because the onCancelled callbacks only
        // log and keep the field. A finished or failed request has been cleared and does not
        // restart.
        if (request != null && request.isCancelled()) {
            startMetadataExtractionProcess();
        }
    }

    @Override
    public void onStop() {
        // Requests that have already completed are not cancelled, so their results still arrive.
        if (request != null && !request.isDone()) {
            request.cancel();
        }
    }

    @Override
    public void run() {
        startMetadataExtractionProcess();
    }

    @Override
    public void setListener(DataExtractionPresenterListener listener) {
        this.listener = listener;
    }

    @Override
    public void startMetadataExtractionProcess() {
        if (uploadedFileId == null) {
            uploadFile();
        } else {
            extractMetadata();
        }
    }

    /**
     * Any running work is cancelled and forgotten. The listener then receives a null document,
     * together with the uploaded file id if the upload had finished.
     */
    @Override
    public void enterDetailsManually() {
        if (request != null) {
            if (!request.isDone()) {
                request.cancel();
            }
            request = null;
        }
        notifyListener(null);
    }

    /**
     * The listener is optional here; with none set, the result is dropped.
     */
    public final void notifyListener(DocumentX document) {
        if (listener != null) {
            listener.onDataExtractionFinished(document, fileUri, uploadedFileId);
        }
    }

    /**
     * A fresh stream is opened from fileUri for each attempt. If opening it fails, no request is
     * built, the error is reported and the method returns without running anything.
     */
    public final void extractMetadata() {
        view.onExtractingMetadata();

        Request<Document> extractMetadataRequest = null;

        try {
            extractMetadataRequest = requestsFactory.newGetDataExtractionRequest(activity.getContentResolver().openInputStream(fileUri));
            this.request = extractMetadataRequest;
        } catch (FileNotFoundException e) {
            logExtractionError(e);
        }

        if (extractMetadataRequest == null) {
            logExtractionError(new EvmetorException("Data extraction request failed"));
            return;
        }

        extractMetadataRequest.runAsync(new Request.RequestCallback<Document>() {

            @Override
            public void onSuccess(Document document, Uri redirectionLocation, Date serverDate) {
                // Clearing the field first makes onStart and onStop ignore this finished request.
                request = null;
                DocumentX documentX = DocumentX.fromDocument(document);
                handleExtractionResult(documentX);
            }

            @Override
            public void onCancelled() {
                // request is left set so onStart can see that it was cancelled and start again.
                Log.d(TAG, "metadata extract request canceled");
            }

            @Override
            public void onFailure(EvmetorException e) {
                request = null;
                try {
                    // Rethrowing sorts the failure by type. HttpResponseException must be caught
                    // before its supertype EvmetorException.
                    throw e;
                } catch (HttpResponseException ex) {
                    // An unsupported file type is reported as "no results" rather than as an error
                    if (ex.httpReturnCode == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) {
                        handleExtractionResult(null);
                    } else {
                        logExtractionError(e);
                    }
                } catch (EvmetorException ex) {
                    logExtractionError(e);
                }
            }
        });
    }

    /**
     * Failures are logged as an "Error" event and shown in the view; the listener is not notified,
     * so the flow stays open for a retry, manual entry or a discard.
     */
    public final void logExtractionError(Exception exception) {
        Log.e(TAG, "Problem extracting metadata", exception);
        EvmetorApplication.getEventsLogger().logMetadataLookup("Error");
        view.onMetadataExtractionError();
    }

    /**
     * A null document means no results. This covers an unsupported file type (HTTP 415), which is
     * logged as "Fail" rather than "Error". Both branches then notify the listener.
     */
    public final void handleExtractionResult(final DocumentX documentX) {
        if (documentX != null) {
            EvmetorApplication.getEventsLogger().logMetadataLookup("Success");
            view.onMetadataExtractionResults();
        } else {
            EvmetorApplication.getEventsLogger().logMetadataLookup("Fail");
            view.onMetadataExtractionNoResults();
        }
        notifyListener(documentX);
    }

    /**
     * The content type is fixed to PDF. The catch covers failures to open the stream as well as
     * failures to build or start the request, and each is reported as an extraction error.
     */
    public final void uploadFile() {
        view.onUploadingFile();

        try {
            InputStream localFile = activity.getContentResolver().openInputStream(fileUri);
            request = requestsFactory.newPostFileContentBinaryRequest("application/pdf", localFile);
            request.runAsync(new Request.RequestCallback<String>() {
                @Override
                public void onSuccess(String result, Uri redirectionLocation, Date serverDate) {
                    // The id is stored before extraction starts, so a stop and start during
                    // extraction does not upload the file again.
                    uploadedFileId = result;
                    extractMetadata();
                }

                @Override
                public void onCancelled() {
                    Log.d(TAG, "upload file request canceled");
                }

                @Override
                public void onFailure(EvmetorException e) {
                    request = null;
                    logExtractionError(e);
                }
            });
        } catch (Exception e) {
            logExtractionError(e);
        }
    }

    @Override
    public void onDiscard() {
        // The discard is logged and any unfinished request is cancelled; the listener is then
        // told, so it must have been set.
        EvmetorApplication.getEventsLogger().logMetadataLookup("Cancel");
        if (request != null && !request.isDone()) {
            request.cancel();
            request = null;
        }
        listener.onDataExtractionDiscarded();
    }
}
