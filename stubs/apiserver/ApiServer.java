/*
 * Stand-in for the app's web API server (not to be had): a small HTTP server on a local port with
 * real in-memory state (ApiState), one handler per resource. A test starts it on a free port; the
 * main method starts it for a run. The app reaches it through EvmetorSettings (evmetor.api.base,
 * evmetor.api.client_id, evmetor.api.client_secret).
 */
package apiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class ApiServer {

    public final ApiState state;
    public final LibraryState library = new LibraryState();
    private HttpServer server;

    public ApiServer(String clientId, String clientSecret) {
        this.state = new ApiState(clientId, clientSecret);
    }

    /** Starts on the loopback address; port 0 picks a free port. Returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/token", new TokenHandler(state));
        server.createContext("/profiles", new ProfilesHandler(state));
        server.createContext("/photos", new PhotosHandler(state));
        server.createContext("/subject_areas", new NamesHandler(state, "/subject_areas", state.subjectAreas, false));
        server.createContext("/user_roles", new NamesHandler(state, "/user_roles", state.userRoles, false));
        server.createContext("/academic_statuses", new NamesHandler(state, "/academic_statuses", state.academicStatuses, true));
        server.createContext("/documents", new LibraryHandler(state, library, "documents"));
        server.createContext("/trash", new LibraryHandler(state, library, "trash"));
        server.createContext("/folders", new LibraryHandler(state, library, "folders"));
        server.createContext("/groups", new LibraryHandler(state, library, "groups"));
        server.createContext("/files", new LibraryHandler(state, library, "files"));
        server.createContext("/annotations", new LibraryHandler(state, library, "annotations"));
        server.createContext("/recently_read", new LibraryHandler(state, library, "recently_read"));
        server.createContext("/document_types", new LibraryHandler(state, library, "document_types"));
        server.createContext("/identifier_types", new LibraryHandler(state, library, "identifier_types"));
        server.createContext("/application_features", new LibraryHandler(state, library, "application_features"));
        server.createContext("/file_contents", new FileContentsHandler(state, library));
        server.createContext("/metadata/action/extract", new MetadataExtractionHandler(state));
        server.createContext("/news_items", new NewsItemsHandler(state, library, "news_items"));
        server.createContext("/user_posts", new NewsItemsHandler(state, library, "user_posts"));
        server.createContext("/group_user_posts", new NewsItemsHandler(state, library, "group_user_posts"));
        server.createContext("/comments", new CommentsHandler(state, library));
        server.createContext("/followers", new FollowersHandler(state, library));
        server.createContext("/recommendations", new RecommendationsHandler(state, library));
        server.createContext("/events", new EventsHandler(state));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account, as sign-up would; returns its profile id. */
    public String addAccount(String email, String password, String firstName, String lastName) {
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", firstName);
        profile.addProperty("last_name", lastName);
        profile.addProperty("display_name", firstName + " " + lastName);
        profile.add("photos", new com.google.gson.JsonArray());
        return state.addAccount(email, password, profile).profileId;
    }

    /**
     * java apiserver.ApiServer PORT CLIENT_ID CLIENT_SECRET [EMAIL:PASSWORD ...]
     */
    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.addAccount(account[0], account[1], account[0].split("@")[0], "");
        }
        System.out.println("API stand-in at " + server.start(Integer.parseInt(args[0])));
    }
}
