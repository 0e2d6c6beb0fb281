/*
 * Stand-in for the app's Base64 helper, which the first commit lacks. The app uses it only to
 * unhide the strings it keeps hidden (the client secret, licence keys), so this stand-in decodes
 * nothing: decode always refuses with Base64DecoderException. encode works.
 */
package com.evmetor.util.base64;

public class Base64 {

    public static byte[] decode(String input) throws Base64DecoderException {
        throw new Base64DecoderException("Hidden strings are not decoded in this build");
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
