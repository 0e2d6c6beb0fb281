/*
 * Stand-in for the app's web API server (not to be had): the in-memory state behind ApiServer's
 * handlers - accounts with their profiles and photos, issued tokens, the lists the sign-up
 * form loads, and the usage events each account posted.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiState {

    /** An account: its password and its profile (JSON as the API returns it). */
    public static class Account {
        public final String profileId;
        public final String email;
        public final String password;
        public final JsonObject profile;

        Account(String profileId, String email, String password, JsonObject profile) {
            this.profileId = profileId;
            this.email = email;
            this.password = password;
            this.profile = profile;
        }
    }

    /** An issued access token: whose (null for a client-credentials token) and until when. */
    public static class AccessToken {
        public final String profileId;
        public final long expiresAt;

        AccessToken(String profileId, long expiresAt) {
            this.profileId = profileId;
            this.expiresAt = expiresAt;
        }
    }

    /** A stored photo: its bytes and content type. */
    public static class Photo {
        public final byte[] bytes;
        public final String contentType;

        Photo(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public final String clientId;
    public final String clientSecret;
    /** Lifetime of new access tokens, in seconds. */
    public volatile int accessTokenSeconds = 3600;

    public final Map<String, Account> accountsByEmail = new HashMap<>();
    public final Map<String, Account> accountsById = new HashMap<>();
    public final Map<String, AccessToken> accessTokens = new HashMap<>();
    /** Refresh token to profile id. */
    public final Map<String, String> refreshTokens = new HashMap<>();
    public final Map<String, Photo> photos = new HashMap<>();
    public final List<String> subjectAreas = new ArrayList<>(Arrays.asList(
            "Biological Sciences", "Chemistry", "Computer and Information Science", "Engineering",
            "Mathematics", "Medicine", "Physics", "Social Sciences"));
    public final List<String> userRoles = new ArrayList<>(Arrays.asList(
            "Unspecified", "Student  > Bachelor", "Student  > Master", "Student  > Ph. D.",
            "Researcher", "Lecturer", "Professor", "Librarian", "Other"));
    public final List<String> academicStatuses = userRoles;
    /** Profile id to the events the account posted, in order, as the app wrote them. */
    private final Map<String, List<JsonObject>> events = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    public ApiState(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public synchronized String newId() {
        return String.format("%08x-%04x-%04x-%04x-%012x", random.nextInt(), random.nextInt(0x10000),
                random.nextInt(0x10000), random.nextInt(0x10000), random.nextLong() & 0xffffffffffffL);
    }

    public synchronized String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** Adds an account (sign-up, or given when the server starts); the profile gets its id. */
    public synchronized Account addAccount(String email, String password, JsonObject profile) {
        String id = newId();
        profile.addProperty("id", id);
        profile.addProperty("email", email);
        Account account = new Account(id, email, password, profile);
        accountsByEmail.put(email.toLowerCase(), account);
        accountsById.put(id, account);
        return account;
    }

    public synchronized Account accountByEmail(String email) {
        return email == null ? null : accountsByEmail.get(email.toLowerCase());
    }

    public synchronized Account accountById(String id) {
        return accountsById.get(id);
    }

    /** Issues an access token for the profile (or the client when null). */
    public synchronized String issueAccessToken(String profileId) {
        String token = newToken();
        accessTokens.put(token, new AccessToken(profileId, System.currentTimeMillis() + accessTokenSeconds * 1000L));
        return token;
    }

    public synchronized String issueRefreshToken(String profileId) {
        String token = newToken();
        refreshTokens.put(token, profileId);
        return token;
    }

    /** The valid (known, unexpired) access token, or null. */
    public synchronized AccessToken validAccessToken(String token) {
        AccessToken accessToken = token == null ? null : accessTokens.get(token);
        if (accessToken == null || accessToken.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return accessToken;
    }

    /** Ends every access token (as if they all expired); refresh tokens stay valid. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized String storePhoto(byte[] bytes, String contentType) {
        String id = newId();
        photos.put(id, new Photo(bytes, contentType));
        return id;
    }

    public synchronized Photo photo(String id) {
        return photos.get(id);
    }

    public synchronized void addEvents(String profileId, List<JsonObject> posted) {
        events.computeIfAbsent(profileId, id -> new ArrayList<>()).addAll(posted);
    }

    public synchronized List<JsonObject> events(String profileId) {
        return new ArrayList<>(events.getOrDefault(profileId, new ArrayList<>()));
    }
}
