/*
 * Checks the drawer's profile form end to end against a local ApiServer. Setup signs the seeded
 * account in, posts a photo and runs the profile sync, so the form has a stored profile to read.
 * The test opens the form and checks the stored names, edits two fields, leaves through home, then
 * polls the server until the edit arrives. Teardown drains background work before it stops the
 * server and closes the database.
 */
package com.evmetor.ui.profile_me_form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sync.MeProfileSyncRequest;
import com.evmetor.ui.root.StartTest;
import com.evmetor.widget.EditTextWithClearButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import apiserver.ApiServer;

/** The drawer's profile form: the signed-in profile, edited and saved to the server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileMeFormTest {

    /**
     * Kept so the teardown can stop it once the work the test started is done.
     */
    private ApiServer server;

    @Before
    public void signInWithStoredProfile() throws Throwable {
        server = StartTest.startServerAndHost();
        StartTest.signInWithPassword();
        // a profile photo (the form parses the photo's URL: a profile without one fails there), then
        // the profile stored as the sync stores it
        EvmetorApplication.getRequestsFactoryEx().newPostMePhotoRequest("image/png",
                new java.io.ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'})).run();
        // The sync has to run after the photo post, so the profile it stores already carries the
        // photo URL that the form parses.
        new MeProfileSyncRequest(EvmetorApplication.getRequestsFactoryEx(), null,
                new DatabaseUpdater(RuntimeEnvironment.getApplication())).sync();
    }

    @After
    public void close() throws InterruptedException {
        StartTest.stopWhenIdle(server);
    }

    static EditTextWithClearButton field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void theFormShowsTheProfileAndSavesAnEditToTheServer() throws Exception {
        Activity activity = Robolectric.buildActivity(ProfileMeFormActivity.class).setup().get();
        // Runs the posted main-thread work so the fields are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ada", field(activity, R.id.profileNameEditText).getText().toString());
        assertEquals("Lovelace", field(activity, R.id.profileSurnameEditText).getText().toString());

        field(activity, R.id.profileSurnameEditText).setText("Byron");
        field(activity, R.id.titleEditText).setText("Countess");
        // The test expects leaving through home both to finish the form and to send the edit;
        // nothing else triggers a save before the polling.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        Profile onServer = null;
        // Up to 200 rounds, 20 ms apart plus request time. Each round idles the main looper so the
        // save's callbacks can proceed, and the loop stops at the first fetch showing the new
        // surname.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            onServer = EvmetorApplication.getRequestsFactoryEx().newGetMyProfileRequest().run().resource;
            if ("Byron".equals(onServer.lastName)) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals("Byron", onServer.lastName);
        assertEquals("Countess", onServer.title);
        // The unedited first name checks that the save kept fields it was not asked to change.
        assertEquals("Ada", onServer.firstName);
    }
}
