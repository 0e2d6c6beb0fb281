/*
 * Gives the sync generic authorized requests that take a URI and an ItemReader, so no class is
 * needed per resource. url and query build the URI from API_BASE_URL. GetListRequest and
 * GetResourceRequest decode a JSON array or a single value. PostResourceRequest and
 * PatchResourceRequest send a JSONObject and decode the stored resource. The shared readers turn
 * one JSON value into a Map, Document or Folder, and each must consume exactly one value so that
 * list parsing stays aligned.
 */
package com.evmetor.sdk.request.endpoint;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.request.DeleteAuthorizedRequest;
import com.evmetor.sdk.request.GetAuthorizedRequest;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.PatchAuthorizedRequest;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.evmetor.sdk.request.SyncJsonParser;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The requests the sync makes on the library's resources: lists (one page each; the next page's
 * URI comes with the answer), single resources, and the documents and folders it sends.
 */
public class SyncEndpoints {

    public static final String API_BASE_URL = "https://api.evmetor.com";

    /**
     * Reads exactly one JSON value from the reader's current position. Leaving part of a value
     * unread, or reading past it, breaks the array loop in GetListRequest.
     */
    public interface ItemReader<T> {
        T read(JsonReader reader) throws Exception;
    }

    /**
     * Each argument becomes one encoded segment after API_BASE_URL. url("documents", "x") appends
     * /documents/x, and url() with no arguments gives the root itself.
     */
    public static Uri.Builder url(String... path) {
        Uri.Builder builder = Uri.parse(API_BASE_URL).buildUpon();
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder;
    }

    /** Adds a query parameter when the value is set. */
    public static Uri.Builder query(Uri.Builder builder, String name, Object value) {
        // A null value is skipped rather than sent as "null". Anything else goes in through
        // String.valueOf, so query(b, "limit", 20) adds limit=20 and a Boolean adds true or false.
        if (value != null) {
            builder.appendQueryParameter(name, String.valueOf(value));
        }
        // Returns the same builder so that calls can chain.
        return builder;
    }

    /** A page of a JSON array of resources. */
    public static class GetListRequest<T> extends GetAuthorizedRequest<List<T>> {
        private final ItemReader<T> itemReader;

        public GetListRequest(Uri uri, ItemReader<T> itemReader, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(uri, authTokenManager, clientCredentials);
            this.itemReader = itemReader;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/json");
        }

        @Override
        protected List<T> manageResponse(InputStream data) throws Exception {
            // Expects a top-level array. An empty array gives an empty list, and an answer that is
            // not an array makes beginArray throw.
            JsonReader reader = new JsonReader(new InputStreamReader(data, "UTF-8"));
            List<T> items = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                // itemReader consumes one element per pass, and hasNext turns false at the closing
                // bracket.
                items.add(itemReader.read(reader));
            }
            reader.endArray();
            return items;
        }
    }

    /** One JSON resource. */
    public static class GetResourceRequest<T> extends GetAuthorizedRequest<T> {
        private final ItemReader<T> itemReader;

        public GetResourceRequest(Uri uri, ItemReader<T> itemReader, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(uri, authTokenManager, clientCredentials);
            this.itemReader = itemReader;
        }

        @Override
        protected void appendHeaders(Map<String, String> headers) {
            headers.put("Accept", "application/json");
        }

        @Override
        protected T manageResponse(InputStream data) throws Exception {
            // The reader starts at the answer's first token, so itemReader takes the whole body as
            // its one value.
            return itemReader.read(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }

    /** A JSON object of names to descriptions (document types, identifier types). */
    public static final ItemReader<Map<String, String>> NAMES_READER = new ItemReader<Map<String, String>>() {
        @Override
        public Map<String, String> read(JsonReader reader) throws Exception {
            // LinkedHashMap keeps the server's order, and a repeated name keeps its last value. A
            // value that is neither a string nor a number makes nextString throw.
            Map<String, String> names = new LinkedHashMap<>();
            reader.beginObject();
            while (reader.hasNext()) {
                names.put(reader.nextName(), reader.nextString());
            }
            reader.endObject();
            return names;
        }
    };

    public static final ItemReader<Document> DOCUMENT_READER = new ItemReader<Document>() {
        @Override
        public Document read(JsonReader reader) throws Exception {
            return JsonParser.documentFromJson(reader);
        }
    };

    public static final ItemReader<Folder> FOLDER_READER = new ItemReader<Folder>() {
        @Override
        public Folder read(JsonReader reader) throws Exception {
            // Folders are read with SyncJsonParser, while documents are read with JsonParser.
            return SyncJsonParser.folderFromJson(reader);
        }
    };

    /**
     * One shared media type for every JSON body sent from this class.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    /** POST of a JSON resource; the answer is the stored resource. */
    public static class PostResourceRequest<T> extends PostAuthorizedRequest<T> {
        private final JSONObject body;
        private final ItemReader<T> itemReader;

        public PostResourceRequest(Uri uri, JSONObject body, ItemReader<T> itemReader, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            super(uri, authTokenManager, clientCredentials);
            this.body = body;
            this.itemReader = itemReader;
        }

        @Override
        protected RequestBody getBody() {
            // A null body is sent as an empty JSON-typed body instead of failing.
            return RequestBody.create(JSON, body == null ? "" : body.toString());
        }

        @Override
        protected T manageResponse(InputStream data) throws Exception {
            // With no itemReader, the answer body is not read and the result is null.
            return itemReader == null ? null : itemReader.read(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }

    /** PATCH of some fields of a JSON resource; the answer is the stored resource. */
    public static class PatchResourceRequest<T> extends PatchAuthorizedRequest<T> {
        private final JSONObject body;
        private final ItemReader<T> itemReader;

        public PatchResourceRequest(Uri uri, Date modifiedSince, JSONObject body, ItemReader<T> itemReader, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // modifiedSince goes to the base class unchanged and may be null, as
            // PatchMeProfileRequest passes it.
            super(uri, modifiedSince, authTokenManager, clientCredentials);
            this.body = body;
            this.itemReader = itemReader;
        }

        @Override
        protected RequestBody getBody() {
            // Unlike PostResourceRequest, body must not be null here, because toString would
            // throw.
            return RequestBody.create(JSON, body.toString());
        }

        @Override
        protected T manageResponse(InputStream data) throws Exception {
            // itemReader is required here too; the answer is always decoded.
            return itemReader.read(new JsonReader(new InputStreamReader(data, "UTF-8")));
        }
    }

    public static class DeleteRequest extends DeleteAuthorizedRequest<Void> {
        public DeleteRequest(Uri uri, AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
            // Deletes the resource at uri; the result type is Void, and no answer is parsed in
            // this class.
            super(uri, authTokenManager, clientCredentials);
        }
    }
}
