/*
 * Stand-in for the app's web API server (not to be had): file contents uploaded before their
 * document exists. POST /file_contents takes the bytes and answers {"id": content ticket}; POST /files
 * (LibraryHandler) then takes the ticket for them.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.io.IOException;

public class FileContentsHandler extends ApiHandler {

    private final LibraryState library;

    public FileContentsHandler(ApiState state, LibraryState library) {
        super(state, "/file_contents");
        this.library = library;
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.method.equals("POST") || !call.path.isEmpty()) {
            throw notFound();
        }
        if (call.body.length == 0) {
            throw ApiError.message(400, "No content");
        }
        String ticket = state.newId();
        synchronized (library) {
            library.fileContents.put(ticket, call.body);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", ticket);
        sendJson(call, 201, answer);
    }
}
