package com.evmetor.ui.sign_up.interactor;

import android.os.AsyncTask;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.evmetor.ui.AsyncJob;

/**
 * Signs in with an email and password by running the blocking password token request in a
 * background job. The outcome is reported through the callback.
 */
public class SignInInteractor {
    public AsyncTask<Void, Void, Exception> task;
    public final ClientCredentials clientCredentials;
    public final AuthTokenManager authTokenManager;

    public SignInInteractor(ClientCredentials clientCredentials, AuthTokenManager authTokenManager) {
        this.clientCredentials = clientCredentials;
        this.authTokenManager = authTokenManager;
    }

    public static void signInBlocking(SignInInteractor control, String email, String password) throws EvmetorException {
        control.requestPasswordToken(email, password);
    }

    public final void requestPasswordToken(String username, String password) throws EvmetorException {
        new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(authTokenManager, clientCredentials, username, password).run();
    }

    /**
     * cancel(false) lets a running task finish instead of interrupting it; its result is dropped.
     * A task whose result was already delivered is left alone, so it does not count as cancelled.
     * While task is null, this does nothing.
     */
    public void cancel() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(false);
        }
    }

    /**
     * profile.email is used as the username. Any exception, not only EvmetorException, goes to
     * onFailureSigninIn. A null result means the token request completed.
     */
    public void execute(final Profile profile,
                        final String password,
                        final SignUpInteractorCallback callback) {
        task = new AsyncJob<Exception>() {
            @Override
            public Exception doInBackground() {
                try {
                    signInBlocking(SignInInteractor.this, profile.email, password);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void consumeResult(Exception result) {
                if (result == null) {
                    callback.onSignedIn();
                } else {
                    callback.onFailureSigninIn(result);
                }
            }
        }.execute();
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public interface SignUpInteractorCallback {
        void onSignedIn();
        void onFailureSigninIn(Exception e);
    }
}
