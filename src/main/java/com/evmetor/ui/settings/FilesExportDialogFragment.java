/*
 * Shows an indeterminate progress dialog while a background job moves each document's file from
 * one folder to another, then reports back to the target fragment. The move starts from the
 * dialog's show listener. runExportTask checks that the fragment is still added, and the job then
 * walks every row of the files table, copies each existing file, deletes the old one and sets the
 * row's download progress from whether the new file exists. When the job finishes, the target
 * fragment gets onActivityResult with REQUEST_CODE and RESULT_OK, and the dialog dismisses itself
 * if it is still added.
 */
package com.evmetor.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evmetor.R;
import com.evmetor.database.FilesTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.ui.AsyncJob;
import com.evmetor.util.FileUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.File;
import java.io.IOException;

@Instrumented
public class FilesExportDialogFragment extends DialogFragment implements TraceFieldInterface {
    public static final String LOG_TAG = FilesExportDialogFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = FilesExportDialogFragment.class.getSimpleName();
    public static final int REQUEST_CODE = 795563;
    public Trace _nr_trace;

    /**
     * The folders are stored as path strings in the arguments so the show listener can rebuild
     * them as Files; the fragment passed in becomes the target that receives the result.
     */
    public static FilesExportDialogFragment newInstance(Fragment fragment, File fromFolder, File toFolder) {
        FilesExportDialogFragment instance = new FilesExportDialogFragment();
        instance.setTargetFragment(fragment, REQUEST_CODE);
        final Bundle args = new Bundle();
        args.putString("from_path", fromFolder.toString());
        args.putString("to_path", toFolder.toString());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    // Accessor used from the dialog's show listener
    public static void exportFiles(FilesExportDialogFragment instance, File fromFolder, File toFolder) {
        instance.runExportTask(fromFolder, toFolder);
    }

    public final void runExportTask(final File fromFolder, final File toFolder) {
        // If the dialog is shown after the fragment is detached, it closes without moving
        // anything.
        if (!isAdded()){
            dismissAllowingStateLoss();
            return;
        }
        new AsyncJob<Void>() {
            @Override public Void doInBackground() {
                moveFiles(FilesExportDialogFragment.this, fromFolder, toFolder);
                return null;
            }

            @Override public void consumeResult(Void v) {
                // RESULT_OK is sent even when some copies failed, because moveFile only logs those
                // failures.
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent());
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }.execute();
    }

    // Accessor used from the background job
    public static void moveFiles(FilesExportDialogFragment instance, File oldDir, File newDir) {
        instance.moveAllFiles(oldDir, newDir);
    }


    public final void moveAllFiles(File oldDir, File newDir) {

        // This runs on the background job; if the fragment was detached in the meantime, nothing
        // is moved because there is no activity to supply the resolver.
        if (!isAdded()) {
            return;
        }

        ContentResolver contentResolver = getActivity().getContentResolver();

        Cursor cursor = null;

        try {
            // With no selection, every row of the files table is visited.
            cursor = contentResolver.query(EvmetorContentProvider.FILES_CONTENT_URI, new String[] {
                    "fk_document_local_id", "file_system_name"
            }, null, null, null);

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                final long documentId = cursor.getLong(cursor.getColumnIndex("fk_document_local_id"));
                final String fileName = cursor.getString(cursor.getColumnIndex("file_system_name"));

                // Only the stored file name is used; it is joined to the old folder and to the new
                // folder to build the two paths.
                final File oldFile = new File(oldDir, fileName);
                final File newFile = new File(newDir, fileName);

                moveFile(contentResolver, documentId, oldFile, newFile);

                cursor.moveToNext();
            }
        } finally {
            // The cursor is closed even if a move throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final void moveFile(final ContentResolver contentResolver, final long documentId, final File oldFile, final File newFile) {

        // Copy first, then delete: a failed copy leaves the old file in place and is only logged.
        // If the file is missing from the old folder nothing is copied, but its row is still
        // updated.
        if (oldFile.exists()) {
            try {
                Log.d(LOG_TAG, "Moving " + oldFile.toString() + " to " + newFile.toString());
                FileUtils.copyFile(oldFile, newFile);
                // The result of delete is not checked, and a leftover old file does not change the
                // progress written below.
                oldFile.delete();

            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to move " + oldFile.toString() + " to " + newFile.toString(), e);
            }
        }
        // Progress depends only on the new location; for example, a missing source with no copy
        // already in the new folder marks the row as not downloaded.
        updateDownloadProgress(contentResolver, documentId, newFile.exists() ? FilesTable.PROGRESS_DOWNLOADED : FilesTable.PROGRESS_NOT_DOWNLOADED);
    }

    public final void updateDownloadProgress(ContentResolver contentResolver, long documentId, int progress){
        ContentValues values = new ContentValues();
        values.put("download_progress", progress);
        // Matches by document id, so every files row with that document id gets the same progress.
        contentResolver.update(EvmetorContentProvider.FILES_CONTENT_URI, values, "fk_document_local_id =?",
                new String[]{String.valueOf(documentId)});
    }


    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.moving_files));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The move starts in onShow rather than in onCreateDialog, so it begins only once the
        // dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FilesExportDialogFragment.exportFiles(FilesExportDialogFragment.this, new File(getArguments().getString("from_path")), new File(getArguments().getString("to_path")));
            }
        });

        return dialog;
    }

    @Override public void onStop() {
        super.onStop();
    }

}
