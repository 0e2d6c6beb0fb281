/*
 * Tests sign-up against a local API server. It covers the lists the sign-up form loads, creating
 * an account and then signing in with it, and the error statuses and bodies returned for a reused
 * email and for invalid fields. Setup starts the server on a free port, points the SDK settings at
 * it through system properties and initializes the SDK, with no account created beforehand. form
 * builds a complete profile so each test changes only what it needs, and postProfile sends it with
 * a password through the profiles endpoint.
 */
package com.evmetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.model.Discipline;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.evmetor.sdk.request.endpoint.ProfilesEndpoint;
import com.evmetor.ui.sign_up.interactor.InitializationInteractor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** Sign-up: the form's lists, the new account, and the error bodies the sign-up form reads. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private ApiServer server;
    private Evmetor evmetor;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer("test-client", "test-secret");
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(0));
        System.setProperty(EvmetorSettings.CLIENT_ID_PROPERTY, "test-client");
        System.setProperty(EvmetorSettings.CLIENT_SECRET_PROPERTY, "test-secret");
        evmetor = Evmetor.initialize(RuntimeEnvironment.getApplication(), EvmetorSettings.getClientCredentials());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Profile.Builder form(String email) {
        return new Profile.Builder().setFirstName("Grace").setLastName("Hopper").setEmail(email)
                .setDiscipline(new Discipline("Computer and Information Science")).setAcademicStatus("Researcher")
                .setMarketing(false);
    }

    private void postProfile(Profile profile, String password) {
        new ProfilesEndpoint.PostProfileRequest(evmetor.getAuthTokenManager(), evmetor.getClientCredentials(), profile, password).run();
    }

    @Test
    public void signUpCreatesAnAccountToSignInWith() {
        InitializationInteractor.InitializationResult lists = new InitializationInteractor(RuntimeEnvironment.getApplication(),
                null, evmetor.getClientCredentials(), evmetor.getAuthTokenManager()).fetchInitialData();
        assertNull(lists.error);
        assertTrue(lists.subjectAreas.contains("Computer and Information Science"));
        // The roles offered on the form must not include the unspecified choice.
        assertFalse(lists.userRoles.contains("Unspecified"));
        // Loading the lists signs no one in.
        assertFalse(evmetor.isSignedIn());

        // The new account's email and password are then used for a password token request, after
        // which the SDK reports signed in.
        postProfile(form("grace@example.org").build(), "cobol-59");
        new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(evmetor.getAuthTokenManager(), evmetor.getClientCredentials(),
                "grace@example.org", "cobol-59").run();

        assertTrue(evmetor.isSignedIn());
        Profile me = new DefaultRequestsFactory(evmetor.getAuthTokenManager(), evmetor.getClientCredentials())
                .newGetMyProfileRequest().run().resource;
        assertEquals("Grace Hopper", me.displayName);
        assertEquals("Computer and Information Science", me.discipline.name);
        assertEquals("Researcher", me.academicStatus);
    }

    @Test
    public void usedEmailAndBadFieldsComeBackAsTheFormReadsThem() throws Exception {
        // Obtains a client-credentials token before posting, with no user signed in.
        new OAuthTokenEndpoint.AccessTokenWithClientCredentialsRequest(evmetor.getAuthTokenManager(), evmetor.getClientCredentials()).run();
        postProfile(form("grace@example.org").build(), "cobol-59");
        try {
            // The same address in upper case still conflicts, so the server compares emails
            // without regard to case. It answers 409 with a JSON object carrying the message.
            postProfile(form("GRACE@example.org").build(), "another-1");
            fail();
        } catch (HttpResponseException e) {
            // as ui/sign_up/SignUpPresenterImpl.handleHttpError reads them
            assertEquals(409, e.httpReturnCode);
            assertEquals("An account with this email already exists", new JSONObject(e.httpResponse).getString("message"));
        }
        try {
            // An empty first name, a malformed email and the password "short" together give 422.
            // The body is an array of field errors in the order first name, email, password.
            postProfile(form("not-an-email").setFirstName("").build(), "short");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(422, e.httpReturnCode);
            JSONArray errors = new JSONArray(e.httpResponse);
            assertEquals(3, errors.length());
            assertEquals("firstName", errors.getJSONObject(0).getString("field"));
            assertEquals("email", errors.getJSONObject(1).getString("field"));
            assertEquals("password", errors.getJSONObject(2).getString("field"));
        }
    }
}
