/*
 * Exercises sign-in end to end against a local API server: the sign-in screen, the activity result
 * handed to the SDK, and fetching the signed-in profile. It also covers token refresh when a
 * token's saved lifetime is over, when the server refuses it, and when the refresh itself fails.
 * Each test starts the server, points the SDK settings at it through system properties,
 * initializes the SDK and adds one account. Requests go through the extended factory wrapping the
 * default one, and both share the SDK's token manager. The server is stopped after each test.
 */
package com.evmetor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.evmetor.internal_sdk.RequestFactoryExImpl;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.model.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;

/** Sign-in through the SDK's screen, tokens, refresh and the signed-in profile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private ApiServer server;
    private String profileId;
    private Evmetor evmetor;
    private RequestsFactoryEx requests;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer("test-client", "test-secret");
        // start(0) lets the system pick a free port. The returned base address and the client
        // properties are set before initialize and getClientCredentials read the settings.
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(0));
        System.setProperty(EvmetorSettings.CLIENT_ID_PROPERTY, "test-client");
        System.setProperty(EvmetorSettings.CLIENT_SECRET_PROPERTY, "test-secret");
        profileId = server.addAccount("ada@example.org", "secret-1", "Ada", "Lovelace");
        evmetor = Evmetor.initialize(RuntimeEnvironment.getApplication(), EvmetorSettings.getClientCredentials());
        requests = new RequestFactoryExImpl(new DefaultRequestsFactory(evmetor.getAuthTokenManager(), evmetor.getClientCredentials()),
                evmetor.getAuthTokenManager(), evmetor.getClientCredentials());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types into the sign-in screen and waits for its answer; returns the screen. */
    private Activity signInOnScreen(String email, String password) throws InterruptedException {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        Activity screen = controller.get();
        ((EditText) screen.findViewById(com.evmetor.R.id.signInEmail)).setText(email);
        ((EditText) screen.findViewById(com.evmetor.R.id.signInPassword)).setText(password);
        screen.findViewById(com.evmetor.R.id.signInButton).performClick();
        TextView error = screen.findViewById(com.evmetor.R.id.signInError);
        // Polls up to 2000 times at 10 ms, about 20 seconds, running main-looper tasks each round.
        // It stops once the screen finishes after success or the error view shows text after
        // failure.
        for (int i = 0; i < 2000 && !screen.isFinishing() && error.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    /**
     * Records which callback onActivityResult invoked, so a test can assert on the outcome string.
     */
    private static class Result implements Evmetor.SignInCallback {
        String outcome;

        @Override
        public void onSignedIn() {
            outcome = "signed in";
        }

        @Override
        public void onSignInFailure() {
            outcome = "failure";
        }
    }

    @Test
    public void signInOnTheScreenThenTheSignedInProfileIsFetched() throws Exception {
        Activity screen = signInOnScreen("ada@example.org", "secret-1");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Result result = new Result();
        // Hands the screen's result code to the SDK with the sign-in request code, as the calling
        // app would, so the SDK reports through the callback.
        evmetor.onActivityResult(Evmetor.SIGN_IN_REQUEST_CODE, shadowOf(screen).getResultCode(), result);
        assertEquals("signed in", result.outcome);

        Profile me = requests.newGetMyProfileRequest().run().resource;
        assertEquals(profileId, me.id);
        assertEquals("ada@example.org", me.email);
        assertEquals("Ada Lovelace", me.displayName);
        // isMe marks the fetched profile as the signed-in user's own.
        assertTrue(me.isMe);
    }

    @Test
    public void aWrongPasswordIsReportedAsSuch() throws Exception {
        Activity screen = signInOnScreen("ada@example.org", "wrong");

        // A failed sign-in keeps the screen open with the message shown and leaves the SDK signed
        // out.
        assertFalse(screen.isFinishing());
        assertEquals("Wrong email or password",
                ((TextView) screen.findViewById(com.evmetor.R.id.signInError)).getText().toString());
        assertFalse(evmetor.isSignedIn());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheCall() {
        AuthTokenManager tokens = evmetor.getAuthTokenManager();
        // Signs in directly through the token endpoint, so the manager holds a fresh access token
        // and refresh token.
        new com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint.AccessTokenWithPasswordRequest(
                tokens, evmetor.getClientCredentials(), "ada@example.org", "secret-1").run();
        // Keeps the current token for comparison. Saving it again with a lifetime of 0 puts its
        // expiry in the past while the server would still accept it.
        String expired = tokens.getAccessToken();
        // The server would still take it, but its saved lifetime is over.
        tokens.saveTokens(tokens.getRefreshToken(), expired, tokens.getTokenType(), 0);

        assertEquals("Ada", requests.newGetProfileRequest(profileId).run().resource.firstName);
        // A different token and a future expiry show that the token was refreshed before the
        // profile call instead of sending the expired one.
        assertNotEquals(expired, tokens.getAccessToken());
        assertTrue(tokens.getAuthTokenExpirationDate().getTime() > System.currentTimeMillis());
    }

    @Test
    public void aRefusedTokenIsRefreshedAndTheCallRetried() {
        new com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint.AccessTokenWithPasswordRequest(
                evmetor.getAuthTokenManager(), evmetor.getClientCredentials(), "ada@example.org", "secret-1").run();
        String refused = evmetor.getAuthTokenManager().getAccessToken();
        // From here the server refuses every issued access token while the client still considers
        // its token valid. The first call therefore fails and has to be refreshed and retried.
        server.state.expireAccessTokens();

        assertEquals(profileId, requests.newGetMyProfileRequest().run().resource.id);
        assertNotEquals(refused, evmetor.getAuthTokenManager().getAccessToken());
    }

    @Test
    public void aFailedRefreshIsReportedWithTheTokenUrl() {
        new com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint.AccessTokenWithPasswordRequest(
                evmetor.getAuthTokenManager(), evmetor.getClientCredentials(), "ada@example.org", "secret-1").run();
        server.state.expireAccessTokens();
        // Dropping the server's refresh tokens makes the refresh itself fail after the access
        // token is refused.
        server.state.refreshTokens.clear();

        try {
            requests.newGetMyProfileRequest().run();
            fail();
        } catch (HttpResponseException e) {
            // The exception reports the token endpoint's failure, status 400 and its URL, not the
            // profile call that triggered the refresh.
            assertEquals(400, e.httpReturnCode);
            // util/PlatformUtils.isExceptionCausedByInvalidTokenError tells an invalid refresh token by this URL.
            assertEquals("https://api.service.example/oauth/token", e.url);
        }
    }
}
