/*
 * Base of every failure the SDK's requests throw; as a RuntimeException it passes through run()
 * and the callbacks without throws clauses.
 */
package com.evmetor.sdk.exceptions;

/**
 * Any failure of a web API request. Unchecked, since requests are run where nothing is declared.
 */
public class EvmetorException extends RuntimeException {

    public EvmetorException(String message) {
        super(message);
    }

    public EvmetorException(String message, Throwable cause) {
        super(message, cause);
    }
}
