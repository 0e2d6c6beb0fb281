/*
 * Two tests of ShortcutsActivity. The first signs in against a local ApiServer and opens a server
 * document, so DocumentActivity publishes a dynamic shortcut. It then launches ShortcutsActivity
 * with that shortcut's intent and waits for the document's title. The second stores profile p-1 as
 * the current user and launches a hand-built shortcut for profile p-2, expecting the root
 * activity. After each test, the server is stopped once idle.
 */
package com.evmetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.TextView;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.library_navigation.LibraryScreensTest;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.ui.root.StartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** A shortcut opens its document for the profile that made it, and the library for anyone else. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsActivityTest {

    private ApiServer server;

    @After
    public void closeDatabase() throws InterruptedException {
        StartTest.stopWhenIdle(server);
    }

    /**
     * Builds the shortcut intent as the app would: the action, the document URI with id 7, an
     * explicit component and the profile extra. It returns the activity that ShortcutsActivity
     * started, or null if it started none.
     */
    private Intent opened(String shortcutProfileId) {
        ContentValues me = new ContentValues();
        me.put("profile_id", "p-1");
        me.put("me", 1);
        // Inserted before the activity is built, so the current profile is present when
        // ShortcutsActivity runs.
        RuntimeEnvironment.getApplication().getContentResolver().insert(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, me);
        Intent shortcut = new Intent("com.evmetor.DOCUMENT", Uri.withAppendedPath(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "7"))
                .setClassName("com.evmetor", "com.evmetor.ShortcutsActivity")
                .putExtra("com.evmetor.PROFILE.ID", shortcutProfileId);
        ShortcutsActivity activity = Robolectric.buildActivity(ShortcutsActivity.class, shortcut).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aDocumentShortcutOpensTheDocumentsDetails() throws Exception {
        server = StartTest.startServerAndHost();
        // already read: opening it pushes nothing
        LibraryScreensTest.addServerDocument(server, "Algae blooms in lakes", 2001).addProperty("read", true);
        EvmetorRootActivity root = LibraryScreensTest.signedIn();
        LibraryScreensTest.tap(root, "All documents");
        LibraryScreensTest.tap(root, "Algae blooms in lakes");
        DocumentActivity opened = StartTest.next(root, DocumentActivity.class);
        // the document screen makes the shortcut once the document has loaded
        ShortcutManager shortcuts = opened.getSystemService(ShortcutManager.class);
        StartTest.waitFor(() -> !shortcuts.getDynamicShortcuts().isEmpty());

        // Uses the first dynamic shortcut, assuming the one document opened above made the only
        // one.
        ShortcutsActivity activity = Robolectric.buildActivity(ShortcutsActivity.class,
                shortcuts.getDynamicShortcuts().get(0).getIntent()).setup().get();

        DocumentActivity details = StartTest.next(activity, DocumentActivity.class);
        // The title view and its text both appear only after the document loads, so the wait
        // checks for both.
        StartTest.waitFor(() -> details.findViewById(R.id.docTitle) != null
                && "Algae blooms in lakes".equals(((TextView) details.findViewById(R.id.docTitle)).getText().toString()));
    }

    @Test
    public void anotherProfilesShortcutOpensTheLibrary() {
        // p-2 differs from the stored p-1, so the shortcut opens the library root instead of the
        // document.
        assertEquals(EvmetorRootActivity.class.getName(), opened("p-2").getComponent().getClassName());
    }
}
