/*
 * Holds one process-wide SDK object, made by initialize(), that pairs a token store kept in shared
 * preferences with the app's client credentials. Sign-in takes three steps: signIn() starts
 * SignInActivity, that screen stores the tokens, and the app forwards its own onActivityResult to
 * the method of that name. That method checks the stored refresh token before it picks a callback.
 * signOut() only clears the stored tokens; the credentials stay.
 */
package com.evmetor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the SDK: the signed-in state (the saved tokens), the SDK's sign-in screen and the
 * app's client credentials. The application calls initialize() once at start.
 */
public class Evmetor {

    /**
     * onActivityResult ignores every other request code, so the app must not use this value for
     * its own activities.
     */
    public static final int SIGN_IN_REQUEST_CODE = 31231;

    /**
     * Replaced on each initialize() call; objects fetched earlier through getInstance() keep the
     * old one.
     */
    private static Evmetor instance;

    private final AuthTokenManager authTokenManager;
    private final ClientCredentials clientCredentials;

    public interface SignInCallback {
        void onSignedIn();

        void onSignInFailure();
    }

    private Evmetor(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        this.authTokenManager = authTokenManager;
        this.clientCredentials = clientCredentials;
    }

    /**
     * Sets up the SDK with the app's credentials; the tokens are kept in the app's preferences.
     */
    public static synchronized Evmetor initialize(Context context, ClientCredentials clientCredentials) {
        // A second call builds a new token manager on the same preferences file, so saved tokens
        // survive re-initialization.
        instance = new Evmetor(new SharedPreferencesAuthTokenManager(context), clientCredentials);
        return instance;
    }

    public static synchronized Evmetor getInstance() {
        // Throws instead of returning null, so a missing initialize() fails at the first use.
        if (instance == null) {
            throw new IllegalStateException("Evmetor.initialize has not been called");
        }
        return instance;
    }

    /** Signed in: a user's refresh token is saved (a client-credentials token has none). */
    public boolean isSignedIn() {
        return authTokenManager.getRefreshToken() != null;
    }

    /** Opens the SDK's sign-in screen; its result comes back with SIGN_IN_REQUEST_CODE. */
    public void signIn(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), SIGN_IN_REQUEST_CODE);
    }

    /**
     * Reports the sign-in screen's result: the screen saved the tokens itself.
     */
    public void onActivityResult(int requestCode, int resultCode, SignInCallback callback) {
        if (requestCode != SIGN_IN_REQUEST_CODE) {
            return;
        }
        // Both must hold: RESULT_OK with no refresh token stored still reports failure, and a
        // dismissed screen gives RESULT_CANCELED, which also reports failure.
        if (resultCode == Activity.RESULT_OK && isSignedIn()) {
            callback.onSignedIn();
        } else {
            callback.onSignInFailure();
        }
    }

    public void signOut() {
        authTokenManager.clearTokens();
    }

    public ClientCredentials getClientCredentials() {
        return clientCredentials;
    }

    public AuthTokenManager getAuthTokenManager() {
        return authTokenManager;
    }
}
