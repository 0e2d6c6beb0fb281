/*
 * Assembles ClientCredentials from a fixed client id, a secret decoded on each call by
 * StringXOREncoderDecoder from a stored Base64 string and the key from PlatformUtils, and a fixed
 * local address.
 */
package com.evmetor;

import com.evmetor.api.ClientCredentials;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.base64.Base64DecoderException;
import com.evmetor.util.base64.StringXOREncoderDecoder;

public class EvmetorAPICredentialsFactory {

    public ClientCredentials getClientCredentials() throws Base64DecoderException {
        return new ClientCredentials(getClientId(), getClientSecret(), "http://localhost/auth_return");
    }

    private String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    /**
     * A Base64DecoderException from decoding reaches the caller through getClientCredentials.
     */
    private String getClientSecret() throws Base64DecoderException {
        final String encodedSecret = "GBwbEyhmEkD7THgnOUDhIC==";
        String platformSecret = PlatformUtils.getSecretString();

        // Decode the secret
        return StringXOREncoderDecoder.decode(encodedSecret, platformSecret);
    }
}
