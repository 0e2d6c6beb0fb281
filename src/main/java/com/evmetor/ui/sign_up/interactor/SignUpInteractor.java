package com.evmetor.ui.sign_up.interactor;

import android.os.AsyncTask;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.request.endpoint.ProfilesEndpoint;
import com.evmetor.ui.AsyncJob;

/**
 * Creates an account by posting a new Profile with its password. The blocking request runs in a
 * background job.
 */
public class SignUpInteractor {
    public AsyncTask<Void, Void, Exception> task;
    public final ClientCredentials clientCredentials;
    public final AuthTokenManager authTokenManager;

    public SignUpInteractor(ClientCredentials clientCredentials, AuthTokenManager authTokenManager) {
        this.clientCredentials = clientCredentials;
        this.authTokenManager = authTokenManager;
    }

    public static void signUpBlocking(SignUpInteractor control, Profile profile, String password) throws EvmetorException {
        control.postProfile(profile, password);
    }

    public final void postProfile(Profile newProfile, String password) throws EvmetorException {
        new ProfilesEndpoint.PostProfileRequest(authTokenManager, clientCredentials, newProfile, password).run();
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
     * Any exception, not only EvmetorException, goes to onFailureSigninUp. A null result means
     * the profile post completed.
     */
    public void execute(final Profile profile,
                        final String password,
                        final SignUpInteractorCallback callback) {
        task = new AsyncJob<Exception>() {
            @Override
            public Exception doInBackground() {
                try {
                    signUpBlocking(SignUpInteractor.this, profile, password);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            public void consumeResult(Exception result) {
                if (result == null) {
                    callback.onSignedUp();
                } else {
                    callback.onFailureSigninUp(result);
                }
            }
        }.execute();
    }

    public boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public interface SignUpInteractorCallback {
        void onSignedUp();
        void onFailureSigninUp(Exception e);
    }
}
