/*
 * Loads two string lists, subject areas and user roles, off the main thread through an androidx
 * Loader and hands them to a callback. execute registers loader callbacks under loaderId.
 * onCreateLoader reaches buildLoader through the static getLoader, and the loader's load reaches
 * fetchInitialData through loadResult. All three steps therefore share this instance's context,
 * credentials and token manager. fetchInitialData packs either both lists or the caught exception
 * into an InitializationResult, and onLoadFinished picks onSuccess or onFailure from its error
 * field.
 */
package com.evmetor.ui.sign_up.interactor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.content.CustomAsyncTaskLoader;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.evmetor.sdk.request.endpoint.SubjectAreasEndpoint;
import com.evmetor.sdk.request.endpoint.UserRolesEndpoint;

import java.util.List;

public class InitializationInteractor {
    public final Context context;
    public final ClientCredentials clientCredentials;
    public final AuthTokenManager authTokenManager;
    public final LoaderManager loaderManager;
    /**
     * The id this load is registered under; onLoadFinished compares the finished loader's id
     * against the current value, so changing it after execute makes the earlier load's result be
     * ignored.
     */
    public int loaderId = 2134412;

    public InitializationInteractor (Context context, LoaderManager loaderManager,
                                     ClientCredentials clientCredentials, AuthTokenManager authTokenManager){

        this.context = context;
        this.clientCredentials = clientCredentials;
        this.authTokenManager = authTokenManager;
        this.loaderManager = loaderManager;
    }


    public void execute(final InitializationInteractorCallback listener){
        // restartLoader, unlike initLoader, drops any loader already under this id and starts a
        // new one, so each execute call fetches again instead of reusing an earlier result; the
        // null args are never read by onCreateLoader.
        loaderManager.restartLoader(loaderId, null, new LoaderManager.LoaderCallbacks<InitializationResult>() {

            @Override
            public Loader<InitializationResult> onCreateLoader(int id, Bundle args) {
                return getLoader(InitializationInteractor.this);
            }

            @Override
            public void onLoadFinished(Loader<InitializationResult> loader, InitializationResult result) {
                // A result is delivered only for a matching id; a null listener or null result
                // drops it with neither callback called.
                if (getLoaderId(InitializationInteractor.this) == loader.getId()) {
                    if (listener != null && result != null) {
                        // A null error means fetchInitialData reached its success return, so both
                        // lists are set.
                        if (result.error == null) {
                            listener.onSuccess(result.subjectAreas, result.userRoles);
                        } else {
                            listener.onFailure(result.error);
                        }
                    }
                }
            }

            @Override
            public void onLoaderReset(Loader<InitializationResult> loader) {}

        });
    }

    public final Loader<InitializationResult> buildLoader() {
        return new CustomAsyncTaskLoader<InitializationResult>(context) {
            @Override
            public InitializationResult load() {
                return loadResult(InitializationInteractor.this);
            }

            // Left empty: a result holds only lists and an exception, so there is nothing to
            // release, and no ContentObserver is registered for this loader.
            @Override
            public void releaseResources(InitializationResult data) {}

            @Override
            public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {}
        };
    }

    public static Loader<InitializationResult> getLoader(InitializationInteractor control) {
        return control.buildLoader();
    }

    public static int getLoaderId(InitializationInteractor control){
        return control.loaderId;
    }

    public static InitializationResult loadResult(InitializationInteractor control) {
        return control.fetchInitialData();
    }

    /**
     * Runs on the loader's background thread. The client-credentials token request runs before the
     * two reads that use the same authTokenManager. A EvmetorException from any step ends the
     * whole fetch and is returned as the error, with both lists null.
     */
    public final InitializationResult fetchInitialData(){
        try {
            new OAuthTokenEndpoint.AccessTokenWithClientCredentialsRequest(authTokenManager, clientCredentials).run();
            List<String> subjectAreas = new SubjectAreasEndpoint.GetSubjectAreasRequest(authTokenManager, clientCredentials).run().resource;
            List<String> userRoles = new UserRolesEndpoint.GetUserRolesRequest(authTokenManager, clientCredentials).run().resource;
            // List.remove(Object) drops only the first exact match, so each call strips one
            // occurrence of that spelling; "UNSPECIFIED" or a second "unspecified" would stay.
            userRoles.remove("Unspecified");
            userRoles.remove("unspecified");
            return new InitializationResult(subjectAreas, userRoles, null);
        } catch (EvmetorException e) {
            return new InitializationResult(null, null, e);
        }
    }

    public interface InitializationInteractorCallback {
        void onSuccess(List<String> subjectAreas, List<String> userRoles);
        void onFailure(Exception e);
    }

    /**
     * Non-static inner class, so each result keeps a reference to the interactor that built it; on
     * failure both lists are null.
     */
    public class InitializationResult {
        public final List<String> subjectAreas;
        public final List<String> userRoles;
        public final Exception error;

        public InitializationResult(List<String> subjectAreas, List<String> userRoles, Exception error) {
            this.subjectAreas = subjectAreas;
            this.userRoles = userRoles;
            this.error = error;
        }

    }
}
