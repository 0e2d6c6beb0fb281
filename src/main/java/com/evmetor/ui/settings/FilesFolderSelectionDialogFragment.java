/*
 * Dialog that lets the user choose where files are stored, either the built-in device folder or a
 * removable SD card. Each option row is shown only when its folder can be read. The row's radio
 * button is checked when that folder is the current one, and the row shows the folder's free
 * space. If neither folder is available, the view animator switches to its other child. Checking a
 * radio button sends the chosen path to the target fragment through onActivityResult and dismisses
 * the dialog. While resumed, a media mount and unmount receiver refreshes the options one second
 * after each broadcast.
 */
package com.evmetor.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.util.ConfigManager;
import com.evmetor.util.FileUtils;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;

import java.io.File;

public class FilesFolderSelectionDialogFragment extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request code given to the target, both when the target is set and with the result.
     */
    public static final int REQUEST_CODE = 731946;
    /**
     * Extra key under which the chosen folder is sent back as a path string.
     */
    public static final String RESULT_EXTRA_FILES_FOLDER = "storage_folder";

    static final String logTag = FilesFolderSelectionDialogFragment.class.getSimpleName();

    private ConfigManager configManager;

    private ViewAnimator storageViewSwitcher;
    private ViewGroup deviceViewGroup;
    private RadioButton deviceRadioButton;
    private TextView deviceFreeSpaceView;
    private ViewGroup sdViewGroup;
    private RadioButton sdRadioButton;
    private TextView sdFreeSpaceView;

    /**
     * Built once in onCreate and registered on each resume. The file data scheme is needed because
     * media broadcasts carry a file URI, and a filter without a data scheme would not match them.
     */
    private IntentFilter mediaIntentFilter;

    public static FilesFolderSelectionDialogFragment newInstance(Fragment target) {
        FilesFolderSelectionDialogFragment dialog = new FilesFolderSelectionDialogFragment();
        dialog.setTargetFragment(target, REQUEST_CODE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configManager = EvmetorApplication.getConfigurationManager();

        mediaIntentFilter = new IntentFilter();
        mediaIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaIntentFilter.addDataScheme("file");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so refreshes happen only while the
        // dialog is in the foreground.
        getActivity().registerReceiver(mediaReceiver, mediaIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mediaReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_storage_selection, null);

        storageViewSwitcher = view.findViewById(R.id.storageSelectionViewSwitcher);
        deviceViewGroup = view.findViewById(R.id.storageSelectionDeviceViewGroup);
        deviceRadioButton = view.findViewById(R.id.storageSelectionDeviceRadioBtn);
        sdViewGroup = view.findViewById(R.id.storageSelectionSdViewGroup);
        sdRadioButton = view.findViewById(R.id.storageSelectionSdRadioBtn);
        deviceFreeSpaceView = view.findViewById(R.id.storageSelectionDeviceFreeSpace);
        sdFreeSpaceView = view.findViewById(R.id.storageSelectionSdFreeSpace);

        // The option rows are filled before the dialog is built from the view.
        refreshStorageOptions();

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
    }

    private void refreshStorageOptions() {
        boolean hasStorage = false;

        File currentFilesFolder = configManager.getCurrentFilesFolder();
        File deviceStorageFolder = configManager.getNonRemovableFilesFolder();
        File sdCard = PlatformUtils.getRemovableSdCardPath(getActivity());

        // The device row's visibility depends on the device folder itself being readable.
        if (deviceStorageFolder.canRead()) {
            hasStorage = true;

            deviceViewGroup.setVisibility(View.VISIBLE);

            // On the first call, the listener is attached only after setChecked, so the initial
            // checked state does not send a result.
            deviceRadioButton.setChecked(currentFilesFolder.equals(deviceStorageFolder));
            deviceRadioButton.setOnCheckedChangeListener(this);

            deviceFreeSpaceView.setText(getFreeSpaceText(deviceStorageFolder));
        } else {
            deviceViewGroup.setVisibility(View.GONE);
        }

        // The SD option needs a non-null path that is both readable and existing, which is
        // stricter than the device check.
        if (sdCard != null && sdCard.canRead() && sdCard.exists()) {
            hasStorage = true;

            sdViewGroup.setVisibility(View.VISIBLE);

            // File.equals compares path names, so only the exact same path form counts as the
            // current folder.
            sdRadioButton.setChecked(currentFilesFolder.equals(sdCard));
            sdRadioButton.setOnCheckedChangeListener(this);

            sdFreeSpaceView.setText(getFreeSpaceText(sdCard));
        } else {
            sdViewGroup.setVisibility(View.GONE);
        }

        // Child 0 holds the option rows, and child 1 is shown when neither storage can be read.
        storageViewSwitcher.setDisplayedChild(hasStorage ? 0 : 1);
    }

    private String getFreeSpaceText(File folder) {
        long freeSpace = FileUtils.getFreeSpaceInFolder(folder);
        // UIUtils.toHumanString formats the free byte count, which is then placed into the
        // free_storage string.
        return getString(R.string.free_storage, UIUtils.toHumanString(freeSpace));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking is ignored; only the button that becomes checked sends a result.
        if (isChecked) {
            File newDestFolder;
            switch (buttonView.getId()) {
                case R.id.storageSelectionDeviceRadioBtn:
                    newDestFolder = configManager.getNonRemovableFilesFolder();
                    break;
                case R.id.storageSelectionSdRadioBtn:
                    // The SD path is looked up again at click time rather than reused from the
                    // last refresh.
                    newDestFolder = PlatformUtils.getRemovableSdCardPath(getActivity());
                    break;
                default:
                    // Any other button id throws; only the two radio buttons have this listener.
                    throw new IllegalStateException("Storage option needs to be selected");
            }

            Intent result = new Intent();
            result.putExtra(RESULT_EXTRA_FILES_FOLDER, newDestFolder.toString());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
            dismissAllowingStateLoss();
        }
    }

    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast posts its own refresh, 1000 ms later, on the main thread's looper,
            // because onReceive runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshStorageOptions();
                }

            }, 1000);
        }
    };

}
