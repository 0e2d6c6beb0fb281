/*
 * Checks the root activity's launch rules against a fresh local ApiServer for each test. It covers
 * whether a plain launch syncs, that a sign-in request opens one screen, which deep links open a
 * library list, and that reopening a session keeps the library when the server is gone. A sync is
 * detected by the sync action among broadcasts recorded on the shadow application. A shown list is
 * detected by a DocumentsListFragment among the outer fragment's children. Tests that start a sync
 * wait for it to end, so the teardown does not stop the server mid-sync.
 */
package com.evmetor.ui.root;

import static com.evmetor.ui.root.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.SignInActivity;
import com.evmetor.ui.library_navigation.LibraryScreensTest;
import com.evmetor.ui.library_navigation.document_list.DocumentsListFragment;
import com.evmetor.ui.sign_in_or_up.SignInOrSignUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** The rules the start rests on: when it syncs, signs in once, and which launches it takes. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    private ApiServer server;
    /**
     * The Robolectric application, whose shadow records the broadcasts that syncStarted reads.
     */
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StartTest.startServerAndHost();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws InterruptedException {
        StartTest.stopWhenIdle(server);
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClass(app, EvmetorRootActivity.class);
    }

    /**
     * True once any broadcast with the sync action has been sent, whatever its event. The recorded
     * list is not cleared here, so this cannot tell a first sync from a later one.
     */
    private boolean syncStarted() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> SyncServiceBroadcaster.SYNC_SERVICE_BROADCAST_ACTION.equals(i.getAction()));
    }

    private boolean listShown(EvmetorRootActivity root) {
        // Idles first so pending fragment transactions are committed before the children are read;
        // it expects a fragment to be present in fragment_outer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return root.getSupportFragmentManager().findFragmentById(R.id.fragment_outer)
                .getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DocumentsListFragment);
    }

    @Test
    public void aPlainLaunchSignedInSyncsWhenSyncOnLoadIsOn() throws Exception {
        StartTest.signInWithPassword();
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class, launcher()).setup().get();

        waitFor(this::syncStarted);
        // Waiting for the sync to end keeps it from running into the teardown's server stop.
        waitFor(() -> !root.getSyncService().isSyncing());
    }

    @Test
    public void aPlainLaunchSignedInDoesNotSyncWhenSyncOnLoadIsOff() throws Exception {
        StartTest.signInWithPassword();
        EvmetorApplication.getConfigurationManager().setSyncOnLoad(false);
        Robolectric.buildActivity(EvmetorRootActivity.class, launcher()).setup();

        // One idle gives any sync the launch would post its chance to run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(syncStarted());
    }

    @Test
    public void aSignInRequestWhileSignedOutOpensOneSignInScreen() {
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class,
                EvmetorRootActivity.createIntent(app, true, false)).setup().get();

        // The first recorded start is the choice screen and the next call returns null, so the
        // request started exactly one sign-in screen.
        assertEquals(SignInOrSignUpActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(root).getNextStartedActivity());
    }

    @Test
    public void aLinkThatStartsTheAppOpensItsLibraryList() throws Exception {
        StartTest.signInWithPassword();
        // A link with host sutd and path recently_added, launched cold; the following test sends
        // the same path under another host.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("evmetor://sutd/recently_added")).setClass(app, EvmetorRootActivity.class);
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class, link).setup().get();

        assertTrue(listShown(root));
        // The service may not be bound yet, so a null service counts as idle.
        waitFor(() -> root.getSyncService() == null || !root.getSyncService().isSyncing());
    }

    @Test
    public void aLinkToAnotherHostOpensNothing() throws Exception {
        StartTest.signInWithPassword();
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class, launcher()).setup().get();

        // Sent to an already running root, so the check covers the onNewIntent path rather than a
        // launch.
        root.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evmetor://s/recently_added")));
        assertFalse(listShown(root));
        waitFor(() -> root.getSyncService() == null || !root.getSyncService().isSyncing());
    }

    @Test
    public void aSignInAskedOfARunningRootOpensTheSession() throws Exception {
        StartTest.signInWithPassword();
        EvmetorApplication.getConfigurationManager().setSyncOnLoad(false);
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class, launcher()).setup().get();

        SignInActivity signIn = signInAgain(root);
        // Handing the sign-in's result back to the root is what opens the session.
        StartTest.returnResult(signIn, root);

        // opening the session ends with a sync
        waitFor(this::syncStarted);
        waitFor(() -> !root.getSyncService().isSyncing());
    }

    @Test
    public void aSessionOpenedWhileTheProfileCannotBeFetchedKeepsTheLibrary() throws Exception {
        // The document is on the server before sign-in, so the first sync stores it locally.
        LibraryScreensTest.addServerDocument(server, "Algae blooms", 2019);
        StartTest.signInWithPassword();
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class, launcher()).setup().get();
        waitFor(() -> hasDocument("Algae blooms"));
        // Lets the first launch's sync and loaders end before the second sign-in starts.
        StartTest.waitForBackgroundWork();

        SignInActivity signIn = signInAgain(root);
        // the server goes away before the session's profile check
        server.stop();
        // The result reaches the root while the server is down, so the session's profile fetch
        // fails; the check afterwards is that the stored document survived.
        StartTest.returnResult(signIn, root);
        StartTest.waitForBackgroundWork();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(hasDocument("Algae blooms"));
    }

    /** The running root is asked for a sign-in; Ada signs in on the screen it opens. */
    private SignInActivity signInAgain(EvmetorRootActivity root) throws InterruptedException {
        root.onNewIntent(EvmetorRootActivity.createIntent(app, true, false));
        SignInActivity signIn = StartTest.next(root, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.signInEmail)).setText("ada@example.org");
        ((EditText) signIn.findViewById(R.id.signInPassword)).setText("secret-1");
        signIn.findViewById(R.id.signInButton).performClick();
        waitFor(signIn::isFinishing);
        return signIn;
    }

    /**
     * Queries the content provider for a row with exactly this title and reports whether at least
     * one exists; the try-with-resources closes the cursor.
     */
    private boolean hasDocument(String title) {
        try (Cursor c = app.getContentResolver().query(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                new String[]{"title"}, "title=?", new String[]{title}, null)) {
            return c.moveToFirst();
        }
    }
}
