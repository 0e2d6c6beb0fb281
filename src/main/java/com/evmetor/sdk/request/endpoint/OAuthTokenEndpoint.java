/*
 * Builds the OAuth 2 token requests as plain HttpRequests rather than the authorized kind; each
 * one POSTs a form to TOKEN_URL. TokenRequest fixes the method, the Accept header and the Basic
 * client header. It asks each subclass for its grant fields through appendForm, then parses the
 * JSON answer into AuthTokenManager.saveTokens. Subclasses differ only in their form fields. The
 * refresh grant also supplies the refresh token to keep when the answer carries none.
 */
package com.evmetor.sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * The OAuth 2 token endpoint: the password, client_credentials and refresh_token grants. The
 * client authenticates with HTTP Basic (client id and secret); the tokens of the answer are saved
 * in the AuthTokenManager.
 */
public class OAuthTokenEndpoint {

    public static String TOKEN_URL = "https://api.service.example/oauth/token";

    public abstract static class TokenRequest extends HttpRequest<Void> {

        protected final AuthTokenManager authTokenManager;
        protected final ClientCredentials clientCredentials;

        protected TokenRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // Every grant shares one URI; TOKEN_URL is read when each request is constructed, not
            // when it runs.
            super(Uri.parse(TOKEN_URL));
            this.authTokenManager = authTokenManager;
            this.clientCredentials = clientCredentials;
        }

        /** The grant's form fields. */
        protected abstract void appendForm(FormBody.Builder form);

        @Override
        protected String getMethod() {
            return "POST";
        }

        @Override
        protected RequestBody getBody() {
            // A fresh form is built on every call, so appendForm only adds fields and keeps no
            // state of its own.
            FormBody.Builder form = new FormBody.Builder();
            appendForm(form);
            return form.build();
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/json");
        }

        @Override
        protected Response doRun() {
            // Sends the client id and secret as a Basic header through execute's extra-header map.
            // String.valueOf turns a null id or secret into the text "null" rather than failing.
            return execute(Collections.singletonMap("Authorization",
                    Credentials.basic(String.valueOf(clientCredentials.clientId), String.valueOf(clientCredentials.clientSecret))));
        }

        /**
         * Reads {"access_token", "token_type", "expires_in", "refresh_token"?} and saves it. A grant
         * that gives no refresh token keeps the one saved (refresh) or none (client_credentials).
         */
        @Override
        protected Void manageResponse(InputStream data) throws IOException {
            // Defaults: a missing token_type stays "Bearer", a missing expires_in stays 0, and a
            // missing access_token is saved as null.
            String accessToken = null;
            String refreshToken = null;
            String tokenType = "Bearer";
            int expiresIn = 0;
            JsonReader reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A JSON null is skipped before the name is checked, so a field sent as null keeps
                // its default instead of making nextString throw.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                } else if (name.equals("access_token")) {
                    accessToken = reader.nextString();
                } else if (name.equals("refresh_token")) {
                    refreshToken = reader.nextString();
                } else if (name.equals("token_type")) {
                    tokenType = reader.nextString();
                } else if (name.equals("expires_in")) {
                    // nextInt fails when expires_in cannot be read exactly as an int, for example
                    // 3600.5, and the whole answer then fails.
                    expiresIn = reader.nextInt();
                } else {
                    // Any other field is skipped with its whole value, so extra fields in the
                    // answer have no effect.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Example: a refresh answer of {"access_token":"a","expires_in":3600} saves the stored
            // refresh token, "a", "Bearer" and 3600. A password answer with no refresh_token saves
            // null as the refresh token.
            authTokenManager.saveTokens(refreshToken != null ? refreshToken : keptRefreshToken(), accessToken, tokenType, expiresIn);
            return null;
        }

        /**
         * Supplies the refresh token to save when the answer has none. It returns null here, which
         * the password and client_credentials grants keep.
         */
        protected String keptRefreshToken() {
            return null;
        }
    }

    public static class AccessTokenWithPasswordRequest extends TokenRequest {
        private final String username;
        private final String password;

        public AccessTokenWithPasswordRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials, String username, String password) {
            super(authTokenManager, clientCredentials);
            this.username = username;
            this.password = password;
        }

        @Override
        protected void appendForm(FormBody.Builder form) {
            // A null username or password is sent as the text "null" through String.valueOf.
            form.add("grant_type", "password")
                    .add("username", String.valueOf(username))
                    .add("password", String.valueOf(password));
        }
    }

    public static class AccessTokenWithClientCredentialsRequest extends TokenRequest {

        public AccessTokenWithClientCredentialsRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(authTokenManager, clientCredentials);
        }

        @Override
        protected void appendForm(FormBody.Builder form) {
            // Sends only the grant type; the client is identified by the Basic header that doRun
            // adds.
            form.add("grant_type", "client_credentials");
        }
    }

    public static class RefreshTokenRequest extends TokenRequest {

        public RefreshTokenRequest(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(authTokenManager, clientCredentials);
        }

        @Override
        protected void appendForm(FormBody.Builder form) {
            // Sends the refresh token saved at the time the body is built; with none saved,
            // String.valueOf sends the text "null".
            form.add("grant_type", "refresh_token")
                    .add("refresh_token", String.valueOf(authTokenManager.getRefreshToken()));
        }

        @Override
        protected String keptRefreshToken() {
            // Read while the answer is parsed, just before saveTokens replaces the tokens, so the
            // old refresh token survives an answer that omits a new one.
            return authTokenManager.getRefreshToken();
        }
    }
}
