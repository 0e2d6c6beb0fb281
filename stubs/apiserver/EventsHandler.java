/*
 * Stand-in for the app's web API server (not to be had): the usage events the app posts,
 * POST /events/_batch with a JSON array of events as the app's EventParser writes them; they are
 * kept, in order, under the posting account (ApiState.events).
 */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventsHandler extends ApiHandler {

    public EventsHandler(ApiState state) {
        super(state, "/events");
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.method.equals("POST") || !call.path.equals(List.of("_batch"))) {
            throw notFound();
        }
        String me = me(call);
        JsonElement batch = call.json();
        if (!batch.isJsonArray()) {
            throw ApiError.message(400, "A batch is an array of events");
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement event : batch.getAsJsonArray()) {
            if (!event.isJsonObject() || !event.getAsJsonObject().has("name")) {
                throw ApiError.message(400, "Every event needs its name");
            }
            events.add(event.getAsJsonObject());
        }
        state.addEvents(me, events);
        send(call.exchange, 204, "application/json", new byte[0]);
    }
}
