/*
 * Dialog that asks for a folder name, either to create a folder or to rename one, and returns it
 * to the target fragment. newInstance picks the mode: a null current name means create and targets
 * REQUEST_CODE_NEW; otherwise the name is prefilled and REQUEST_CODE_EDIT is used. On OK the
 * handler trims the input and checks it against existing names with a content provider query in
 * checkNameAvailable. Only when that check passes does it deliver through the target fragment's
 * onActivityResult and dismiss. Cancelling notifies the target with RESULT_CANCELED.
 */
package com.evmetor.ui.library_navigation.folder_operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.FoldersTable;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class NewFolderNameDialogFragment extends DialogFragment  implements TraceFieldInterface {

    public static final String RESULT_FOLDER_NAME = "folder_name";
    /**
     * Its value is also the literal argument key that holds the parent folder id or the renamed
     * folder id.
     */
    public static final String RESULT_LOCAL_FOLDER_ID = "keyFolderLocalId";
    public static final int REQUEST_CODE_NEW = 15736117;
    public static final int REQUEST_CODE_EDIT = 15736118;
    public static final String KEY_CURRENT_FOLDER_NAME = "keyCurrentFolderName";

    public static final String FRAGMENT_TAG = NewFolderNameDialogFragment.class.getSimpleName();

    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    /**
     * groupLocalId is stored in every case; folderLocalId is optional and, when given, is the
     * parent for a new folder or the folder being renamed.
     */
    public static NewFolderNameDialogFragment newInstance(Fragment targetFragment, long groupLocalId, Long folderLocalId, String currentName){
        Bundle args = new Bundle();
        NewFolderNameDialogFragment fragment = new NewFolderNameDialogFragment();
        args.putLong("keyGroupLocalId", groupLocalId);
        if(folderLocalId != null) {
            args.putLong("keyFolderLocalId", folderLocalId);
        }

        if (currentName == null) {
            fragment.setTargetFragment(targetFragment, REQUEST_CODE_NEW);
        } else {
            args.putString(KEY_CURRENT_FOLDER_NAME, currentName);
            fragment.setTargetFragment(targetFragment, REQUEST_CODE_EDIT);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only when the fragment is attached, the query returns a cursor, and no folder
     * in the same group with the same parent already has this exact name. The id under
     * "keyFolderLocalId" is the parent when creating and the renamed folder when renaming.
     */
    private boolean checkNameAvailable(String name) {
        if(!isAdded()){
            return false;
        }

        String[] args = null;
        String[] projection = new String[] { "_folder_id" };
        StringBuilder selection = new StringBuilder();

        Bundle bundle = getArguments();
        String parentLocalFolderId = null;
        // With no id, or with the NON_FOLDER_LOCAL_ID marker, the check runs among top-level
        // folders.
        boolean hasParentId = bundle.containsKey("keyFolderLocalId")
                && !FoldersTable.NON_FOLDER_LOCAL_ID.equals(bundle.getLong("keyFolderLocalId"));
        if(hasParentId){
            parentLocalFolderId = String.valueOf(bundle.getLong("keyFolderLocalId"));
        }

        // Example, creating "Papers" in group 3 under folder 12: selection group_local_id =? AND
        // name =? AND parent_local_id =? with args 3, Papers, 12.
        selection.append("group_local_id =? AND ");
        selection.append("name =? ");

        if (parentLocalFolderId != null) {
            // IS in the rename subquery lets a NULL parent match NULL, so a top-level folder is
            // compared with other top-level folders. The renamed folder itself could match only
            // with an unchanged name, and the click handler dismisses before that case reaches
            // this query.
            selection.append(" AND ");
            // When renaming, the siblings are the folders sharing the renamed folder's parent.
            selection.append(bundle.containsKey(KEY_CURRENT_FOLDER_NAME)
                    ? "parent_local_id IS (SELECT parent_local_id FROM folders_table WHERE _folder_id = ?) "
                    : "parent_local_id =? ");
            args = new String[] {
                    String.valueOf(bundle.getLong("keyGroupLocalId")),
                    name,
                    parentLocalFolderId
            };
        } else {
            // Top-level folders need IS NULL because = never matches NULL in SQL.
            selection.append(" AND ");
            selection.append("parent_local_id IS NULL");
            args = new String[] {
                    String.valueOf(bundle.getLong("keyGroupLocalId")),
                    name
            };
        }

        // The finally block closes the cursor on every return path.
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(EvmetorContentProvider.FOLDERS_CONTENT_URI,
                    projection,
                    selection.toString(),
                    args,
                    null
            );
            // A null cursor counts as unavailable, so the user sees the name-exists message.
            return cursor != null && cursor.getCount() == 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void deliverNewFolderResult(String folderName) {
        Intent result = new Intent();
        result.putExtra(RESULT_FOLDER_NAME, folderName);
        // The target fragment is set in newInstance; the dialog dismisses itself after delivering.
        getTargetFragment().onActivityResult(REQUEST_CODE_NEW, Activity.RESULT_OK, result);
        this.dismiss();
    }

    private void deliverEditedFolderResult(String folderName, long folderLocalId) {
        Intent result = new Intent();
        result.putExtra(RESULT_FOLDER_NAME, folderName);
        // The id is the one stored under the same key in the arguments.
        result.putExtra(RESULT_LOCAL_FOLDER_ID, folderLocalId);
        getTargetFragment().onActivityResult(REQUEST_CODE_EDIT, Activity.RESULT_OK, result);
        this.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // Cancels are reported under REQUEST_CODE_NEW with an empty intent, in either mode.
        getTargetFragment().onActivityResult(REQUEST_CODE_NEW, Activity.RESULT_CANCELED, new Intent());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        final String currentFolderName = bundle.getString(KEY_CURRENT_FOLDER_NAME);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View contentView = inflater.inflate(R.layout.dialog_new_folder, null);
        final EditText editText = contentView.findViewById(R.id.folderNameEditText);

        int titleResid;
        // The mode here is decided with isEmpty; in edit mode the cursor is placed after the
        // prefilled name.
        if (TextUtils.isEmpty(currentFolderName)) {
            titleResid = R.string.new_folder;
        } else {
            titleResid = R.string.edit_folder;
            editText.setText(currentFolderName);
            editText.setSelection(currentFolderName.length());
        }

        PlatformUtils.requestFocusAndShowKeyboard(editText);
        editText.setHint(getString(R.string.folder_name));


        // Both buttons get null listeners here; the positive one is wired in onShow instead.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setView(contentView)
            .setTitle(getString(titleResid))
            .setPositiveButton(getActivity().getString(R.string.ok), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .create();

        // call the positive button onclick
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the button view's own listener replaces the dialog's default click
                // handling, so the dialog stays open when the name is rejected.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order: an unchanged name closes with no result, an empty
                        // name warns, a free name is delivered, and a taken name warns. For
                        // example, renaming " Work " to "Work" closes without a result.
                        String name = editText.getText().toString().trim();

                        if(!TextUtils.isEmpty(currentFolderName) && currentFolderName.trim().equals(name)){
                            dismiss();
                        }else if(TextUtils.isEmpty(name.trim())){
                            Toast.makeText(getActivity(), R.string.error_empty_folder_name, Toast.LENGTH_SHORT).show();
                        }else if(checkNameAvailable(name)){
                            if (TextUtils.isEmpty(currentFolderName)) {
                                deliverNewFolderResult(name);
                            } else {
                                // In edit mode the renamed folder's id is read from the arguments
                                // and sent back with the new name.
                                long folderLocalId = bundle.getLong("keyFolderLocalId");
                                deliverEditedFolderResult(name, folderLocalId);
                            }

                            dismiss();
                        }else{
                            Toast.makeText(getActivity(), R.string.folder_name_exists, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        return dialog;

    }
}
