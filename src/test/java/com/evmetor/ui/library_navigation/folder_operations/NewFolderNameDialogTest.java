/*
 * Tests with Robolectric that the folder-name dialog refuses a name another folder already has.
 * Folders are inserted through the content provider, then the dialog is shown for a target
 * fragment in a fresh activity, a name is typed and OK is pressed. The test reads the intent the
 * target received in onActivityResult: null means the dialog refused the name, and a toast then
 * carries the "name exists" string. After each test the database helper singleton is closed and
 * cleared.
 */
package com.evmetor.ui.library_navigation.folder_operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.database.FoldersTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The folder-name dialog of the library screens: a name taken by a sibling folder is refused. */
@RunWith(RobolectricTestRunner.class)
public class NewFolderNameDialogTest {

    /** The dialog's target, as the overview and the folder list are. */
    public static class TargetFragment extends Fragment {
        /**
         * Stays null until the dialog delivers a result, so a null here is read as a refusal.
         */
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Keeps only the data intent; the request and result codes are not checked by these
            // tests.
            result = data;
        }
    }

    @After
    public void closeDatabase() {
        EvmetorSQLOpenHelper.instance.close();
        // Clearing the static instance after closing it keeps a closed helper from being handed to
        // the next test.
        EvmetorSQLOpenHelper.instance = null;
    }

    long insertFolder(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The same 0 that typeName passes to newInstance, so the inserted folders sit beside the
        // folder the dialog names.
        values.put("group_local_id", 0L);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(EvmetorContentProvider.FOLDERS_CONTENT_URI, values);
        // The provider appends the new row's id to the returned URI; that id serves as the
        // folder's local id when renaming.
        return ContentUris.parseId(uri);
    }

    /** Shows the dialog for the target, types the name and presses OK; returns what the target got. */
    Intent typeName(Long folderLocalId, String currentName, String name) {
        // A new activity on every call, so no fragment from an earlier call is still attached.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TargetFragment target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        NewFolderNameDialogFragment.newInstance(target, 0L, folderLocalId, currentName)
                .show(activity.getSupportFragmentManager(), NewFolderNameDialogFragment.FRAGMENT_TAG);
        // Runs the queued main-looper work so the dialog exists before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((NewFolderNameDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(NewFolderNameDialogFragment.FRAGMENT_TAG)).getDialog();
        ((EditText) dialog.findViewById(R.id.folderNameEditText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the click handler and any result delivery run before target.result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return target.result;
    }

    @Test
    public void aRenameToTheNameOfASiblingIsRefused() {
        long papers = insertFolder("Papers");
        insertFolder("Notes");

        // Renaming Papers to Notes clashes with the other folder, so the target gets nothing.
        assertNull(typeName(papers, "Papers", "Notes"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.folder_name_exists), ShadowToast.getTextOfLatestToast());
        // The same folder accepts an unused name, and the extra "folder_name" carries the typed
        // text.
        assertEquals("Articles", typeName(papers, "Papers", "Articles").getStringExtra("folder_name"));
    }

    @Test
    public void aNewTopLevelFolderCannotTakeTheNameOfAnother() {
        insertFolder("Papers");

        // NON_FOLDER_LOCAL_ID with no current name is the new-folder case this test covers.
        assertNull(typeName(FoldersTable.NON_FOLDER_LOCAL_ID, null, "Papers"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.folder_name_exists), ShadowToast.getTextOfLatestToast());
    }
}
