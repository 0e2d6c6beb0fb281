/*
 * Runs the lookup of an incoming pdf under a progress dialog. onResume starts a DownloadTask that,
 * off the main thread, downloads web uris into the cache, keeps other uris as they are, and looks
 * up the file's SHA-1 hash among stored files. The task keeps the result, and onPostExecute hands
 * it on only while the fragment is resumed; otherwise the next onResume finds the finished task
 * and replays it. notifyListener picks one PdfDownloadListener callback, clears the downloadTask
 * field and dismisses the dialog.
 */
package com.evmetor.ui.document_data_extraction_pdf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.RemotePdfBinaryDownloaderInteractor;
import com.evmetor.util.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Handles pdf uris passed through intents.
 * Web uris are downloaded first; the resulting local file is then checked against existing documents
 * and the outcome is reported to the {@link PdfDownloadListener}.
 */
public class PdfUriIntentHandlerDialogFragment extends DialogFragment {

    private static final String LOG_TAG = PdfUriIntentHandlerDialogFragment.class.getSimpleName();
    static final String DIALOG_TAG = PdfUriIntentHandlerDialogFragment.class.getSimpleName();

    private final RemotePdfBinaryDownloaderInteractor downloader = new RemotePdfBinaryDownloaderInteractor();


    /**
     * Set from the host activity in onAttach and called only from notifyListener.
     */
    private PdfDownloadListener listener;
    /**
     * Null before the first resume and again once a result has been delivered; shared by onResume,
     * onCancel and the task itself.
     */
    private DownloadTask downloadTask;

    public static PdfUriIntentHandlerDialogFragment newInstance(Uri fileUri) {
        Bundle args = new Bundle();
        args.putParcelable("fileUri", fileUri);

        PdfUriIntentHandlerDialogFragment fragment = new PdfUriIntentHandlerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (PdfDownloadListener) activity;
        } catch (ClassCastException e) {
            // The host activity must implement PdfDownloadListener, or attaching fails with this
            // message.
            throw new ClassCastException(activity.toString() + " activity must implement PDFDownloadListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.downloading));
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A task that has not finished, for example one still running when the fragment paused, is
        // cancelled and replaced, so the download starts over and only the new task reports. A
        // finished task only replays its stored result.
        if (downloadTask == null || !downloadTask.isFinished()) {
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            downloadTask = new DownloadTask();
            // Reads the uri stored by newInstance under the same fileUri key.
            downloadTask.execute((Uri) getArguments().getParcelable("fileUri"));
        } else {
            downloadTask.notifyListener();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        // Cancelling the dialog stops any running task and passes a back press to the host, but
        // only while the fragment is still attached.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    private boolean isHttpUri(Uri uri) {
        String scheme = uri.getScheme();

        return scheme.equals("http") || scheme.equals("https");
    }

    /**
     * Hashes the file's content with SHA-1 and queries the files table for a row with that hash.
     * On a match it returns the documents uri with the row's document id appended; for example, id
     * 42 gives the documents uri ending in /42. No match or any exception returns null, which the
     * caller treats as a new document.
     */
    private Uri findExistingDocumentUri(Activity activity, Uri u) {
        Cursor c = null;
        try {
            InputStream is = activity.getContentResolver().openInputStream(u);
            String hash = FileUtils.getStreamSha1(is);

            c = activity.getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI, new String[]{"fk_document_local_id"}, "file_hash=?", new String[]{hash}, null);
            // With several matching rows, only the first is used.
            if (c.moveToFirst()) {
                long old_doc_id = c.getLong(c.getColumnIndex("fk_document_local_id"));
                return ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, old_doc_id);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not get file hash", e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Public interface that should be implemented by calling classes
     */
    public interface PdfDownloadListener {
        void onPdfDownloadError(Exception e);

        void onDocumentAlreadyExists(Uri documentUri);

        void onDocumentDoesNotExist(Uri localFileUri);

        void onNotAPdfError(Exception e);
    }

    /**
     * Its fields are written in doInBackground and read on the main thread after completion, so
     * they hold the outcome between onPostExecute and a later replay.
     */
    class DownloadTask extends AsyncTask<Uri, Integer, Void> {
        private Uri localUri;
        private Uri existingDocumentUri;
        private Exception error;

        private DownloadTask() {
        }

        @Override
        protected Void doInBackground(Uri... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        protected Void downloadFile(Uri... params) {
            try {
                Activity activity = getActivity();
                Uri uri = params[0];

                // Every web import is downloaded to the same importing_temp.pdf in the cache;
                // non-web uris, such as the cache copies made by DataExtractionPdfActivity, are
                // used directly.
                localUri = isHttpUri(uri) ?
                        downloader.executeBlocking(uri, new File(activity.getCacheDir(), "importing_temp.pdf")) :
                        uri;

                existingDocumentUri = findExistingDocumentUri(activity, localUri);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error when downloading pdf file from web", e);
                error = e;
            }
            return null;
        }

        protected void handleResult(Void result) {
            super.onPostExecute(result);
            // When the fragment is not resumed, the result waits; onResume then sees a finished
            // task and calls notifyListener.
            if (isResumed()) {
                notifyListener();
            }
        }

        private void notifyListener() {
            // Clearing the field first means a later onResume starts a new task rather than
            // replaying this one.
            downloadTask = null;

            if (error != null) {
                try {
                    // The stored error is rethrown only to dispatch by type: NotPdfException goes
                    // to onNotAPdfError and any other exception to onPdfDownloadError. An error
                    // wins over a found document.
                    throw error;
                } catch (NotPdfException e) {
                    listener.onNotAPdfError(error);
                } catch (Exception e) {
                    listener.onPdfDownloadError(error);
                }
            } else if (existingDocumentUri != null) {
                EvmetorApplication.getEventsLogger().logPdfFileOpenedViaIntent("Existing document");
                listener.onDocumentAlreadyExists(existingDocumentUri);
            } else {
                EvmetorApplication.getEventsLogger().logPdfFileOpenedViaIntent("New document");
                listener.onDocumentDoesNotExist(localUri);
            }

            // The dialog is dismissed only after a callback has run.
            dismiss();

        }

        public boolean isFinished() {
            // Only a task whose result has been handed to onPostExecute counts, not one that has
            // its local uri but is still hashing.
            return getStatus() == Status.FINISHED;
        }

    }

    /**
     * Caught in notifyListener to choose onNotAPdfError.
     */
    class NotPdfException extends Exception {
    }
}
