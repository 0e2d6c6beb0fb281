/*
 * Thrown by Request.run() when cancel() came before or during doRun().
 */
package com.evmetor.sdk.exceptions;

/**
 * The request was cancelled before it finished.
 */
public class UserCancelledException extends EvmetorException {

    public UserCancelledException(String message) {
        super(message);
    }
}
