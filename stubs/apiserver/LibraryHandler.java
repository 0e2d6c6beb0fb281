/*
 * Stand-in for the app's web API server (not to be had): the library resources the sync reads and
 * writes, on LibraryState. One instance per prefix:
 *  /documents  GET (group_id, modified_since, deleted_since, limit, offset), GET/PATCH/DELETE /{id},
 *              POST, POST /{id}/trash
 *  /trash      GET (group_id, modified_since), POST /{id}/restore, DELETE /{id}
 *  /folders    GET (group_id), POST, GET/PATCH/DELETE /{id}, GET/POST /{id}/documents,
 *              DELETE /{id}/documents/{document id}
 *  /groups     GET, GET /{id}, GET /{id}/members
 *  /files      GET (group_id, document_id, added_since, deleted_since), POST (the bytes, or
 *              {"file_content_ticket"} of an earlier POST /file_contents, with Content-Disposition
 *              filename and Link rel="document"), GET /{id} (the bytes; 451 with a message for a
 *              file the state marks unavailable), DELETE /{id}
 *  /annotations GET (group_id, modified_since, deleted_since), POST, GET/PATCH/DELETE /{id}
 *  /recently_read GET (limit; the caller's own), POST; /document_types, /identifier_types,
 *              /application_features GET
 * A caller sees its own library (no group_id) or the groups it is a member of. Lists come in
 * pages of `limit` with a Link rel="next" to the next one.
 */
package apiserver;

import com.evmetor.sdk.util.DateUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LibraryHandler extends ApiHandler {

    private final LibraryState library;
    private final String resource;

    public LibraryHandler(ApiState state, LibraryState library, String resource) {
        super(state, "/" + resource);
        this.library = library;
        this.resource = resource;
    }

    @Override
    protected void handle(Call call) throws IOException {
        String me = me(call);
        synchronized (library) {
            switch (resource) {
                case "documents": documents(call, me); break;
                case "trash": trash(call, me); break;
                case "folders": folders(call, me); break;
                case "groups": groups(call, me); break;
                case "files": files(call, me); break;
                case "annotations": annotations(call, me); break;
                case "recently_read": recentlyRead(call, me); break;
                case "document_types": sendJson(call, 200, names(library.documentTypes)); break;
                case "identifier_types": sendJson(call, 200, names(library.identifierTypes)); break;
                case "application_features": page(call, strings(library.applicationFeatures)); break;
                default: throw notFound();
            }
        }
    }

    // --- access

    private boolean member(String me, String groupId) {
        List<String> members = library.groupMembers.get(groupId);
        return members != null && members.contains(me);
    }

    /** Whether the resource (with "owner" and "group_id") is in the caller's reach. */
    private boolean visible(String me, JsonObject item) {
        String groupId = string(item, "group_id");
        return groupId == null ? me.equals(string(item, "owner")) : member(me, groupId);
    }

    /** Whether it is in the library or group the query names. */
    private boolean inScope(Call call, String me, JsonObject item) {
        String groupId = call.query.get("group_id");
        return visible(me, item) && (groupId == null ? string(item, "group_id") == null : groupId.equals(string(item, "group_id")));
    }

    private JsonObject find(Map<String, JsonObject> items, String id, String me) {
        JsonObject item = items.get(id);
        if (item == null || !visible(me, item)) {
            throw notFound();
        }
        return item;
    }

    // --- resources

    private void documents(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            if (call.query.containsKey("deleted_since")) {
                page(call, deletedSince(call, me, "documents", call.query.get("deleted_since")));
                return;
            }
            page(call, changed(call, me, library.documents, false, "last_modified", call.query.get("modified_since")));
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            JsonObject document = call.json().getAsJsonObject();
            String groupId = string(document, "group_id");
            if (groupId != null && !member(me, groupId)) {
                throw ApiError.message(403, "Not a member of the group");
            }
            String now = now();
            document.addProperty("id", state.newId());
            document.addProperty("profile_id", me);
            document.addProperty("owner", me);
            if (!document.has("created")) {
                document.addProperty("created", now);
            }
            document.addProperty("last_modified", now);
            document.addProperty("trashed", false);
            library.documents.put(string(document, "id"), document);
            sendJson(call, 201, shown(document));
        } else if (call.path.size() == 1) {
            JsonObject document = find(library.documents, call.path.get(0), me);
            switch (call.method) {
                case "GET": sendJson(call, 200, shown(document)); break;
                case "PATCH":
                    for (Map.Entry<String, JsonElement> field : call.json().getAsJsonObject().entrySet()) {
                        if (!field.getKey().equals("id") && !field.getKey().equals("owner")) {
                            document.add(field.getKey(), field.getValue());
                        }
                    }
                    document.addProperty("last_modified", now());
                    sendJson(call, 200, shown(document));
                    break;
                case "DELETE": delete(call, "documents", library.documents, document); break;
                default: throw notFound();
            }
        } else if (call.path.size() == 2 && call.path.get(1).equals("trash") && call.method.equals("POST")) {
            JsonObject document = find(library.documents, call.path.get(0), me);
            document.addProperty("trashed", true);
            document.addProperty("last_modified", now());
            send(call.exchange, 204, "application/json", new byte[0]);
        } else {
            throw notFound();
        }
    }

    private void trash(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            page(call, changed(call, me, library.documents, true, "last_modified", call.query.get("modified_since")));
        } else if (call.path.size() == 2 && call.path.get(1).equals("restore") && call.method.equals("POST")) {
            JsonObject document = find(library.documents, call.path.get(0), me);
            document.addProperty("trashed", false);
            document.addProperty("last_modified", now());
            send(call.exchange, 204, "application/json", new byte[0]);
        } else if (call.path.size() == 1 && call.method.equals("DELETE")) {
            delete(call, "documents", library.documents, find(library.documents, call.path.get(0), me));
        } else {
            throw notFound();
        }
    }

    private void folders(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            page(call, changed(call, me, library.folders, null, null, null));
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            JsonObject folder = call.json().getAsJsonObject();
            for (JsonObject other : library.folders.values()) {
                if (visible(me, other) && String.valueOf(string(other, "name")).equals(string(folder, "name"))
                        && String.valueOf(string(other, "parent_id")).equals(String.valueOf(string(folder, "parent_id")))) {
                    throw ApiError.message(409, "A folder with this name exists");
                }
            }
            folder.addProperty("id", state.newId());
            folder.addProperty("owner", me);
            folder.addProperty("added", now());
            library.folders.put(string(folder, "id"), folder);
            library.folderDocuments.put(string(folder, "id"), new ArrayList<String>());
            sendJson(call, 201, shown(folder));
        } else if (call.path.size() == 1) {
            JsonObject folder = find(library.folders, call.path.get(0), me);
            switch (call.method) {
                case "GET": sendJson(call, 200, shown(folder)); break;
                case "PATCH":
                    JsonObject patch = call.json().getAsJsonObject();
                    if (patch.has("name")) folder.add("name", patch.get("name"));
                    if (patch.has("parent_id")) folder.add("parent_id", patch.get("parent_id"));
                    sendJson(call, 200, shown(folder));
                    break;
                case "DELETE":
                    library.folders.remove(call.path.get(0));
                    library.folderDocuments.remove(call.path.get(0));
                    send(call.exchange, 204, "application/json", new byte[0]);
                    break;
                default: throw notFound();
            }
        } else if (call.path.size() >= 2 && call.path.get(1).equals("documents")) {
            find(library.folders, call.path.get(0), me);
            List<String> ids = library.folderDocuments.get(call.path.get(0));
            if (call.path.size() == 2 && call.method.equals("GET")) {
                List<JsonElement> items = new ArrayList<>();
                for (String id : ids) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", id);
                    items.add(item);
                }
                page(call, items);
            } else if (call.path.size() == 2 && call.method.equals("POST")) {
                String documentId = string(call.json().getAsJsonObject(), "id");
                find(library.documents, documentId, me);
                if (!ids.contains(documentId)) ids.add(documentId);
                send(call.exchange, 201, "application/json", new byte[0]);
            } else if (call.path.size() == 3 && call.method.equals("DELETE")) {
                if (!ids.remove(call.path.get(2))) throw notFound();
                send(call.exchange, 204, "application/json", new byte[0]);
            } else {
                throw notFound();
            }
        } else {
            throw notFound();
        }
    }

    private void groups(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject group : library.groups.values()) {
                if (member(me, string(group, "id"))) items.add(group);
            }
            page(call, items);
            return;
        }
        JsonObject group = library.groups.get(call.path.get(0));
        if (group == null || !member(me, call.path.get(0)) || !call.method.equals("GET")) {
            throw notFound();
        }
        if (call.path.size() == 1) {
            sendJson(call, 200, group);
        } else if (call.path.size() == 2 && call.path.get(1).equals("members")) {
            List<JsonElement> items = new ArrayList<>();
            for (String profileId : library.groupMembers.get(call.path.get(0))) {
                JsonObject member = new JsonObject();
                member.addProperty("profile_id", profileId);
                member.addProperty("role", profileId.equals(string(group, "owning_profile_id")) ? "owner" : "member");
                items.add(member);
            }
            page(call, items);
        } else {
            throw notFound();
        }
    }

    /** Files and annotations are reached through their document. */
    private List<JsonElement> ofDocuments(Call call, String me, Map<String, JsonObject> items, String dateField, String since) {
        long from = time(since);
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject item : items.values()) {
            JsonObject document = library.documents.get(string(item, "document_id"));
            if (document == null || !inScope(call, me, document)) continue;
            String documentId = call.query.get("document_id");
            if (documentId != null && !documentId.equals(string(item, "document_id"))) continue;
            if (dateField != null && since != null && time(string(item, dateField)) < from) continue;
            result.add(item);
        }
        return result;
    }

    private void files(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            if (call.query.containsKey("deleted_since")) {
                page(call, deletedSince(call, me, "files", call.query.get("deleted_since")));
            } else {
                page(call, ofDocuments(call, me, library.files, "added", call.query.get("added_since")));
            }
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            java.util.regex.Matcher link = java.util.regex.Pattern.compile("/documents/([^>/]+)>; *rel=\"document\"").matcher(String.valueOf(call.header("Link")));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(String.valueOf(call.header("Content-Disposition")));
            if (!link.find() || !name.find()) throw ApiError.message(400, "A file needs its document and name");
            JsonObject document = find(library.documents, link.group(1), me);
            byte[] bytes = call.body;
            String type = String.valueOf(call.header("Content-Type")).split(";")[0];
            if (type.equals("application/vnd.evmetor-file-link.1+json")) {
                // the bytes uploaded with the ticket, typed by the file's name
                bytes = library.fileContents.get(string(call.json().getAsJsonObject(), "file_content_ticket"));
                if (bytes == null) throw ApiError.message(400, "Unknown content ticket");
                type = java.net.URLConnection.guessContentTypeFromName(name.group(1));
            }
            String hash = sha1(bytes);
            for (JsonObject other : library.files.values()) {
                if (link.group(1).equals(string(other, "document_id")) && hash.equals(string(other, "filehash"))) {
                    throw ApiError.message(400, "This file already exists for the document");
                }
            }
            JsonObject file = new JsonObject();
            file.addProperty("id", state.newId());
            file.addProperty("document_id", string(document, "id"));
            file.addProperty("file_name", name.group(1));
            file.addProperty("mime_type", type);
            file.addProperty("filehash", hash);
            file.addProperty("size", bytes.length);
            file.addProperty("added", now());
            library.files.put(string(file, "id"), file);
            library.fileBytes.put(string(file, "id"), bytes);
            sendJson(call, 201, file);
        } else if (call.path.size() == 1 && call.method.equals("GET")) {
            JsonObject file = library.files.get(call.path.get(0));
            JsonObject document = file == null ? null : library.documents.get(string(file, "document_id"));
            if (document == null || !visible(me, document)) throw notFound();
            if (library.unavailableFiles.containsKey(call.path.get(0))) throw ApiError.message(451, library.unavailableFiles.get(call.path.get(0)));
            send(call.exchange, 200, string(file, "mime_type"), library.fileBytes.getOrDefault(call.path.get(0), new byte[0]));
        } else if (call.path.size() == 1 && call.method.equals("DELETE")) {
            JsonObject file = library.files.get(call.path.get(0));
            JsonObject document = file == null ? null : library.documents.get(string(file, "document_id"));
            if (document == null || !visible(me, document)) throw notFound();
            library.files.remove(call.path.get(0));
            library.fileBytes.remove(call.path.get(0));
            library.deleted("files", call.path.get(0), string(document, "owner"), string(document, "group_id"));
            send(call.exchange, 204, "application/json", new byte[0]);
        } else {
            throw notFound();
        }
    }

    private void annotations(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            if (call.query.containsKey("deleted_since")) {
                page(call, deletedSince(call, me, "annotations", call.query.get("deleted_since")));
            } else {
                page(call, ofDocuments(call, me, library.annotations, "last_modified", call.query.get("modified_since")));
            }
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            JsonObject annotation = call.json().getAsJsonObject();
            find(library.documents, String.valueOf(string(annotation, "document_id")), me);
            String now = now();
            annotation.addProperty("id", state.newId());
            annotation.addProperty("profile_id", me);
            if (!annotation.has("created")) annotation.addProperty("created", now);
            annotation.addProperty("last_modified", now);
            library.annotations.put(string(annotation, "id"), annotation);
            sendJson(call, 201, annotation);
        } else if (call.path.size() == 1) {
            JsonObject annotation = library.annotations.get(call.path.get(0));
            JsonObject document = annotation == null ? null : library.documents.get(string(annotation, "document_id"));
            if (document == null || !visible(me, document)) throw notFound();
            switch (call.method) {
                case "GET": sendJson(call, 200, annotation); break;
                case "PATCH":
                    for (Map.Entry<String, JsonElement> field : call.json().getAsJsonObject().entrySet()) {
                        if (!field.getKey().equals("id") && !field.getKey().equals("document_id") && !field.getKey().equals("profile_id")) {
                            annotation.add(field.getKey(), field.getValue());
                        }
                    }
                    annotation.addProperty("last_modified", now());
                    sendJson(call, 200, annotation);
                    break;
                case "DELETE":
                    library.annotations.remove(call.path.get(0));
                    library.deleted("annotations", call.path.get(0), string(document, "owner"), string(document, "group_id"));
                    send(call.exchange, 204, "application/json", new byte[0]);
                    break;
                default: throw notFound();
            }
        } else {
            throw notFound();
        }
    }

    /** The caller's read positions; a posted one replaces the caller's for that file. */
    private void recentlyRead(Call call, String me) throws IOException {
        if (call.path.isEmpty() && call.method.equals("GET")) {
            List<JsonElement> items = new ArrayList<>();
            for (JsonObject position : library.readPositions) {
                if (!position.has("profile_id") || me.equals(string(position, "profile_id"))) items.add(position);
            }
            page(call, items);
        } else if (call.path.isEmpty() && call.method.equals("POST")) {
            JsonObject position = call.json().getAsJsonObject();
            JsonObject file = library.files.get(String.valueOf(string(position, "file_id")));
            JsonObject document = file == null ? null : library.documents.get(string(file, "document_id"));
            if (document == null || !visible(me, document)) throw notFound();
            library.readPositions.removeIf(other -> me.equals(string(other, "profile_id")) && string(file, "id").equals(string(other, "file_id")));
            position.addProperty("id", state.newId());
            position.addProperty("profile_id", me);
            if (!position.has("date")) position.addProperty("date", now());
            library.readPositions.add(position);
            sendJson(call, 201, position);
        } else {
            throw notFound();
        }
    }

    // --- helpers

    private void delete(Call call, String kind, Map<String, JsonObject> items, JsonObject item) throws IOException {
        items.remove(string(item, "id"));
        library.deleted(kind, string(item, "id"), string(item, "owner"), string(item, "group_id"));
        send(call.exchange, 204, "application/json", new byte[0]);
    }

    /** Items in scope, with the trash flag asked for (null: any), changed at or after `since`. */
    private List<JsonElement> changed(Call call, String me, Map<String, JsonObject> items, Boolean trashed, String dateField, String since) {
        long from = time(since);
        List<JsonElement> result = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (!inScope(call, me, item)) continue;
            if (trashed != null && trashed != (item.has("trashed") && item.get("trashed").getAsBoolean())) continue;
            if (since != null && time(string(item, dateField)) < from) continue;
            result.add(shown(item));
        }
        return result;
    }

    private List<JsonElement> deletedSince(Call call, String me, String kind, String since) {
        long from = time(since);
        String groupId = call.query.get("group_id");
        List<JsonElement> result = new ArrayList<>();
        for (LibraryState.Deletion deletion : library.deletions) {
            boolean inScope = groupId == null ? deletion.groupId == null && me.equals(deletion.owner)
                    : groupId.equals(deletion.groupId) && member(me, groupId);
            if (deletion.kind.equals(kind) && inScope && deletion.time >= from) {
                JsonObject item = new JsonObject();
                item.addProperty("id", deletion.id);
                result.add(item);
            }
        }
        return result;
    }

    /** The resource as the API shows it: without the server's own fields. */
    private static JsonObject shown(JsonObject item) {
        JsonObject copy = item.deepCopy();
        copy.remove("owner");
        copy.remove("trashed");
        return copy;
    }

    private static JsonObject names(Map<String, String> names) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> name : names.entrySet()) {
            json.addProperty(name.getKey(), name.getValue());
        }
        return json;
    }

    private static List<JsonElement> strings(List<String> strings) {
        List<JsonElement> items = new ArrayList<>();
        for (String string : strings) {
            items.add(new com.google.gson.JsonPrimitive(string));
        }
        return items;
    }

    static String string(JsonObject item, String name) {
        JsonElement value = item.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String now() {
        return DateUtils.formatEvmetorApiTimestamp(new Date());
    }

    private static long time(String timestamp) {
        if (timestamp == null) {
            return 0;
        }
        try {
            return DateUtils.parseEvmetorApiTimestamp(timestamp).getTime();
        } catch (ParseException e) {
            throw ApiError.message(400, "Bad date " + timestamp);
        }
    }
}
