/*
 * Stand-in for the app's web API server (not to be had): the OAuth 2 token endpoint
 * (POST /oauth/token) with the password, client_credentials and refresh_token grants. The client
 * authenticates with HTTP Basic; the answer holds random tokens.
 */
package apiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class TokenHandler extends ApiHandler {

    public TokenHandler(ApiState state) {
        super(state, "/oauth/token");
    }

    @Override
    protected boolean needsToken(HttpExchange exchange) {
        return false;
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.method.equals("POST")) {
            throw ApiError.message(405, "POST only");
        }
        checkClient(call.header("Authorization"));
        Map<String, String> form = parseQuery(new String(call.body, StandardCharsets.UTF_8));
        String grant = String.valueOf(form.get("grant_type"));
        String profileId;
        boolean withRefresh;
        switch (grant) {
            case "password": {
                ApiState.Account account = state.accountByEmail(form.get("username"));
                if (account == null || !account.password.equals(form.get("password"))) {
                    throw error("invalid_grant", "Wrong email or password");
                }
                profileId = account.profileId;
                withRefresh = true;
                break;
            }
            case "refresh_token": {
                String refreshToken = form.get("refresh_token");
                synchronized (state) {
                    profileId = refreshToken == null ? null : state.refreshTokens.get(refreshToken);
                }
                if (profileId == null) {
                    throw error("invalid_grant", "Invalid refresh token");
                }
                withRefresh = false;
                break;
            }
            case "client_credentials":
                profileId = null;
                withRefresh = false;
                break;
            default:
                throw error("unsupported_grant_type", "Unsupported grant type " + grant);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", state.issueAccessToken(profileId));
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", state.accessTokenSeconds);
        if (withRefresh) {
            answer.addProperty("refresh_token", state.issueRefreshToken(profileId));
        }
        sendJson(call, 200, answer);
    }

    private void checkClient(String authorization) {
        String expected = state.clientId + ":" + state.clientSecret;
        String given = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            given = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        }
        if (!expected.equals(given)) {
            ApiError error = error("invalid_client", "Unknown client");
            throw new ApiError(401, error.body);
        }
    }

    private static ApiError error(String code, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        json.addProperty("error_description", description);
        return new ApiError(400, json.toString());
    }
}
