/*
 * Stand-in for the app's web API server (not to be had): the libraries behind LibraryHandler -
 * documents (with their trash flag), folders and their documents, groups and their members,
 * files (with their bytes), annotations, read positions, and what was deleted when - plus the server's fixed lists
 * (document types, identifier types, application features). Resources are JSON objects as the
 * API returns them; "owner" (a library's profile id) and "trashed" stay on the server.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LibraryState {

    /** A deleted resource: its kind (documents, files, annotations), id, library, group and time. */
    public static class Deletion {
        public final String kind;
        public final String id;
        public final String owner;
        public final String groupId;
        public final long time;

        Deletion(String kind, String id, String owner, String groupId, long time) {
            this.kind = kind;
            this.id = id;
            this.owner = owner;
            this.groupId = groupId;
            this.time = time;
        }
    }

    public final Map<String, JsonObject> documents = new LinkedHashMap<>();
    public final Map<String, JsonObject> folders = new LinkedHashMap<>();
    /** Folder id to the ids of its documents. */
    public final Map<String, List<String>> folderDocuments = new LinkedHashMap<>();
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** Group id to its members' profile ids. */
    public final Map<String, List<String>> groupMembers = new LinkedHashMap<>();
    public final Map<String, JsonObject> files = new LinkedHashMap<>();
    /** File id to the file's bytes. */
    public final Map<String, byte[]> fileBytes = new LinkedHashMap<>();
    /** Content ticket to the bytes uploaded with POST /file_contents, for a file posted with it. */
    public final Map<String, byte[]> fileContents = new LinkedHashMap<>();
    /** File id to why the file may not be downloaded here (GET /files/{id} answers 451 with it). */
    public final Map<String, String> unavailableFiles = new LinkedHashMap<>();
    public final Map<String, JsonObject> annotations = new LinkedHashMap<>();
    public final List<JsonObject> readPositions = new ArrayList<>();
    public final List<Deletion> deletions = new ArrayList<>();

    public final Map<String, String> documentTypes = new LinkedHashMap<>();
    public final Map<String, String> identifierTypes = new LinkedHashMap<>();
    public final List<String> applicationFeatures = new ArrayList<>();

    public LibraryState() {
        documentTypes.put("journal", "Journal Article");
        documentTypes.put("book", "Book");
        documentTypes.put("book_section", "Book Section");
        documentTypes.put("conference_proceedings", "Conference Proceedings");
        documentTypes.put("thesis", "Thesis");
        documentTypes.put("report", "Report");
        documentTypes.put("generic", "Generic");
        identifierTypes.put("doi", "DOI");
        identifierTypes.put("isbn", "ISBN");
        identifierTypes.put("issn", "ISSN");
        identifierTypes.put("pmid", "PubMed ID");
        identifierTypes.put("arxiv", "arXiv ID");
    }

    public void deleted(String kind, String id, String owner, String groupId) {
        deletions.add(new Deletion(kind, id, owner, groupId, System.currentTimeMillis()));
    }
}
