/*
 * Shows a progress dialog while a PdfDownloadTask fetches the PDF at the uri given to newInstance.
 * The host activity must implement PdfDownloadListener, which receives the outcomes. onResume
 * starts the task once and passes on the result of a finished task. Cancelling the dialog cancels
 * the task and sends the activity back.
 */
package com.evmetor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.util.FileUtils;

import unnamed.PdfDownloadTask;

public class PdfUriIntentHandlerDialogFragment extends DialogFragment {
    private static final String LOG_TAG = PdfUriIntentHandlerDialogFragment.class.getSimpleName();
    static final String FRAGMENT_TAG = PdfUriIntentHandlerDialogFragment.class.getSimpleName();

    /**
     * Set in onAttach from the host activity; the cast there makes implementing the interface a
     * precondition.
     */
    private PdfDownloadListener downloadListener;
    /**
     * Created lazily on the first onResume and kept for later resumes of this instance, so the
     * download is not restarted each time.
     */
    private PdfDownloadTask downloadTask;

    public static PdfUriIntentHandlerDialogFragment newInstance(Uri fileUri) {
        PdfUriIntentHandlerDialogFragment downloadDialog = new PdfUriIntentHandlerDialogFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onResume when the task is started.
        args.putParcelable("fileUri", fileUri);
        downloadDialog.setArguments(args);
        return downloadDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            downloadListener = (PdfDownloadListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the interface the host activity is missing.
            throw new ClassCastException(activity.toString()
                    + " activity must implement PDFDownloadListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog only shows a message; progress and results come from the task.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fetching_pdf_file));
        return progressDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished task has its result delivered on resume. When no task exists yet, a new task is
        // started from the uri argument; a running task is left to continue.
        if (downloadTask != null && downloadTask.isFinished()) {
            PdfDownloadTask.deliverResult(downloadTask);
        } else if (downloadTask == null) {
            downloadTask = new PdfDownloadTask(this);
            Uri fileUri = getArguments().getParcelable("fileUri");
            downloadTask.execute(fileUri);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (downloadTask != null) {
            // Stops the download before the activity is sent back, so a cancelled dialog leads to
            // no further work.
            downloadTask.cancel(true);
        }
        // Guarded because getActivity() returns null once the fragment has been detached.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    private boolean isHttpUri(@NonNull Uri pdfFileUri) {
        String scheme = pdfFileUri.getScheme();
        return scheme.equals("http") || scheme.equals("https");
    }

    private Uri findDocumentForFile(@NonNull Activity activity, @NonNull Uri pdfFileUri) {
        Cursor cursor = null;

        try {
            String sha1 = FileUtils.getStreamSha1(activity.getContentResolver().openInputStream(pdfFileUri));
            cursor = activity.getContentResolver().query(
                    EvmetorContentProvider.FILES_CONTENT_URI,
                    new String[]{"fk_document_local_id"},
                    "file_hash=?",
                    new String[]{sha1},
                    null);
            if (cursor.moveToFirst()) {
                long documentId = cursor.getLong(cursor.getColumnIndex("fk_document_local_id"));
                return ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, documentId);
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not get file hash", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Outcomes a host activity must handle: wrong file type, download failure, a local file ready
     * to import, or an existing document to open.
     */
    public interface PdfDownloadListener {
        void onNotAPdfError(Exception error);
        void onPdfDownloadError(Exception error);
        void startImportingPdfFile(@NonNull Uri localFileUri);
        void openDocument(@NonNull Uri documentUri);
    }
}
