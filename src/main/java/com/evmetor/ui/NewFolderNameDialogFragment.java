/*
 * Shows a dialog that asks for a new folder name in a group, optionally under a parent folder, and
 * hands the name back to a target fragment through onActivityResult. newInstance stores the group
 * id and the optional parent id in the arguments and registers the target with REQUEST_CODE.
 * FolderNameShowListener wires the buttons once the dialog is shown. Create validates the trimmed
 * name with EvmetorModel, then queries the folders provider for a clash before delivering
 * RESULT_OK with the name. Cancel or back delivers RESULT_CANCELED with an empty intent.
 */
package com.evmetor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.EvmetorModel;
import com.evmetor.util.ToastUtils;

/**
 * A Dialog Fragment displaying a folder name text input
 */
public class NewFolderNameDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = NewFolderNameDialogFragment.class.getSimpleName();

    /**
     * Used both as the target's request code and as the code passed to the target's
     * onActivityResult, so the target can tell this result apart.
     */
    public static final int REQUEST_CODE = 15736117;

    /**
     * Extra key under which the chosen name is returned in the RESULT_OK intent.
     */
    public static final String RESULT_FOLDER_NAME = "folder_name";

    private static final String KEY_GROUP_LOCAL_ID = "keyGroupLocalId";
    /**
     * Absent from the arguments when the folder goes at the group's root.
     */
    private static final String KEY_PARENT_LOCAL_ID = "keyParentFolderLocalId";


    /**
     * The framework recreates the fragment through this no-argument constructor, so all state must
     * travel in the arguments.
     */
    public NewFolderNameDialogFragment() {
        // required constructor
    }


    /**
     * @param parentFolderLocalId optional. If null, new folder is created at Root level of the Group
     * @return the created fragment. IMPORTANT NOTE: the responsibility to "show" DialogFragment is not on this method
     */
    public static NewFolderNameDialogFragment newInstance(Fragment fragment, long groupLocalId, Long parentFolderLocalId) {
        Bundle args = new Bundle();
        args.putLong(KEY_GROUP_LOCAL_ID, groupLocalId);

        // Stored only when given, since putLong cannot hold null; isFolderNameAvailable tests
        // containsKey to tell root from a parent.
        if (parentFolderLocalId != null) {
            args.putLong(KEY_PARENT_LOCAL_ID, parentFolderLocalId);
        }

        NewFolderNameDialogFragment fragment2 = new NewFolderNameDialogFragment();
        fragment2.setTargetFragment(fragment, REQUEST_CODE);
        fragment2.setArguments(args);

        return fragment2;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the parent layout.
        View contentView = inflater.inflate(R.layout.fragment_folder_name_input, null);

        final EditText folderNameInput = (EditText) contentView.findViewById(R.id.et_folder_name);
        folderNameInput.setHint(getString(R.string.title_hint_new_folder));

        // The positive button gets a null listener here and a real one on show. That keeps the
        // dialog open when the name is rejected, since a builder-set button click would dismiss
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setTitle(getString(R.string.title_activity_create_folder))
                .setPositiveButton(getActivity().getString(R.string.button_create_folders), null)
                .setNegativeButton(getString(R.string.button_cancel), null)
                .create();

        // create the button click listeners
        dialog.setOnShowListener(new FolderNameShowListener(this, dialog, folderNameInput));

        return dialog;
    }


    /**
     * Checks that no folder with the given name exists under the same parent in the group.
     *
     * @param folderName the folder name to check
     * @return true if the name is available
     */
    private boolean isFolderNameAvailable(String folderName) {
        Cursor cursor = null;
        boolean result = false;

        // When the fragment is not added, result stays false and the name counts as unavailable.
        if (isAdded()) {
            Bundle args = getArguments();

            String parentLocalId = null;
            if (args.containsKey(KEY_PARENT_LOCAL_ID)) {
                parentLocalId = String.valueOf(args.getLong(KEY_PARENT_LOCAL_ID));
            }

            StringBuilder selection = new StringBuilder();
            selection.append("group_local_id =? AND ").append("name =? ");
            String[] selectionArg;

            // parent can be a Root
            if (parentLocalId != null) {
                selection.append(" AND ").append("parent_local_id =? ");
                selectionArg = new String[]{String.valueOf(args.getLong(KEY_GROUP_LOCAL_ID)), folderName, parentLocalId};

            } else {
                // in the case the folderLocalId was not defined, the parent is considered ROOT (no parent)
                selection.append(" AND ").append("parent_local_id IS NULL");
                selectionArg = new String[]{String.valueOf(args.getLong(KEY_GROUP_LOCAL_ID)), folderName};
            }

            try {
                String projection[] = new String[]{"_folder_id"};

                cursor = getActivity().getContentResolver().query(EvmetorContentProvider.FOLDERS_CONTENT_URI, projection,
                        selection.toString(), selectionArg, null);

                // A null cursor also yields false, so a failed query blocks creation rather than
                // allowing a possible duplicate.
                result = cursor != null && cursor.getCount() == 0;

            } finally {
                // Closed on every path, including when counting throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reports cancellation with an empty intent so the target always receives a non-null data
        // argument.
        getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
    }


    // private api
    private void deliverFolderName(String folderName) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_FOLDER_NAME, folderName);
        // Goes straight to the target fragment's onActivityResult, not through the activity.
        getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, resultIntent);
        dismiss();
    }

    /**
     * This will receive prepared click actions for Positive and Negative buttons
     */
    protected static class FolderNameShowListener implements DialogInterface.OnShowListener {
        private AlertDialog dialog;
        private EditText editor;
        private NewFolderNameDialogFragment dialogParent;


        public FolderNameShowListener(NewFolderNameDialogFragment dialogParent, AlertDialog dialog, EditText editor) {
            this.dialogParent = dialogParent;
            this.dialog = dialog;
            this.editor = editor;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The buttons exist only once the dialog is shown, which is why they are wired in
            // onShow.
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The trimmed text is what gets validated, queried and delivered; for example
                    // "  Tax " becomes "Tax".
                    String folderName = editor.getText().toString().trim();

                    // A null response means the name passed validation; any text returned is shown
                    // as the error toast.
                    CharSequence response = EvmetorModel.folderNameError(dialogParent.getActivity(), folderName);

                    if (response == null) {
                        // On any failure the dialog stays open so the user can edit the name.
                        if (dialogParent.isFolderNameAvailable(folderName)) {
                            dialog.dismiss();
                            dialogParent.deliverFolderName(folderName);
                        } else {
                            // display warning
                            ToastUtils.show(dialogParent.getActivity(), dialogParent.getResources().getString(R.string.toast_title_folder_already_exists,
                                    folderName), ToastUtils.Style.DANGER);
                        }
                    } else {
                        // display warning
                        ToastUtils.show(dialogParent.getActivity(), response, ToastUtils.Style.DANGER);
                    }
                }
            });

            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() rather than dismiss() routes through the fragment's onCancel, so
                    // the target receives RESULT_CANCELED.
                    dialog.cancel();
                }
            });
        }
    }
}
