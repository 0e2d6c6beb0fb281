/*
 * Contract between the sign-up screen and its presenter. SignUpView lets the presenter read the
 * current form values, push per-field validation results and fill the two option lists with an
 * optional preselection. It also lets the presenter toggle loading, errors and the register
 * button, and close the screen. The presenter side receives field-change events, the sign-up click
 * and lifecycle calls. run comes first, so saved state and option loading are in place.
 */
package com.evmetor.ui.sign_up;

import android.os.Bundle;

import java.util.List;

public interface SignUpPresenter {

    interface SignUpView {

        void close(boolean success);

        String getEmail();

        String getFirstName();

        String getLastName();

        String getPassword();

        String getSubjectArea();

        String getUserRoleArea();

        boolean getSubscribeToMarketingEnabled();

        void hideLoading();

        void setRegisterButtonEnabled(boolean enabled);

        void onEmailValidated(ValidationResult result);

        void onFirstNameValidated(ValidationResult result);

        void onLastNameValidated(ValidationResult result);

        void onPasswordValidated(ValidationResult result);

        void onSubjectAreaValidated(ValidationResult result);

        void onUserRoleAreaValidated(ValidationResult result);

        void setSubjectAreasOptions(List<String> subject, String selectedSubject);

        void setUserRolesOptions(List<String> userRoles, String selectedUserRole);

        void showError(String error);

        void showLoading();

    }

    void run(Bundle savedInstanceState);

    void onFirstNameChanged(String firstName);

    void onLastNameChanged(String lastName);

    void onEmailChanged(String email);

    void onPasswordChanged(String password);

    void onSaveInstanceState(Bundle bundle);

    void onPause();

    void onResume();

    void onSignUpClicked();

    void onUserRoleAreaChanged(String area);

    void onSubjectAreaChanged(String area);
}
