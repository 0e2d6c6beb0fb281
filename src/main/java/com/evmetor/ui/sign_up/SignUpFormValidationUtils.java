/*
 * Stateless checks for each sign-up field, each returning a ValidationResult whose message is a
 * localized string from the given Context. Every check first rejects null or empty input with the
 * same empty-field message, then applies its field's own rule. A passing result carries a null
 * message.
 */
package com.evmetor.ui.sign_up;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.evmetor.R;

public class SignUpFormValidationUtils {

    public ValidationResult validateEmail(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new ValidationResult(false, context.getString(R.string.error_invalid_email));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

    public ValidationResult validateFirstName(Context context, String firstName) {
        if (TextUtils.isEmpty(firstName)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else if (
                firstName.length() > context.getResources().getInteger(R.integer.profile_max_length_first_name)
        ) {
            return new ValidationResult(false, context.getString(R.string.error_name_too_long));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

    public ValidationResult validateLastName(Context context, String lastName) {
        if (TextUtils.isEmpty(lastName)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else if (
                lastName.length() > context.getResources().getInteger(R.integer.profile_max_length_first_name)
        ) {
            return new ValidationResult(false, context.getString(R.string.error_name_too_long));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

    public ValidationResult validatePassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else if (password.length() < 7) {
            return new ValidationResult(false, context.getString(R.string.error_password_too_short));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

    /**
     * Spinner-backed fields only need a non-empty value.
     */
    public ValidationResult validateSubjectArea(Context context, String subjectArea) {
        if (TextUtils.isEmpty(subjectArea)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

    public ValidationResult validateUserRole(Context context, String userRole) {
        if (TextUtils.isEmpty(userRole)) {
            return new ValidationResult(false, context.getString(R.string.error_empty_field));
        }
        else {
            return new ValidationResult(true, null);
        }
    }

}
