/*
 * Tests the root activity from launch and holds the shared helpers that other UI tests build on.
 * startServerAndHost and host prepare a local ApiServer with one account and the Android side the
 * app expects. signInWithPassword gets tokens without any screen, while signIn drives the full
 * path from the choice screen through sign-in to the root. waitFor and waitForBackgroundWork
 * advance Robolectric's main looper alongside real threads. stopWhenIdle must end every test, in
 * this order: background work drains, the server stops, and the shared database helper is closed
 * and cleared.
 */
package com.evmetor.ui.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.backend.SyncServiceBroadcaster;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.events.database.EventsSQLiteOpenHelper;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.evmetor.sdk.SignInActivity;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.library_navigation.LibraryNavigationFragment;
import com.evmetor.ui.library_navigation.LibraryScreensTest;
import com.evmetor.ui.sign_in_or_up.SignInOrSignUpActivity;
import com.evmetor.ui.sign_up.SignUpActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** The app from its launcher: sign-in gate, sign-up, sign-in, sign-out and the what's-new banner. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Created fresh before each test and stopped by stopWhenIdle after it.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = startServerAndHost();
        app = RuntimeEnvironment.getApplication();
    }

    /** The API stand-in with one account, and the host's part for the app under test. */
    public static ApiServer startServerAndHost() throws java.io.IOException {
        ApiServer server = new ApiServer("test-client", "test-secret");
        // Port 0 lets the system pick a free port, so runs do not collide; the returned base is
        // set as the API base property before the app reads it.
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(0));
        server.addAccount("ada@example.org", "secret-1", "Ada", "Lovelace");
        host();
        return server;
    }

    /** The host's part: the storage permission a person grants, and the system binding the sync service the activities ask for. */
    public static void host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real SyncService is created on each call, and its binder answers every bindService for
        // that component, so all activities in one test share it.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
    }

    @After
    public void stopServer() throws InterruptedException {
        stopWhenIdle(server);
    }

    /** The end of a test: the work it started finishes, then its server (if any) stops and the database closes. */
    public static void stopWhenIdle(ApiServer server) throws InterruptedException {
        // Draining comes first, because work still running after the server stops would fail its
        // requests or write into a closed database.
        waitForBackgroundWork();
        if (server != null) {
            server.stop();
        }
        // Closing and clearing the static instance means no later test reuses this test's closed
        // helper.
        if (EvmetorSQLOpenHelper.instance != null) {
            EvmetorSQLOpenHelper.instance.close();
            EvmetorSQLOpenHelper.instance = null;
        }
    }

    /** Ada's tokens from her password, as the SDK's sign-in screen gets them. */
    public static void signInWithPassword() {
        // Goes straight to the token endpoint with the SDK's own token manager and credentials, so
        // the tokens land where the app keeps them without opening any screen.
        Evmetor evmetor = Evmetor.getInstance();
        new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(evmetor.getAuthTokenManager(),
                evmetor.getClientCredentials(), "ada@example.org", "secret-1").run();
    }

    /**
     * Up to 2000 rounds, each advancing the main clock 10 ms and sleeping 10 ms of real time, so
     * about 20 s of each at most. The final idle and check make a timeout fail with an assertion
     * instead of returning quietly.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            // the main thread's clock runs on too, so animations and delayed posts come through
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper until no other thread runs the app's code (loaders, interactors, the
     * sync, pushes, downloads, the reader's loading) and the main thread has nothing left of what
     * they hand it. A test calls it before it stops its server, so nothing it started runs on into
     * the closed database or the next test.
     */
    public static void waitForBackgroundWork() throws InterruptedException {
        // Busy while any other thread has a frame from the listed packages anywhere on its stack,
        // or the main looper has queued work. The regex needs a dot after the prefix, so
        // com.evmetor.sync.X matches but com.evmetorx.Y does not.
        BooleanSupplier busy = () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue()).anyMatch(frame ->
                        frame.getClassName().matches("(com\\.evmetor|com\\.pspdfkit|androidx\\.loader)\\..*")))
                || !shadowOf(Looper.getMainLooper()).isIdle();
        // quiet twice in a row, a pause apart: a pool's thread between two tasks runs none of that code
        for (int i = 0, quiet = 0; quiet < 2; i++) {
            // 2000 rounds of at least 10 ms each, roughly 20 s, before the test fails as stuck.
            assertTrue("background work still running", i < 2000);
            shadowOf(Looper.getMainLooper()).idle();
            // Any busy round resets the count, so the two quiet rounds must come one after the
            // other.
            quiet = busy.getAsBoolean() ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    /** The screen the activity asked for, started as the system would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes, and so consumes, the next activity the source started, with or without a request
        // code. A second call on the same source returns the one after it.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built from the recorded intent so its extras carry over; setup takes it through create,
        // start and resume.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Whether the root shows the fragment's first answer from the server: rows, or its message. */
    private static boolean loaded(EvmetorRootActivity root, int container) {
        Fragment fragment = root.getSupportFragmentManager().findFragmentById(container);
        // Loaded means the list has rows or the message view shows text, so an empty answer with a
        // message also ends the wait; both views must exist in the fragment's layout.
        return fragment != null && fragment.getView() != null
                && (((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0
                || ((TextView) fragment.getView().findViewById(R.id.messageTextView)).length() > 0);
    }

    /** Waits for the sync the root started and for the feed and suggestions it shows after it. */
    public static void waitForFeedAndSuggestions(EvmetorRootActivity root) throws InterruptedException {
        // Draining first keeps the looper-driven wait below from timing out while the sync is
        // still running.
        waitForBackgroundWork();
        waitFor(() -> loaded(root, R.id.fragment_news_feed) && loaded(root, R.id.fragment_suggest));
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(android.app.Activity from, android.app.Activity to) {
        // Uses the finished screen's own starting intent as the request, together with its result
        // code and result data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Signs in from the launcher through the sign-in screen; returns the root, resumed. */
    public static EvmetorRootActivity signIn(String email, String password) throws InterruptedException {
        ActivityController<EvmetorRootActivity> controller = Robolectric.buildActivity(EvmetorRootActivity.class).setup();
        EvmetorRootActivity root = controller.get();
        SignInOrSignUpActivity choice = next(root, SignInOrSignUpActivity.class);
        // The root is paused and stopped while the choice is in front, and restarted and resumed
        // at the end, as returning to it would do.
        controller.pause().stop();
        choice.findViewById(R.id.signinButton).performClick();
        SignInActivity signIn = next(choice, SignInActivity.class);
        ((EditText) signIn.findViewById(R.id.signInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.signInPassword)).setText(password);
        signIn.findViewById(R.id.signInButton).performClick();
        waitFor(signIn::isFinishing);
        returnResult(signIn, choice);
        // The choice screen must finish on the sign-in result, otherwise the root would not be in
        // front again.
        assertTrue(choice.isFinishing());
        returnResult(choice, root);
        controller.restart().resume();
        return root;
    }

    @Test
    public void aFirstStartSignedOutShowsTheSignInOrSignUpChoice() {
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class).setup().get();

        // Signed out, the root starts the choice screen as soon as it is set up.
        SignInOrSignUpActivity choice = next(root, SignInOrSignUpActivity.class);
        assertEquals(View.VISIBLE, choice.findViewById(R.id.signinButton).getVisibility());
        assertEquals(View.VISIBLE, choice.findViewById(R.id.signupButton).getVisibility());
    }

    @Test
    public void signUpCreatesAnAccountAndShowsTheFieldAndServerMessages() throws Exception {
        SignInOrSignUpActivity choice = Robolectric.buildActivity(SignInOrSignUpActivity.class).setup().get();
        choice.findViewById(R.id.signupButton).performClick();
        SignUpActivity signUp = next(choice, SignUpActivity.class);
        Spinner areas = signUp.findViewById(R.id.spinnerSubjectAreas);
        Spinner roles = signUp.findViewById(R.id.spinnerUserRoles);
        // The spinners fill from the server, so the form is used only after both have entries.
        waitFor(() -> areas.getCount() > 0 && roles.getCount() > 0);

        EditText firstName = signUp.findViewById(R.id.editFirstName);
        firstName.setText("Grace");
        // Text followed by empty is the edit that raises the empty-field message checked next.
        firstName.setText("");
        TextView firstNameError = signUp.findViewById(R.id.textFirstNameError);
        assertEquals(View.VISIBLE, firstNameError.getVisibility());
        assertEquals(signUp.getString(R.string.error_empty_field), firstNameError.getText().toString());

        areas.setSelection(1);
        roles.setSelection(1);
        // Idles so the selection listeners run before the fields are typed.
        shadowOf(Looper.getMainLooper()).idle();
        firstName.setText("Grace");
        ((EditText) signUp.findViewById(R.id.editLastName)).setText("Hopper");
        ((EditText) signUp.findViewById(R.id.editEmail)).setText("ada@example.org");
        ((EditText) signUp.findViewById(R.id.editPassword)).setText("secret-22");
        View button = signUp.findViewById(R.id.buttonSignUp);
        assertTrue(button.isEnabled());
        // The email belongs to the seeded account, so this first attempt must fail, with the
        // server's message shown under the email field.
        button.performClick();
        TextView emailError = signUp.findViewById(R.id.textEmailError);
        waitFor(() -> emailError.getVisibility() == View.VISIBLE);
        assertEquals("An account with this email already exists", emailError.getText().toString());

        ((EditText) signUp.findViewById(R.id.editEmail)).setText("grace@example.org");
        // Same form with a new email: the second attempt must finish with RESULT_OK, create the
        // account on the server and leave the SDK signed in.
        button.performClick();
        waitFor(signUp::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertNotNull(server.state.accountByEmail("grace@example.org"));
        assertTrue(Evmetor.getInstance().isSignedIn());
    }

    @Test
    public void signInLandsOnTheLibraryWithTheProfileInTheDrawer() throws Exception {
        EvmetorRootActivity root = signIn("ada@example.org", "secret-1");

        assertTrue(Evmetor.getInstance().isSignedIn());
        // After sign-in, the outer container holds the library navigation.
        assertTrue(root.getSupportFragmentManager().findFragmentById(R.id.fragment_outer) instanceof LibraryNavigationFragment);
        root.openDrawer();
        TextView name = root.findViewById(R.id.profileNameTextView);
        // The drawer name comes from the profile fetched after sign-in, so it is waited for rather
        // than read at once.
        waitFor(() -> "Ada Lovelace".equals(name.getText().toString()));
    }

    @Test
    public void signOutReturnsToTheSignInOrSignUpChoice() throws Exception {
        EvmetorRootActivity root = signIn("ada@example.org", "secret-1");
        // the session's opening and the sync it ends with
        waitForBackgroundWork();

        root.findViewById(R.id.signOutItemView).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(root::isFinishing);

        assertFalse(Evmetor.getInstance().isSignedIn());
        // After sign-out the root starts a new root, and that root, signed out, starts the choice
        // screen again.
        EvmetorRootActivity restarted = next(root, EvmetorRootActivity.class);
        next(restarted, SignInOrSignUpActivity.class);
    }

    /** Waits until the app's syncs have completed this many times and the root's service is idle. */
    private void syncsCompleted(EvmetorRootActivity root, int times) throws InterruptedException {
        // Counts sync broadcasts whose syncEventKey extra is 2; a missing extra reads as -1 and is
        // not counted. The count must equal times exactly, so waiting for 1 fails if a second one
        // has already arrived.
        waitFor(() -> root.getSyncService() != null && !root.getSyncService().isSyncing() && shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SyncServiceBroadcaster.SYNC_SERVICE_BROADCAST_ACTION.equals(i.getAction()) && i.getIntExtra("syncEventKey", -1) == 2).count() == times);
    }

    private static List<String> storedEvents() {
        List<String> names = new ArrayList<>();
        // Reads every stored event name from events_table in row order; the events helper's static
        // instance must already exist.
        try (Cursor c = EventsSQLiteOpenHelper.instance.getReadableDatabase().query("events_table", new String[]{"name"}, null, null, null, null, null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    @Test
    public void eventsLoggedWhileTheAppIsUsedReachTheServerWhenTheNextSyncStarts() throws Exception {
        String me = server.state.accountByEmail("ada@example.org").profileId;
        LibraryScreensTest.addServerDocument(server, "Photosynthesis", 2020);
        EvmetorRootActivity root = signIn("ada@example.org", "secret-1");
        // The sign-in sync's completion; events logged after it stay stored until the next sync
        // starts.
        syncsCompleted(root, 1);

        LibraryScreensTest.tap(root, "All documents");
        LibraryScreensTest.tap(root, "Photosynthesis");
        // The list tap and the document opening log the two view events that are expected on the
        // server later.
        next(root, DocumentActivity.class);
        // the next launch syncs (sync on load), and the sync's start posts what is stored
        EvmetorRootActivity again = Robolectric.buildActivity(EvmetorRootActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, EvmetorRootActivity.class)).setup().get();

        // Two completions in all: the sign-in sync and the relaunch's sync on load.
        syncsCompleted(again, 2);
        // the post emptied the table; the sync's end logged its own event
        waitFor(() -> storedEvents().equals(List.of("Sync")));
        List<String> posted = new ArrayList<>();
        for (JsonObject event : server.state.events(me)) {
            posted.add(event.get("name").getAsString());
        }
        // Posted in order: the first sync's own event, then the two views. The second sync's event
        // is the one still stored.
        assertEquals(List.of("Sync", "ViewAllDocuments", "ViewDocument"), posted);
    }

    @Test
    public void theWhatsNewBannerStaysDismissed() throws Exception {
        EvmetorRootActivity root = Robolectric.buildActivity(EvmetorRootActivity.class).setup().get();
        // A first launch shows the banner. After it is dismissed, a second root built in the same
        // test starts with it gone, so the dismissal was stored.
        assertEquals(View.VISIBLE, root.newsLayout.getVisibility());

        root.findViewById(R.id.dismissButton).performClick();
        waitFor(() -> root.newsLayout.getVisibility() == View.GONE);

        EvmetorRootActivity again = Robolectric.buildActivity(EvmetorRootActivity.class).setup().get();
        assertEquals(View.GONE, again.newsLayout.getVisibility());
    }
}
