/*
 * Immutable pair of a field check's pass flag and its error message.
 */
package com.evmetor.ui.sign_up;

public class ValidationResult {

    public final boolean isValid;

    public final String message;

    public ValidationResult(boolean isValid, String message) {
        this.isValid = isValid;
        this.message = message;
    }

}
