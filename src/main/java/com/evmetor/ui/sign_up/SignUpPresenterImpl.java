/*
 * Drives the sign-up screen. run checks connectivity and loads the subject-area and user-role
 * options; field changes are validated locally and pushed to the view; the sign-up click creates
 * the account and then signs into it. Form values are read from the view whenever a Profile is
 * needed, not kept here. Pausing cancels both network interactors, and both resume and a restored
 * saved state restart sign-in when an interactor reports cancellation. Server-side field errors
 * from a failed sign-up are routed back to the matching form field.
 */
package com.evmetor.ui.sign_up;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.evmetor.R;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.model.Discipline;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.sign_up.interactor.InitializationInteractor;
import com.evmetor.ui.sign_up.interactor.SignInInteractor;
import com.evmetor.ui.sign_up.interactor.SignUpInteractor;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpPresenterImpl implements SignUpPresenter {

    public String tag = SignUpPresenterImpl.class.getSimpleName();

    public final Activity activity;
    public final SignUpView view;
    public final SignUpFormValidationUtils validationUtils;
    /**
     * Bundle passed to run, possibly null. setOptions reads it later, when the options arrive.
     */
    public Bundle savedState;
    public final InitializationInteractor initInteractor;
    public final SignUpInteractor signUpInteractor;
    public final SignInInteractor signInInteractor;

    public SignUpPresenterImpl(
            AppCompatActivity activity,
            SignUpView view,
            ClientCredentials credentials,
            AuthTokenManager tokenManager
    ) {
        this.activity = activity;
        this.view = view;
        validationUtils = new SignUpFormValidationUtils();
        initInteractor = new InitializationInteractor(activity, activity.getSupportLoaderManager(), credentials, tokenManager);
        signUpInteractor = new SignUpInteractor(credentials, tokenManager);
        signInInteractor = new SignInInteractor(credentials, tokenManager);
    }

    public final String getFormPassword() {
        return view.getPassword();
    }

    /**
     * Built from the view's current values on each call. The subject area becomes a Discipline and
     * the user role becomes the academic status.
     */
    public final Profile buildProfile() {
        return new Profile.Builder()
                .setFirstName(view.getFirstName())
                .setLastName(view.getLastName())
                .setEmail(view.getEmail())
                .setDiscipline(new Discipline(view.getSubjectArea()))
                .setAcademicStatus(view.getUserRoleArea())
                .setMarketing(view.getSubscribeToMarketingEnabled())
                .build();
    }

    public final void loadInitialData() {
        // On failure the screen has no options to offer, so the error is shown and the view is
        // closed with success false.
        initInteractor.execute(new InitializationInteractor.InitializationInteractorCallback() {
            @Override
            public void onSuccess(List<String> subjectAreas, List<String> userRoles) {
                setOptions(subjectAreas, userRoles);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(tag, "Error initialising screen", e);
                view.showError(e.getMessage());
                view.close(false);
            }
        });
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means no active network. A connection that is still connecting counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Maps server side validation errors onto the form fields; returns true if handled
    public final boolean handleHttpError(HttpResponseException e) {
        try {
            int code = e.httpReturnCode;

            // A 409 body is a single JSON object, and its message is shown on the email field.
            if (HttpURLConnection.HTTP_CONFLICT == code) {
                JSONObject errorJSON = new JSONObject(e.httpResponse);

                view.onEmailValidated(new ValidationResult(
                        false, errorJSON.getString("message")
                ));
                return true;
            } else if (422 == code) {
                JSONArray errorsJSONArray = new JSONArray(e.httpResponse);

                ValidationResult validationResult;
                String fieldName;
                JSONObject errorJSON;
                for (int i = 0; i < errorsJSONArray.length(); i++) {
                    errorJSON = errorsJSONArray.getJSONObject(i);
                    fieldName = errorJSON.getString("field");

                    validationResult = new ValidationResult(
                            false, errorJSON.getString("message")
                    );

                    if ("firstName".equals(fieldName)) {
                        view.onFirstNameValidated(validationResult);
                    } else if ("lastName".equals(fieldName)) {
                        view.onLastNameValidated(validationResult);
                    } else if ("email".equals(fieldName)) {
                        view.onEmailValidated(validationResult);
                    } else if ("password".equals(fieldName)) {
                        view.onPasswordValidated(validationResult);
                    } else if ("discipline".equals(fieldName)) {
                        view.onSubjectAreaValidated(validationResult);
                    } else if ("academicStatus".equals(fieldName)) {
                        view.onUserRoleAreaValidated(validationResult);
                    }
                }
                return true;
            }
        } catch (JSONException e1) {
            return false;
        }

        // Any other status code is unhandled.
        return false;
    }

    public final void setOptions(List<String> subjectAreas, List<String> userRoles) {
        // A restored selection is passed along so the view can reselect it; null means no
        // preselection.
        String selectedSubjectArea = savedState != null
                ? savedState.getString(STATE_SUBJECT_AREAS_SELECTED) : null;
        view.setSubjectAreasOptions(subjectAreas, selectedSubjectArea);

        String selectedUserRole = savedState != null
                ? savedState.getString(STATE_USER_ROLES_SELECTED) : null;
        view.setUserRolesOptions(userRoles, selectedUserRole);

        // A sign-in flagged as pending in the saved state is retried here, after both option lists
        // are set, using the current form values.
        if (savedState != null && savedState.getBoolean(STATE_SIGN_IN_PENDING)) {
            signIn(buildProfile(), getFormPassword());
        }
    }

    public final void signIn(final Profile profile, final String password) {
        Log.i(tag, "Signing in");

        // Success closes the view with true. Failure keeps the screen open and shows a generic
        // error.
        signInInteractor.execute(profile, password, new SignInInteractor.SignUpInteractorCallback() {
            @Override
            public void onSignedIn() {
                Log.i(tag, "On signed in");
                view.hideLoading();
                view.close(true);
            }

            @Override
            public void onFailureSigninIn(Exception e) {
                Log.e(tag, "Error signing in to newly created account ", e);
                view.hideLoading();
                view.showError(activity.getString(R.string.error_misc));
            }
        });
    }

    public final void signUp(final Profile profile, final String password) {
        Log.i(tag, "Signing up");

        // Sign-up success chains straight into signIn with the same profile and password, so
        // loading stays shown until sign-in finishes.
        signUpInteractor.execute(profile, password, new SignUpInteractor.SignUpInteractorCallback() {
            @Override
            public void onSignedUp() {
                Log.i(tag, "On signed up");
                signIn(profile, password);
            }

            @Override
            public void onFailureSigninUp(Exception e) {
                Log.e(tag, "Error creating new account ", e);
                view.hideLoading();
                try {
                    // Rethrowing lets the catch clauses dispatch on the exception's type. HTTP
                    // errors get a chance to be mapped onto fields; everything else falls through
                    // to the generic message.
                    throw e;
                } catch (HttpResponseException httpExc) {
                    if (handleHttpError(httpExc)) {
                        Log.w(tag, "Server side validation failed" + e);
                        // The field errors are already shown, so the generic error is skipped.
                        return;
                    }
                } catch (Exception e1) {
                    // fall through
                }
                view.showError(activity.getString(R.string.error_misc));
            }
        });
    }

    public final void updateRegisterButton() {
        // && stops at the first failing field. Each value is read fresh from the view, not from
        // the argument that triggered the check.
        boolean validForm = validationUtils.validateFirstName(this.activity, view.getFirstName()).isValid &&
        validationUtils.validateLastName(this.activity, view.getLastName()).isValid &&
        validationUtils.validateEmail(this.activity, view.getEmail()).isValid &&
        validationUtils.validatePassword(this.activity, view.getPassword()).isValid &&
        validationUtils.validateSubjectArea(this.activity, view.getSubjectArea()).isValid &&
        validationUtils.validateUserRole(this.activity, view.getUserRoleArea()).isValid;
        if (validForm) {
            view.setRegisterButtonEnabled(true);
        } else {
            view.setRegisterButtonEnabled(false);
        }
    }


    // #region PUBLIC API
    @Override
    public void onEmailChanged(String email) {
        ValidationResult result = validationUtils.validateEmail(this.activity, email);
        view.onEmailValidated(result);
        // The whole form is rechecked only when this field passes. The field's own result is
        // pushed to the view either way.
        if (result.isValid) {
            updateRegisterButton();
        }
    }

    @Override
    public void onFirstNameChanged(String firstName) {
        ValidationResult result = validationUtils.validateFirstName(this.activity, firstName);
        view.onFirstNameValidated(result);
        if (result.isValid) {
            updateRegisterButton();
        }
    }

    @Override
    public void onLastNameChanged(String lastName) {
        ValidationResult result = validationUtils.validateLastName(this.activity, lastName);
        view.onLastNameValidated(result);
        if (result.isValid) {
            updateRegisterButton();
        }
    }


    @Override
    public void onPasswordChanged(String password) {
        ValidationResult result = validationUtils.validatePassword(this.activity, password);
        view.onPasswordValidated(result);
        if (result.isValid) {
            updateRegisterButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(STATE_SUBJECT_AREAS_SELECTED, view.getSubjectArea());
        bundle.putString(STATE_USER_ROLES_SELECTED, view.getUserRoleArea());
        // Flags a pending sign-in when either interactor reports it was cancelled, for example
        // after onPause. setOptions reads the flag after a restore.
        bundle.putBoolean(STATE_SIGN_IN_PENDING, signUpInteractor.isCancelled() || signInInteractor.isCancelled());
    }

    @Override
    public void onPause() {
        // Both interactors are cancelled whether or not a request is running. onResume and
        // onSaveInstanceState later consult isCancelled.
        signUpInteractor.cancel();
        signInInteractor.cancel();
    }

    @Override
    public void onResume() {
        // Either cancellation resumes with sign-in rather than sign-up, using the current form
        // values.
        if (signInInteractor.isCancelled() || signUpInteractor.isCancelled()) {
            signIn(buildProfile(), getFormPassword());
        }
    }

    @Override
    public void onSignUpClicked() {
        // Loading is shown before the request. Every completion path in signUp and signIn hides
        // it.
        view.showLoading();
        signUp(buildProfile(), getFormPassword());
    }

    @Override
    public void onSubjectAreaChanged(String area) {
        ValidationResult result = validationUtils.validateSubjectArea(this.activity, area);
        view.onSubjectAreaValidated(result);
        if (result.isValid) {
            updateRegisterButton();
        }
    }

    @Override
    public void onUserRoleAreaChanged(String area) {
        ValidationResult result = validationUtils.validateUserRole(this.activity, area);
        view.onUserRoleAreaValidated(result);
        if (result.isValid) {
            updateRegisterButton();
        }
    }

    @Override
    public void run(Bundle savedInstanceState) {
        // Stored before loading starts so setOptions can restore the selections when the options
        // callback arrives.
        this.savedState = savedInstanceState;
        // Without a network the screen closes at once and no options are requested.
        if (!isNetworkAvailable()) {
            view.showError(activity.getString(R.string.error_no_connection));
            view.close(false);
        } else {
            loadInitialData();
        }
    }

    // #endregion PUBLIC API

    public static final String STATE_SUBJECT_AREAS_SELECTED
            = "subject_areas_selected";
    /**
     * Bundle keys shared by onSaveInstanceState and setOptions.
     */
    public static final String STATE_USER_ROLES_SELECTED
            = "user_roles_selected";
    public static final String STATE_SIGN_IN_PENDING
            = "sign_in_pending";

}
