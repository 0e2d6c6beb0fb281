/*
 * Shows the settings page and saves each change straight to ConfigManager. Three switches write
 * their flag on every toggle. Three rows open dialogs: reset the local database, clear downloaded
 * files, or choose the files folder. The clear, folder-choice and export dialogs get this fragment
 * as their target, and their successful results come back through onActivityResult. A chosen
 * folder leads to a migration prompt. The other results refresh the size title and the folder
 * label. configManager must be set in onAttach before any of this runs.
 */
package com.evmetor.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.util.ConfigManager;
import com.evmetor.util.FileUtils;
import com.evmetor.util.UIUtils;

import java.io.File;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept as fields because onActivityResult rewrites both texts after a dialog finishes, long
     * after onCreateView has returned.
     */
    private TextView clearFilesTitleView;
    private TextView filesFolderDescriptionView;
    /**
     * Taken from the application in onAttach; every switch, row and dialog here reads or writes
     * through it.
     */
    private ConfigManager configManager;

    public SettingsFragment() {
    }

    public static Fragment createInstance() {
        Fragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the manager is ready when the switch states and
        // folder paths are read there.
        configManager = EvmetorApplication.getConfigurationManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        clearFilesTitleView = rootView.findViewById(R.id.clearFilesTitle);
        // The title is the resource string with the folder size appended. The folder is measured
        // each time the view is built.
        clearFilesTitleView.setText(getActivity().getText(R.string.clear_downloaded_files) + getFilesFolderSizeText());

        Switch syncOnLoadSwitch = rootView.findViewById(R.id.syncOnLoadSwitchView);
        // The saved state is applied before the listener is attached, so showing the stored value
        // does not write it back through setSyncOnLoad.
        syncOnLoadSwitch.setChecked(configManager.isSyncOnLoad());
        syncOnLoadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // No save step exists; each toggle is stored at once.
                configManager.setSyncOnLoad(isChecked);
            }
        });

        Switch downloadFilesOnSyncSwitch = rootView.findViewById(R.id.downloadFilesOnSyncSwitchView);
        // Same order as above: load the value first, then listen.
        downloadFilesOnSyncSwitch.setChecked(configManager.isDownloadFilesOnSync());
        downloadFilesOnSyncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configManager.setDownloadFilesOnSync(isChecked);
            }
        });

        Switch abTestingSwitch = rootView.findViewById(R.id.abTestingSwitchView);
        abTestingSwitch.setChecked(configManager.isABTestingEnabled());
        abTestingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configManager.setABTestingEnabled(isChecked);
            }
        });

        // Both rows, and the folder row below, go to onClick, which chooses the dialog by view id.
        rootView.findViewById(R.id.resetLocalDbView).setOnClickListener(this);
        rootView.findViewById(R.id.clearFilesView).setOnClickListener(this);

        View filesFolderSelectionView = rootView.findViewById(R.id.filesFolderSelectionView);
        filesFolderDescriptionView = rootView.findViewById(R.id.filesFolderSelectionView_description);
        filesFolderSelectionView.setOnClickListener(this);
        // Labels the folder that is already configured as either device storage or SD card.
        updateFilesFolderDescription(configManager.getCurrentFilesFolder());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the toolbar up arrow would never reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity rather than popping this fragment, so the tabs
                // screen is left as a whole.
                NavUtils.navigateUpFromSameTask(getActivity());
                handled = true;
                break;
            default:
                break;
        }

        // Items not handled here fall through to Fragment's default, which returns false.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {

        // A click can arrive after the fragment is detached; the dialog builders below need
        // getActivity(), so they are skipped then.
        if (!isAdded()) {
            return;
        }

        switch (v.getId()) {

            case R.id.resetLocalDbView:
                showResetLocalDbDialog();
                break;
            case R.id.filesFolderSelectionView:
                showFilesFolderSelectionDialog();
                break;
            case R.id.clearFilesView:
                showClearFilesDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (!isAdded()) {
            return;
        }

        // Only RESULT_OK acts; a cancelled dialog leaves both texts as they were.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case FilesFolderSelectionDialogFragment.REQUEST_CODE:
                    // The folder-choice dialog returns the picked path in the "storage_folder"
                    // extra; a different folder leads to a confirmation prompt.
                    confirmFilesFolderMigration(new File(data.getStringExtra("storage_folder")));
                    break;
                // Clearing changes the size, and an export follows a folder change, so both the
                // size title and the folder label are rebuilt.
                case ClearFilesDialogFragment.REQUEST_CODE:
                case FilesExportDialogFragment.REQUEST_CODE:
                    clearFilesTitleView.setText(getActivity().getText(R.string.clear_downloaded_files) + getFilesFolderSizeText());
                    updateFilesFolderDescription(configManager.getCurrentFilesFolder());
                    break;
            }
        }

    }

    private void updateFilesFolderDescription(File filesFolder) {
        int filesFolderDescription;
        // Any folder that is not equal to the non-removable one is labelled as SD card.
        // File.equals compares paths, not file contents.
        if (filesFolder.equals(configManager.getNonRemovableFilesFolder())) {
            filesFolderDescription = R.string.files_folder_selection_device;
        } else {
            filesFolderDescription = R.string.files_folder_selection_sd_card;
        }

        filesFolderDescriptionView.setText(filesFolderDescription);
    }

    private void showResetLocalDbDialog() {
        // Two steps: this alert only asks for confirmation. The OK button then shows
        // DatabaseResetDialogFragment through the activity's fragment manager with no target, so
        // no result from it comes back here.
        new AlertDialog.Builder(getActivity()).
                setMessage(R.string.reset_local_database)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        DatabaseResetDialogFragment resetDialog = DatabaseResetDialogFragment.newInstance();
                        resetDialog.show(getActivity().getSupportFragmentManager(), DatabaseResetDialogFragment.logTag);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        .create()
                        .show();
    }

    private void showClearFilesDialog() {
        new AlertDialog.Builder(getActivity()).
                setTitle(R.string.clear_local_files_title).
                setMessage(R.string.clear_local_files_message).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // This fragment is passed as the target together with the current folder.
                        // onActivityResult then handles this dialog's REQUEST_CODE by refreshing
                        // the size.
                        ClearFilesDialogFragment d = ClearFilesDialogFragment.newInstance(SettingsFragment.this, configManager.getCurrentFilesFolder());
                        d.show(getFragmentManager(), ClearFilesDialogFragment.logTag);

                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).
                create().
                show();
    }

    private void showFilesFolderSelectionDialog() {
        // This fragment is passed so the picked folder can return through onActivityResult under
        // this dialog's REQUEST_CODE.
        FilesFolderSelectionDialogFragment d = FilesFolderSelectionDialogFragment.newInstance(this);
        d.show(getFragmentManager(), FilesFolderSelectionDialogFragment.logTag);
    }

    private void confirmFilesFolderMigration(final File newFolder) {

        final File currentFilesFolder = configManager.getCurrentFilesFolder();
        // Picking the folder already in use does nothing: no prompt and no export.
        if (!currentFilesFolder.equals(newFolder)) {
            //We need to move the files
            new AlertDialog.Builder(getActivity()).
                    setTitle(R.string.files_folder_selection_migration_dialog_title).
                    setMessage(R.string.files_folder_selection_migration_dialog_message).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            //Save the new files folder path
                            configManager.setFilesFolder(newFolder);

                            // currentFilesFolder was captured before setFilesFolder ran, so the
                            // export still gets the old folder as its source while ConfigManager
                            // already names the new one.
                            FilesExportDialogFragment d = FilesExportDialogFragment.newInstance(SettingsFragment.this, currentFilesFolder, newFolder);
                            d.show(getFragmentManager(), FilesExportDialogFragment.FRAGMENT_TAG);


                        }
                    }).
                    setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).
                    create().
                    show();
        }

    }

    private String getFilesFolderSizeText() {

        // Measures the current folder and formats it with UIUtils. The " - " prefix lets the
        // result be appended directly to the clear-files title.
        return " - " + UIUtils.toHumanString(FileUtils.getFolderSize(configManager.getCurrentFilesFolder()));

    }
}
