/*
 * Runs the app for viewing rather than checking it. It starts a local ApiServer with one account
 * (email, password and port can be set through system properties) and points the app at it. It
 * then drives the launcher through the sign-in choice, the sign-in screen, the root's feed and
 * suggestions and the opened drawer, saving a PNG at each step. Every hop between activities is
 * made by hand with StartTest's helpers, since Robolectric starts no activity on its own. The
 * finally block drains background work before it stops the server.
 */
package com.evmetor.ui.root;

import static com.evmetor.ui.root.StartTest.next;
import static com.evmetor.ui.root.StartTest.returnResult;
import static com.evmetor.ui.root.StartTest.waitFor;
import static com.evmetor.ui.root.StartTest.waitForBackgroundWork;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.evmetor.R;
import com.evmetor.backend.SyncService;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.sdk.SignInActivity;
import com.evmetor.ui.sign_in_or_up.SignInOrSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import apiserver.ApiServer;

/**
 * Starts the program: the API server stand-in on a local port with one account, then the app
 * under Robolectric from its launcher, doing only the host's part (the storage permission a person
 * grants, the sync service binding, typing into the sign-in screen). Writes a PNG of each screen
 * it reaches to target/screens. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEvmetor {

    /**
     * A path relative to the working directory; snapshot creates it on first use.
     */
    private final File screens = new File("target/screens");

    /**
     * Draws the decor view into an ARGB bitmap of its current size and writes it as a lossless PNG
     * named after the step. The view must already be laid out, because a zero width or height
     * makes createBitmap throw. Real pixels need the native graphics mode set on the class.
     */
    private void snapshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(screens, name + ".png"));
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("evmetor.start.email", "ada@example.org");
        String password = System.getProperty("evmetor.start.password", "secret-1");
        ApiServer server = new ApiServer(EvmetorSettings.getClientCredentials().clientId, EvmetorSettings.getClientCredentials().clientSecret);
        // Port property unset means 0, so the server picks a free port; the string it returns
        // becomes the app's API base before any activity reads it.
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(Integer.getInteger("evmetor.start.port", 0)));
        server.addAccount(email, password, "Ada", "Lovelace");
        // the feature that shows the news feed and suggestions in the root screen
        server.library.applicationFeatures.add("feed_and_suggest");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same host wiring as StartTest.host: one created SyncService whose binder answers
        // every bindService for that component.
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
        try {
            ActivityController<EvmetorRootActivity> controller = Robolectric.buildActivity(EvmetorRootActivity.class).setup();
            EvmetorRootActivity root = controller.get();
            SignInOrSignUpActivity choice = next(root, SignInOrSignUpActivity.class);
            // The root is paused and stopped while the choice screen is in front, as a device
            // would do.
            controller.pause().stop();
            snapshot(choice, "1-sign-in-or-sign-up");

            choice.findViewById(R.id.signinButton).performClick();
            SignInActivity signIn = next(choice, SignInActivity.class);
            ((EditText) signIn.findViewById(R.id.signInEmail)).setText(email);
            ((EditText) signIn.findViewById(R.id.signInPassword)).setText(password);
            snapshot(signIn, "2-sign-in");
            signIn.findViewById(R.id.signInButton).performClick();
            // The sign-in screen finishes once its token request succeeds. Results then travel
            // back down the stack, sign-in to choice to root, before the root is restarted and
            // resumed.
            waitFor(signIn::isFinishing);
            returnResult(signIn, choice);
            returnResult(choice, root);
            controller.restart().resume();
            // Drains the sign-in sync first, then waits until both panes show rows or a message,
            // so the snapshot is not of empty lists.
            StartTest.waitForFeedAndSuggestions(root);
            snapshot(root, "3-library-feed-suggestions");

            // without the slide, which Robolectric does not animate
            root.drawerLayout.openDrawer(android.view.Gravity.LEFT, false);
            // Polls while advancing the main clock so the drawer's open state settles before the
            // snapshot.
            waitFor(() -> root.drawerLayout.isDrawerOpen(android.view.Gravity.LEFT));
            snapshot(root, "4-drawer");
        } finally {
            // Runs even when a step fails, so no app thread keeps calling the server after it
            // stops.
            waitForBackgroundWork();
            server.stop();
        }
    }
}
