package com.evmetor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.Evmetor;
import com.evmetor.ui.root.StartTest;
import com.evmetor.util.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import apiserver.ApiServer;

/** The settings screen of a signed-in user, from the drawer's Settings item. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsScreenTest {

    private ApiServer server;
    private Application app;
    private SettingsActivity activity;
    private SettingsFragment settings;

    @Before
    public void openSettingsSignedIn() throws Exception {
        server = StartTest.startServerAndHost();
        app = RuntimeEnvironment.getApplication();
        StartTest.signInWithPassword();

        // no sync on opening: the tests' own steps are the only writers
        EvmetorApplication.getConfigurationManager().setSyncOnLoad(false);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsTabsFragment.FRAGMENT_TAG)
                .getChildFragmentManager().getFragments().get(0);
    }

    @After
    public void close() throws InterruptedException {
        StartTest.stopWhenIdle(server);
    }

    static void runLooper() throws InterruptedException {
        SettingsDialogsTest.runLooper();
    }

    void confirm() throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runLooper();
    }

    int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** a document with one downloaded file in the files folder, as the download stores it */
    long insertDownloadedFile(File folder, String name) throws Exception {
        ContentValues document = new ContentValues();
        document.put("fk_group_id", 0L);
        document.put("title", "A paper");
        document.put("created", System.currentTimeMillis());
        long documentId = Long.parseLong(app.getContentResolver().insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, document).getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write("%PDF-1.4".getBytes());
        }
        ContentValues file = new ContentValues();
        file.put("fk_document_local_id", documentId);
        file.put("file_system_name", name);
        file.put("file_hash", "hash");
        file.put("download_progress", 101);
        app.getContentResolver().insert(EvmetorContentProvider.FILES_CONTENT_URI, file);
        return documentId;
    }

    int downloadProgress() {
        try (Cursor c = app.getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI, new String[]{"download_progress"}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void theSwitchesStoreTheirSettings() {
        Switch syncOnLoad = settings.getView().findViewById(R.id.syncOnLoadSwitchView);
        Switch downloadFiles = settings.getView().findViewById(R.id.downloadFilesOnSyncSwitchView);
        assertFalse(syncOnLoad.isChecked());
        assertFalse(downloadFiles.isChecked());

        syncOnLoad.performClick();
        downloadFiles.performClick();

        ConfigManager stored = new ConfigManager(android.preference.PreferenceManager.getDefaultSharedPreferences(app), app.getContentResolver());
        assertTrue(stored.isSyncOnLoad());
        assertTrue(stored.isDownloadFilesOnSync());
    }

    @Test
    public void resettingTheDatabaseEmptiesTheLibraryAndSyncsAgain() throws Exception {
        insertDownloadedFile(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), "a.pdf");

        settings.getView().findViewById(R.id.resetLocalDbView).performClick();
        confirm();

        assertEquals(0, count(EvmetorContentProvider.DOCUMENTS_CONTENT_URI));
        assertEquals(0, count(EvmetorContentProvider.FILES_CONTENT_URI));
        assertEquals("com.evmetor.backend.SyncService", shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clearingTheFilesDeletesThemAndMarksThemNotDownloaded() throws Exception {
        File folder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        insertDownloadedFile(folder, "a.pdf");

        settings.getView().findViewById(R.id.clearFilesView).performClick();
        confirm();

        assertEquals(0, folder.list().length);
        assertEquals(-1, downloadProgress());
        assertEquals(1, count(EvmetorContentProvider.DOCUMENTS_CONTENT_URI));
        assertTrue(((TextView) settings.getView().findViewById(R.id.clearFilesTitle)).getText().toString().endsWith(" - 0 KB"));
    }

    @Test
    public void choosingTheDeviceStorageMovesTheFilesThere() throws Exception {
        ConfigManager config = EvmetorApplication.getConfigurationManager();
        File device = config.getNonRemovableFilesFolder();
        File elsewhere = new File(app.getExternalFilesDir(null), "Evmetor");
        elsewhere.mkdirs();
        config.setFilesFolder(elsewhere);
        insertDownloadedFile(elsewhere, "a.pdf");

        settings.getView().findViewById(R.id.filesFolderSelectionView).performClick();
        runLooper();
        FilesFolderSelectionDialogFragment selection = (FilesFolderSelectionDialogFragment) settings.getFragmentManager()
                .findFragmentByTag(FilesFolderSelectionDialogFragment.logTag);
        selection.getDialog().findViewById(R.id.storageSelectionDeviceRadioBtn).performClick();
        runLooper();
        confirm();

        assertEquals(device, config.getCurrentFilesFolder());
        assertTrue(new File(device, "a.pdf").exists());
        assertFalse(new File(elsewhere, "a.pdf").exists());
        assertEquals(101, downloadProgress());
        assertEquals(activity.getText(R.string.files_folder_selection_device),
                ((TextView) settings.getView().findViewById(R.id.filesFolderSelectionView_description)).getText());
    }
}
