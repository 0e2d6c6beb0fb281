/*
 * Stand-in for the app's web API server (not to be had): profile photos. POST /photos/me takes
 * the image bytes (Content-Type = image type) and makes them the user's photo; the answer and the
 * profile list the photo as [{url, original}]; GET /photos/{id} serves the bytes.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class PhotosHandler extends ApiHandler {

    public PhotosHandler(ApiState state) {
        super(state, "/photos");
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.path.size() != 1) {
            throw notFound();
        }
        if (call.method.equals("POST") && call.path.get(0).equals("me")) {
            String contentType = call.header("Content-Type");
            if (contentType == null || !contentType.startsWith("image/") || call.body.length == 0) {
                throw ApiError.message(415, "An image is expected");
            }
            ApiState.Account account = state.accountById(me(call));
            String photoId = state.storePhoto(call.body, contentType);
            JsonArray photos = new JsonArray();
            JsonObject photo = new JsonObject();
            photo.addProperty("url", call.base() + "/photos/" + photoId);
            photo.addProperty("original", true);
            photos.add(photo);
            synchronized (state) {
                account.profile.add("photos", photos);
            }
            sendJson(call, 201, photos);
        } else if (call.method.equals("GET")) {
            ApiState.Photo photo = state.photo(call.path.get(0));
            if (photo == null) {
                throw notFound();
            }
            send(call.exchange, 200, photo.contentType, photo.bytes);
        } else {
            throw notFound();
        }
    }
}
