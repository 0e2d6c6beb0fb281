/*
 * Stand-in for the app's web API server (not to be had): a read-only list of names
 * (GET /subject_areas, /user_roles as a JSON array of strings; GET /academic_statuses as
 * [{"description"}]).
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

public class NamesHandler extends ApiHandler {

    private final List<String> names;
    private final boolean asDescriptions;

    public NamesHandler(ApiState state, String prefix, List<String> names, boolean asDescriptions) {
        super(state, prefix);
        this.names = names;
        this.asDescriptions = asDescriptions;
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.method.equals("GET") || !call.path.isEmpty()) {
            throw notFound();
        }
        JsonArray array = new JsonArray();
        synchronized (state) {
            for (String name : names) {
                if (asDescriptions) {
                    JsonObject item = new JsonObject();
                    item.addProperty("description", name);
                    array.add(item);
                } else {
                    array.add(name);
                }
            }
        }
        sendJson(call, 200, array);
    }
}
