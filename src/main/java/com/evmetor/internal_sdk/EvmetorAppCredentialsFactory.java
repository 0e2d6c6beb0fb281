/*
 * Builds the app's client credentials: the client id is a fixed string, and the client secret is
 * decoded on each call from a stored encoded value using a key from PlatformUtils.
 * getAppCredentials pairs the two.
 */
package com.evmetor.internal_sdk;

import com.evmetor.sdk.ClientCredentials;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.base64.Base64DecoderException;
import com.evmetor.util.base64.StringXOREncoderDecoder;

public class EvmetorAppCredentialsFactory {
    public final String getClientSecret() {
        try {
            String encodedClientSecret = "GBwbEyhmEkD7THgnOUDhIC==";
            String sdkSecretString = PlatformUtils.getSecretString();
            return StringXOREncoderDecoder.decode(encodedClientSecret, sdkSecretString);
        }catch (Base64DecoderException exception)
        {
            // A decoding failure is rethrown as an unchecked exception, so callers of
            // getClientSecret and getAppCredentials need no checked-exception handling.
            throw new IllegalStateException("Could not decade client secret",exception);
        }
    }

    public ClientCredentials getAppCredentials() {
        return new ClientCredentials(getClientId(), getClientSecret());
    }

    public final String getClientId() {
        return "YOUR_CLIENT_ID";
    }
}
