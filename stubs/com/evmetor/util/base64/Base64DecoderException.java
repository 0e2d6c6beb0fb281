/*
 * Stand-in: the checked exception of the app's Base64 helper (see Base64 beside it).
 */
package com.evmetor.util.base64;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
