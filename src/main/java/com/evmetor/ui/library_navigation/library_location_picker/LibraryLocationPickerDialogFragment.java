/*
 * Shows a picker dialog in which the user walks through library locations, one child picker
 * fragment per browser mode, held in the dialog's child fragment back stack. Child pickers report
 * folder, group, My Publications and back actions through the listener methods. Each navigation
 * click pushes a new picker, and back pops one level or dismisses at the root. After each back
 * stack change, the confirm button is enabled or disabled from the browser mode of the picker on
 * top. Confirm and cancel call the target fragment's onActivityResult directly and then dismiss
 * the dialog.
 */
package com.evmetor.ui.library_navigation.library_location_picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.evmetor.R;
import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.content.cursorProvider.groups.GroupsWithWritePermissionCursorProvider;
import com.evmetor.ui.library_navigation.browserMode.BrowserMode;
import com.evmetor.ui.library_navigation.browserMode.FolderBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.GroupBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.MyPublicationsBrowserMode;
import com.evmetor.ui.library_navigation.browserMode.OverviewBrowserMode;

public class LibraryLocationPickerDialogFragment extends DialogFragment implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, LibraryLocationPickerPresenter.DocumentTargetPickerListener {

    public static final String FRAGMENT_TAG = "DocumentTargetPickerDialogFragmentTag";

    /**
     * Registered as the target request code in newInstanceForEdition and handed back unchanged to
     * the target's onActivityResult through getTargetRequestCode.
     */
    public static final int REQUEST_CODE = 68792;

    /**
     * Extra key under which returnSelection stores the top picker's BrowserMode in the result
     * intent.
     */
    public static final String RESULT_BROWSER_MODE = "resultBrowserMode";

    /**
     * Assigned in onCreateView and enabled or disabled by updatePositiveButton after each back
     * stack change.
     */
    private View positiveButton;

    /**
     * @param targetFragment to send the result to.
     */
    public static LibraryLocationPickerDialogFragment newInstanceForEdition(Fragment targetFragment) {
        // The target fragment is the only receiver of results. The empty argument bundle is merged
        // into the result intent by returnSelection, so extras added to it come back to the
        // caller.
        LibraryLocationPickerDialogFragment fragment = new LibraryLocationPickerDialogFragment();

        fragment.setTargetFragment(targetFragment, REQUEST_CODE);
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added here and removed in onDestroy, so the confirm button follows the child back stack
        // for the whole life of the fragment.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is installed, so this has
        // to come before the layout is inflated and returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_library_location_picker, container);
        positiveButton = v.findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(this);
        v.findViewById(R.id.negativeButton).setOnClickListener(this);

        // Only on first creation: after recreation the child fragment manager restores its own
        // back stack, and pushing the root again would add a second overview entry.
        if (savedInstanceState == null) {
            // Overview offering only the static option 4 (my publications)
            openBrowserMode(new OverviewBrowserMode(new int[]{4}) {
                @Override
                public CursorProvider obtainGroupsCursorProvider() {
                    // The anonymous subclass replaces the groups cursor provider, so the root
                    // overview lists groups from the write-permission provider.
                    return new GroupsWithWritePermissionCursorProvider();
                }
            });
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onFolderClicked(long folderLocalId, Long parentFolderLocalId) {
        openBrowserMode(new FolderBrowserMode(folderLocalId, parentFolderLocalId));
    }

    @Override
    public void onGroupClicked(long groupLocalId) {
        openBrowserMode(new GroupBrowserMode(groupLocalId));
    }

    @Override
    public void onMyPublicationsClicked() {
        openBrowserMode(new MyPublicationsBrowserMode());
    }

    @Override
    public void onBackToParent() {
        // More than one entry means a picker lies below the current one. With only the root
        // overview left, popping would empty the container, so the dialog closes instead.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }
        else {
            dismiss();
        }
    }

    //OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positiveButton:
                returnSelection();
                break;
            case R.id.negativeButton:
                cancelSelection();
                break;
        }
    }

    //OnBackStackChangedListener
    @Override
    public void onBackStackChanged() {
        // Runs after both pushes and pops, once the transaction is applied, so the container
        // already holds the picker that is now on top.
        updatePositiveButton(getCurrentBrowserMode());
    }

    private void openBrowserMode(BrowserMode browserMode) {
        LibraryLocationPickerFragment fragment = LibraryLocationPickerFragment.createInstance(browserMode);

        // Replace plus addToBackStack makes each level its own back stack entry, named from the
        // mode's library context, so popBackStack brings back the previous picker.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(LibraryLocationPickerFragment.getFragmentTag(browserMode.getLibraryContext()))
                .commit();
    }

    private void updatePositiveButton(BrowserMode browserMode) {
        // Only the folder, group and My Publications codes enable confirming. Every other code
        // disables it.
        switch (browserMode.getCode()) {
            case BrowserMode.CODE_FOLDER:
            case BrowserMode.CODE_GROUP:
            case BrowserMode.CODE_MY_PUBLICATIONS:
                positiveButton.setEnabled(true);
                break;
            default:
                positiveButton.setEnabled(false);
                break;
        }
    }

    private void returnSelection() {
        Intent intent = new Intent();
        // The mode comes from whichever picker is currently in the container. putExtras then
        // copies the dialog's arguments into the same intent.
        intent.putExtra(RESULT_BROWSER_MODE, getCurrentBrowserMode());
        intent.putExtras(getArguments());

        // This depends on the target set in newInstanceForEdition, because the result goes
        // straight to that fragment rather than through the activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

    private void cancelSelection() {
        Intent intent = new Intent();

        // A cancel carries an empty intent, with no browser mode extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);

        dismiss();
    }

    private BrowserMode getCurrentBrowserMode() {
        // Every fragment placed in the container by openBrowserMode is a
        // LibraryLocationPickerFragment, so this cast matches what openBrowserMode adds.
        LibraryLocationPickerFragment pickerFragment =
                (LibraryLocationPickerFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);

        return pickerFragment.getCurrentBrowserMode();
    }
}
