/*
 * Shows a spinner dialog that cannot be cancelled while it resets the local database and then
 * starts a fresh sync. Once the dialog is shown, a background task cancels any running sync, waits
 * for it to finish, and deletes all data through CLEAR_ALL_URI. Back on the main thread, the
 * dialog dismisses itself and asks the activity to sync again. The host must be a BaseActivity.
 */
package com.evmetor.ui.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.ui.BaseActivity;

public class DatabaseResetDialogFragment extends DialogFragment {

    static final String logTag = DatabaseResetDialogFragment.class.getSimpleName();

    public static DatabaseResetDialogFragment newInstance() {
        DatabaseResetDialogFragment dialog = new DatabaseResetDialogFragment();
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), getTheme());
        dialog.setMessage(getString(R.string.resetting_database));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                startReset();
            }
        });

        return dialog;
    }

    private void startReset() {
        // If the dialog is shown after the fragment was detached, it is simply closed and no reset
        // happens.
        if (! isAdded()) {
            dismissAllowingStateLoss();
            return;
        }

        // The cast requires a BaseActivity host. The activity is captured on the main thread so
        // the background task can reach its sync service and content resolver.
        final BaseActivity activity = (BaseActivity) getActivity();
        EvmetorApplication.getEventsLogger().logResetDatabase();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncService syncService = activity.getSyncService();
                if (syncService != null) {
                    syncService.cancel(true);
                    // waitUntilFinished blocks the background thread, so the delete runs only
                    // after any running sync has stopped.
                    syncService.waitUntilFinished();
                }

                activity.getContentResolver().delete(EvmetorContentProvider.CLEAR_ALL_URI, null, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // State loss is allowed because the task may finish after the activity has saved
                // its state.
                dismissAllowingStateLoss();
                // Sync restarts only after the delete has completed, so it begins from the emptied
                // database.
                activity.startSync();
            }
        }.execute();
    }

}
