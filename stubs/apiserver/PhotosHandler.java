/*
 * Stand-in for the app's web API server (not to be had): profile photos. POST /photos/me takes
 * the image bytes (Content-Type = image type) and makes them the user's photo; the answer and the
 * profile list the photo as [{url, original}]; GET /photos/{id} serves the bytes, and
 * /photos/default the photo of profiles without one.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

public class PhotosHandler extends ApiHandler {

    /** The photo of profiles that have none of their own: a plain grey square. */
    public static final String DEFAULT_PHOTO = "default";

    public PhotosHandler(ApiState state) {
        super(state, "/photos");
    }

    /** Photos are fetched by their URL alone, as image views do. */
    @Override
    protected boolean needsToken(com.sun.net.httpserver.HttpExchange exchange) {
        return !exchange.getRequestMethod().equals("GET");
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
        } else if (call.method.equals("GET") && call.path.get(0).equals(DEFAULT_PHOTO)) {
            java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 256; x++) {
                for (int y = 0; y < 256; y++) {
                    square.setRGB(x, y, 0xBDBDBD);
                }
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(square, "png", png);
            send(call.exchange, 200, "image/png", png.toByteArray());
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
