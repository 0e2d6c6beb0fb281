/*
 * Reads the sync's resources from the web API's JSON and writes what the sync sends back. Each
 * reader takes an android.util.JsonReader positioned at one object, consumes exactly it and
 * returns a model from that model's builder, following JsonParser's pattern: null members are
 * dropped through skipNull, unknown members are skipped whole and DateUtils parses timestamps. The
 * toJson methods build org.json objects holding only the fields that are set, so a patch changes
 * just those.
 */
package com.evmetor.sdk.request;

import android.util.JsonReader;
import android.util.JsonToken;

import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.ReadPosition;
import com.evmetor.sdk.model.UserRole;
import com.evmetor.sdk.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sync's resources (groups, folders, annotations, read positions, group members) in the web
 * API's JSON, as JsonParser does for documents and profiles, and the documents and folders the
 * sync sends.
 */
public class SyncJsonParser {

    /**
     * Consumes a JSON null and returns true so the caller moves to the next member; otherwise the
     * value is left in place for the typed read.
     */
    private static boolean skipNull(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return true;
        }
        return false;
    }

    public static Group groupFromJson(JsonReader reader) throws IOException, ParseException {
        Group.Builder builder = new Group.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (skipNull(reader)) continue;
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "name": builder.setName(reader.nextString()); break;
                case "description": builder.setDescription(reader.nextString()); break;
                case "link": builder.setLink(reader.nextString()); break;
                case "webpage": builder.setWebpage(reader.nextString()); break;
                case "created": builder.setCreated(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                case "owning_profile_id": builder.setOwningProfileId(reader.nextString()); break;
                // tags and disciplines are string arrays, read by JsonParser.stringsFromJson.
                case "tags": builder.setTags(JsonParser.stringsFromJson(reader)); break;
                case "disciplines": builder.setDisciplines(JsonParser.stringsFromJson(reader)); break;
                // role and access_level strings are mapped by the enums' fromValue; annotations
                // map type and privacy_level through fromName instead.
                case "role": builder.setRole(Group.Role.fromValue(reader.nextString())); break;
                case "access_level": builder.setAccessLevel(Group.AccessLevel.fromValue(reader.nextString())); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    public static Folder folderFromJson(JsonReader reader) throws IOException, ParseException {
        Folder.Builder builder = new Folder.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A missing or null parent_id or group_id leaves the builder's default.
            if (skipNull(reader)) continue;
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "name": builder.setName(reader.nextString()); break;
                case "parent_id": builder.setParentId(reader.nextString()); break;
                case "group_id": builder.setGroupId(reader.nextString()); break;
                case "added": builder.setAdded(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    public static Annotation annotationFromJson(JsonReader reader) throws IOException, ParseException {
        Annotation.Builder builder = new Annotation.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (skipNull(reader)) continue;
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "previous_id": builder.setPreviousId(reader.nextString()); break;
                case "document_id": builder.setDocumentId(reader.nextString()); break;
                case "profile_id": builder.setProfileId(reader.nextString()); break;
                case "text": builder.setText(reader.nextString()); break;
                case "type": builder.setType(Annotation.Type.fromName(reader.nextString())); break;
                // color is read as an int; annotationToJson writes it back under the same name.
                case "color": builder.setColor(reader.nextInt()); break;
                case "created": builder.setCreated(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                case "last_modified": builder.setLastModified(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                case "privacy_level": builder.setPrivacyLevel(Annotation.PrivacyLevel.fromName(reader.nextString())); break;
                case "filehash": builder.setFileHash(reader.nextString()); break;
                // positions is an array of objects, each with optional corners and an optional
                // page.
                case "positions": builder.setPositions(positionsFromJson(reader)); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    private static List<Annotation.Position> positionsFromJson(JsonReader reader) throws IOException {
        List<Annotation.Position> positions = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Point topLeft = null;
            Point bottomRight = null;
            // Boxed so a missing or null page stays null rather than 0.
            Integer page = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (skipNull(reader)) continue;
                switch (name) {
                    case "top_left": topLeft = pointFromJson(reader); break;
                    case "bottom_right": bottomRight = pointFromJson(reader); break;
                    case "page": page = reader.nextInt(); break;
                    default: reader.skipValue();
                }
            }
            reader.endObject();
            // A position is added for every element, even when both corners are absent.
            positions.add(new Annotation.Position(topLeft, bottomRight, page));
        }
        reader.endArray();
        return positions;
    }

    /**
     * A missing x or y stays 0.
     */
    private static Point pointFromJson(JsonReader reader) throws IOException {
        double x = 0;
        double y = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // nextDouble also accepts a numeric string.
            if ("x".equals(name)) x = reader.nextDouble();
            else if ("y".equals(name)) y = reader.nextDouble();
            else reader.skipValue();
        }
        reader.endObject();
        return new Point(x, y);
    }

    public static ReadPosition readPositionFromJson(JsonReader reader) throws IOException, ParseException {
        ReadPosition.Builder builder = new ReadPosition.Builder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (skipNull(reader)) continue;
            switch (name) {
                case "id": builder.setId(reader.nextString()); break;
                case "file_id": builder.setFileId(reader.nextString()); break;
                // page and vertical_position are integers; nextInt rejects fractional numbers.
                case "page": builder.setPage(reader.nextInt()); break;
                case "vertical_position": builder.setVerticalPosition(reader.nextInt()); break;
                case "date": builder.setDate(DateUtils.parseEvmetorApiTimestamp(reader.nextString())); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return builder.build();
    }

    /**
     * The role stays a plain string here, unlike a group's role; both fields stay null when
     * absent.
     */
    public static UserRole userRoleFromJson(JsonReader reader) throws IOException {
        String profileId = null;
        String role = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (skipNull(reader)) continue;
            switch (name) {
                case "profile_id": profileId = reader.nextString(); break;
                case "role": role = reader.nextString(); break;
                default: reader.skipValue();
            }
        }
        reader.endObject();
        return new UserRole(profileId, role);
    }

    /**
     * The fields of the document that are set (a patch sends only those).
     */
    public static JSONObject documentToJson(Document document) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt drops null values; the id, profile_id, month, day, hidden, file_attached and
        // editors members that JsonParser reads are not written at all.
        json.putOpt("title", document.title);
        json.putOpt("type", document.type);
        json.putOpt("source", document.source);
        json.putOpt("group_id", document.groupId);
        json.putOpt("year", document.year);
        json.putOpt("read", document.read);
        json.putOpt("starred", document.starred);
        json.putOpt("authored", document.authored);
        json.putOpt("confirmed", document.confirmed);
        json.putOpt("pages", document.pages);
        json.putOpt("volume", document.volume);
        json.putOpt("issue", document.issue);
        json.putOpt("abstract", document.abstractString);
        json.putOpt("notes", document.notes);
        // Timestamps are written in the DateUtils form that parsing reads back.
        if (document.created != null) {
            json.put("created", DateUtils.formatEvmetorApiTimestamp(document.created));
        }
        // Lists and the identifier map are sent whole when non-null and isNull() is false.
        if (document.authors != null && !document.authors.isNull()) {
            JSONArray authors = new JSONArray();
            for (Person person : document.authors) {
                authors.put(new JSONObject().putOpt("first_name", person.firstName).putOpt("last_name", person.lastName));
            }
            json.put("authors", authors);
        }
        if (document.identifiers != null && !document.identifiers.isNull()) {
            JSONObject identifiers = new JSONObject();
            for (Map.Entry<String, String> identifier : document.identifiers.entrySet()) {
                // On Android, org.json put with a null value removes the key, so an identifier
                // whose value is null is left out.
                identifiers.put(identifier.getKey(), identifier.getValue());
            }
            json.put("identifiers", identifiers);
        }
        if (document.tags != null && !document.tags.isNull()) {
            // JSONArray copies the collection's elements into the array.
            json.put("tags", new JSONArray(document.tags));
        }
        if (document.websites != null && !document.websites.isNull()) {
            json.put("websites", new JSONArray(document.websites));
        }
        return json;
    }

    /**
     * Writes name, parent_id, group_id and the added date when set; the id is not part of the
     * body.
     */
    public static JSONObject folderToJson(Folder folder) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("name", folder.name);
        json.putOpt("parent_id", folder.parentId);
        json.putOpt("group_id", folder.groupId);
        if (folder.added != null) {
            json.put("added", DateUtils.formatEvmetorApiTimestamp(folder.added));
        }
        return json;
    }
    /**
     * The fields of the annotation that are set (a patch sends only those).
     */
    public static JSONObject annotationToJson(Annotation annotation) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("document_id", annotation.documentId);
        json.putOpt("previous_id", annotation.previousId);
        json.putOpt("text", annotation.text);
        // Enums are sent by their name field, the form annotationFromJson reads back through
        // fromName.
        json.putOpt("type", annotation.type == null ? null : annotation.type.name);
        json.putOpt("color", annotation.color);
        json.putOpt("privacy_level", annotation.privacyLevel == null ? null : annotation.privacyLevel.name);
        json.putOpt("filehash", annotation.fileHash);
        if (annotation.created != null) {
            json.put("created", DateUtils.formatEvmetorApiTimestamp(annotation.created));
        }
        // A non-null empty positions list is still sent, as an empty array.
        if (annotation.positions != null) {
            JSONArray positions = new JSONArray();
            for (Annotation.Position position : annotation.positions) {
                JSONObject item = new JSONObject();
                if (position.topLeft != null) {
                    // org.json put rejects a NaN or infinite coordinate with JSONException, which
                    // this method declares.
                    item.put("top_left", new JSONObject().put("x", position.topLeft.x).put("y", position.topLeft.y));
                }
                if (position.bottomRight != null) {
                    item.put("bottom_right", new JSONObject().put("x", position.bottomRight.x).put("y", position.bottomRight.y));
                }
                // page is left out when null.
                item.putOpt("page", position.page);
                positions.put(item);
            }
            json.put("positions", positions);
        }
        return json;
    }

    /**
     * No id is written; file_id, page and vertical_position go through putOpt, and date is sent
     * only when set.
     */
    public static JSONObject readPositionToJson(ReadPosition readPosition) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("file_id", readPosition.fileId);
        json.putOpt("page", readPosition.page);
        json.putOpt("vertical_position", readPosition.verticalPosition);
        if (readPosition.date != null) {
            json.put("date", DateUtils.formatEvmetorApiTimestamp(readPosition.date));
        }
        return json;
    }
}
