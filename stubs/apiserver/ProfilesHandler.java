/*
 * Stand-in for the app's web API server (not to be had): profiles. POST /profiles signs up (409
 * {"message"} for a used email, 422 [{"field","message"}] for bad fields), GET and PATCH
 * /profiles/me, GET /profiles/{id}.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class ProfilesHandler extends ApiHandler {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Members a profile update may change. */
    private static final String[] EDITABLE = {"first_name", "last_name", "title", "academic_status",
            "research_interests", "institution_details", "employment", "education", "discipline", "marketing"};

    public ProfilesHandler(ApiState state) {
        super(state, "/profiles");
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.path.isEmpty() && call.method.equals("POST")) {
            signUp(call);
            return;
        }
        if (call.path.size() != 1) {
            throw notFound();
        }
        String id = call.path.get(0);
        boolean isMe = id.equals("me");
        ApiState.Account account = state.accountById(isMe ? me(call) : id);
        if (account == null) {
            throw notFound();
        }
        if (call.method.equals("GET")) {
            sendJson(call, 200, view(call, account, isMe || account.profileId.equals(call.token.profileId)));
        } else if (call.method.equals("PATCH") && isMe) {
            JsonObject changes = call.json().getAsJsonObject();
            synchronized (state) {
                for (String name : EDITABLE) {
                    if (changes.has(name)) {
                        account.profile.add(name, changes.get(name));
                    }
                }
                updateDisplayName(account.profile);
            }
            sendJson(call, 200, view(call, account, true));
        } else {
            throw ApiError.message(405, "Method not allowed");
        }
    }

    private void signUp(Call call) throws IOException {
        JsonObject body = call.json().getAsJsonObject();
        String email = string(body, "email");
        String password = string(body, "password");
        JsonArray errors = new JsonArray();
        if (string(body, "first_name").trim().isEmpty()) {
            errors.add(fieldError("firstName", "First name is required"));
        }
        if (string(body, "last_name").trim().isEmpty()) {
            errors.add(fieldError("lastName", "Last name is required"));
        }
        if (!EMAIL.matcher(email).matches()) {
            errors.add(fieldError("email", "Email address is not valid"));
        }
        if (password.length() < 6) {
            errors.add(fieldError("password", "Password must have at least 6 characters"));
        }
        if (errors.size() > 0) {
            throw new ApiError(422, errors.toString());
        }
        ApiState.Account account;
        synchronized (state) {
            if (state.accountByEmail(email) != null) {
                throw ApiError.message(409, "An account with this email already exists");
            }
            JsonObject profile = new JsonObject();
            for (Map.Entry<String, JsonElement> member : body.entrySet()) {
                if (!member.getKey().equals("password") && !member.getKey().equals("id")) {
                    profile.add(member.getKey(), member.getValue());
                }
            }
            profile.addProperty("verified", false);
            profile.add("photos", new JsonArray());
            updateDisplayName(profile);
            account = state.addAccount(email, password, profile);
            profile.addProperty("link", call.base() + "/profiles/" + account.profileId);
        }
        call.exchange.getResponseHeaders().set("Location", call.base() + "/profiles/" + account.profileId);
        sendJson(call, 201, view(call, account, true));
    }

    /** The profile as others see it (no email, no marketing choice) or as its owner sees it. */
    private JsonObject view(Call call, ApiState.Account account, boolean own) {
        synchronized (state) {
            JsonObject view = account.profile.deepCopy();
            if (view.getAsJsonArray("photos").size() == 0) {
                // Like the real service, a profile without a photo of its own shows the default one.
                JsonObject photo = new JsonObject();
                photo.addProperty("url", call.base() + "/photos/" + PhotosHandler.DEFAULT_PHOTO);
                photo.addProperty("original", true);
                view.getAsJsonArray("photos").add(photo);
            }
            if (!own) {
                view.remove("email");
                view.remove("marketing");
            }
            return view;
        }
    }

    private static void updateDisplayName(JsonObject profile) {
        profile.addProperty("display_name", string(profile, "first_name") + " " + string(profile, "last_name"));
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject fieldError(String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("field", field);
        error.addProperty("message", message);
        return error;
    }
}
