/*
 * Stand-in for the app's web API server (not to be had): file contents uploaded before their
 * document exists. POST /file_contents takes the bytes and answers {"id": content ticket}.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileContentsHandler extends ApiHandler {

    /** The uploaded bytes by content ticket. */
    public final Map<String, byte[]> contents = new HashMap<>();

    public FileContentsHandler(ApiState state) {
        super(state, "/file_contents");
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
        synchronized (contents) {
            contents.put(ticket, call.body);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("id", ticket);
        sendJson(call, 201, answer);
    }
}
