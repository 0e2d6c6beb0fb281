/*
 * Shows a spinner dialog that cannot be cancelled while it empties the files folder passed in its
 * arguments and marks the file records as not downloaded. The work starts once the dialog is shown
 * and runs on an AsyncTask background thread. When the task finishes, the dialog dismisses itself
 * and reports RESULT_OK to its target fragment under REQUEST_CODE.
 */
package com.evmetor.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.util.FileUtils;

import java.io.File;

public class ClearFilesDialogFragment extends DialogFragment {

    /**
     * Used both when the target is set and when the result is reported back, so the target can
     * tell this result apart from others.
     */
    public static final int REQUEST_CODE = 341075;

    static final String logTag = ClearFilesDialogFragment.class.getSimpleName();

    public static ClearFilesDialogFragment newInstance(Fragment target, File filesFolder) {
        ClearFilesDialogFragment dialog = new ClearFilesDialogFragment();
        dialog.setTargetFragment(target, REQUEST_CODE);
        Bundle arguments = new Bundle();
        // The folder is kept as a path string in the arguments so that it survives fragment
        // recreation; doInBackground reads it back.
        arguments.putString("files_path", filesFolder.toString());
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the fragment and the dialog are made non-cancellable, so neither back nor an
        // outside touch can close the dialog while files are being deleted.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.clearing_files));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing begins only once the dialog is on screen, so the spinner is already
                // visible while the work runs.
                startClearing();
            }
        });

        return dialog;
    }

    private void startClearing() {
        if (!isAdded()) {
            dismissAllowingStateLoss();
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            private FragmentActivity activity;

            @Override
            protected void onPreExecute() {
                // The activity is read on the main thread before the background work starts. If it
                // is null, nothing is deleted or updated, but onPostExecute still runs.
                activity = getActivity();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (activity == null) {
                    return null;
                }

                EvmetorApplication.getEventsLogger().logClearAllPDF();
                FileUtils.deleteFolderContents(new File(getArguments().getString("files_path")));

                ContentValues vals = new ContentValues();
                // Sets download_progress to PROGRESS_NOT_DOWNLOADED through the files URI, with no
                // selection passed, so that records no longer claim files that have just been
                // deleted.
                vals.put("download_progress", FilesTable.PROGRESS_NOT_DOWNLOADED);
                if (activity != null) {
                    activity.getContentResolver().update(EvmetorContentProvider.FILES_CONTENT_URI, vals, null, null);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // If the fragment is no longer attached, the dialog is not dismissed here and no
                // result is sent.
                if (!isAdded()) {
                    return;
                }

                dismissAllowingStateLoss();

                // The intent carries no extras; the target only learns that clearing has finished.
                getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent());
            }
        }.execute();
    }

}
