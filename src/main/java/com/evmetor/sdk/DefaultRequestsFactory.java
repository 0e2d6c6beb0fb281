/*
 * Builds request objects for the SDK endpoints but does not send them. Most methods assemble a
 * path with SyncEndpoints.url, add optional query parameters with SyncEndpoints.query, and pair
 * the URI with a reader that parses one JSON item. SyncEndpoints' GetResource, GetList,
 * PostResource, PatchResource and Delete requests then carry the URI, while profiles, files,
 * subject areas and user roles use their own endpoint classes. Bodies for writes are serialized
 * here, so a JSONException surfaces at the factory call as an EvmetorException. Paged lists have a
 * second overload that takes a next-page URI unchanged and uses the same reader as the first page.
 */
package com.evmetor.sdk;

import android.net.Uri;
import android.util.JsonReader;

import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.sdk.request.SyncJsonParser;
import com.evmetor.sdk.request.endpoint.SyncEndpoints;

import org.json.JSONException;
import org.json.JSONObject;

import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.model.ReadPosition;
import com.evmetor.sdk.model.UserRole;
import com.evmetor.sdk.request.endpoint.AnnotationsEndpoint;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.evmetor.sdk.request.endpoint.FilesEndpoint;
import com.evmetor.sdk.request.endpoint.FoldersEndpoint;
import com.evmetor.sdk.request.endpoint.GroupsEndpoint;
import com.evmetor.sdk.request.endpoint.ProfilesEndpoint;
import com.evmetor.sdk.request.endpoint.SubjectAreasEndpoint;
import com.evmetor.sdk.request.endpoint.UserRolesEndpoint;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The RequestsFactory of the app: each request carries the token manager and client credentials.
 * The account, profile and library requests (documents, folders, files, annotations, groups, read
 * positions, trash) are written; the catalog lookup is not yet and fails with
 * UnsupportedOperationException.
 */
public class DefaultRequestsFactory implements RequestsFactory {

    /**
     * Passed unchanged into every request this factory builds; both fields are final, so all
     * requests from one factory share the same manager and credentials.
     */
    public final AuthTokenManager authTokenManager;
    public final ClientCredentials clientCredentials;

    /**
     * The readers are static and stateless and shared by every request; the same reader serves
     * both the single-item and the list request of a type.
     */
    private static final SyncEndpoints.ItemReader<Group> GROUP_READER = new SyncEndpoints.ItemReader<Group>() {
        @Override
        public Group read(JsonReader reader) throws Exception {
            return SyncJsonParser.groupFromJson(reader);
        }
    };

    private static final SyncEndpoints.ItemReader<Annotation> ANNOTATION_READER = new SyncEndpoints.ItemReader<Annotation>() {
        @Override
        public Annotation read(JsonReader reader) throws Exception {
            return SyncJsonParser.annotationFromJson(reader);
        }
    };

    /**
     * Files are parsed with JsonParser rather than SyncJsonParser, unlike the other readers here.
     */
    private static final SyncEndpoints.ItemReader<com.evmetor.sdk.model.File> FILE_READER = new SyncEndpoints.ItemReader<com.evmetor.sdk.model.File>() {
        @Override
        public com.evmetor.sdk.model.File read(JsonReader reader) throws Exception {
            return JsonParser.fileFromJson(reader);
        }
    };

    private static final SyncEndpoints.ItemReader<ReadPosition> READ_POSITION_READER = new SyncEndpoints.ItemReader<ReadPosition>() {
        @Override
        public ReadPosition read(JsonReader reader) throws Exception {
            return SyncJsonParser.readPositionFromJson(reader);
        }
    };

    private static final SyncEndpoints.ItemReader<UserRole> USER_ROLE_READER = new SyncEndpoints.ItemReader<UserRole>() {
        @Override
        public UserRole read(JsonReader reader) throws Exception {
            return SyncJsonParser.userRoleFromJson(reader);
        }
    };

    /** A document id in a folder's list: {"id": ...}. */
    private static final SyncEndpoints.ItemReader<String> ID_READER = new SyncEndpoints.ItemReader<String>() {
        // Keeps the value of the id key and skips every other value, so {"id":"d7","title":"x"}
        // yields "d7". An object without id yields null, and if id appears twice the last one
        // wins. nextString also returns a numeric id in its string form.
        @Override
        public String read(JsonReader reader) throws Exception {
            String id = null;
            reader.beginObject();
            while (reader.hasNext()) {
                if ("id".equals(reader.nextName())) {
                    id = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            // Consumes the closing brace, so the reader is left just past this object for whatever
            // reads next.
            reader.endObject();
            return id;
        }
    };

    public DefaultRequestsFactory(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        this.authTokenManager = authTokenManager;
        this.clientCredentials = clientCredentials;
    }

    /**
     * Returns rather than throws, so callers write throw notWritten(...) and the compiler sees
     * those methods end there.
     */
    private static UnsupportedOperationException notWritten(String name) {
        return new UnsupportedOperationException(name + " is not written yet");
    }

    @Override
    public Request<Void> newDeleteAnnotationRequest(String annotationId) {
        // Deletes are built from path segments alone, e.g. annotations/a1, and yield Void.
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("annotations", annotationId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteDocumentFromFolderRequest(String folderId, String documentId) {
        // Targets the folder's document entry, folders/f1/documents/d2, rather than documents/d2
        // as newDeleteDocumentRequest does.
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("folders", folderId, "documents", documentId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteDocumentRequest(String documentId) {
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("documents", documentId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteFileRequest(String fileId) {
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("files", fileId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteFolderRequest(String folderId) {
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("folders", folderId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteProfileRequest(String profileId) {
        // Profile requests take the id itself rather than a URI built here.
        return new ProfilesEndpoint.DeleteProfileRequest(profileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteTrashedDocumentRequest(String documentId) {
        // Acts on trash/d1; moving a document into and out of the trash are the POSTs built by
        // newTrashDocumentRequest and newRestoreTrashedDocumentRequest.
        return new SyncEndpoints.DeleteRequest(SyncEndpoints.url("trash", documentId).build(), authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newGetAnnotationRequest(String annotationId) {
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.url("annotations", annotationId).build(), ANNOTATION_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(AnnotationsEndpoint.AnnotationRequestParameters parameters) {
        // query adds to the same builder, so its return value can be ignored here. The fields of
        // parameters are read directly, so parameters must not be null.
        Uri.Builder uri = SyncEndpoints.url("annotations");
        SyncEndpoints.query(uri, "group_id", parameters.groupId);
        SyncEndpoints.query(uri, "document_id", parameters.documentId);
        SyncEndpoints.query(uri, "limit", parameters.limit);
        SyncEndpoints.query(uri, "modified_since", parameters.modifiedSince);
        SyncEndpoints.query(uri, "deleted_since", parameters.deletedSince);
        SyncEndpoints.query(uri, "include_trashed", parameters.includeTrashed);
        return new SyncEndpoints.GetListRequest<>(uri.build(), ANNOTATION_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType, String identifierValue) {
        throw notWritten("newGetCatalogDocument");
    }

    @Override
    public Request<Map<String, String>> newGetDocumentIdentifierTypesRequest() {
        // NAMES_READER yields a map of names; newGetDocumentTypesRequest uses the same reader.
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.url("identifier_types").build(), SyncEndpoints.NAMES_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Document> newGetDocumentRequest(String documentId, DocumentEndpoint.DocumentRequestParameters.View view) {
        // view is optional: a null view passes null as the value instead of dereferencing it.
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.query(SyncEndpoints.url("documents", documentId), "view", view == null ? null : view.value).build(), SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Map<String, String>> newGetDocumentTypesRequest() {
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.url("document_types").build(), SyncEndpoints.NAMES_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        Uri.Builder uri = SyncEndpoints.url("documents");
        SyncEndpoints.query(uri, "group_id", parameters.groupId);
        SyncEndpoints.query(uri, "limit", parameters.limit);
        SyncEndpoints.query(uri, "view", parameters.view == null ? null : parameters.view.value);
        SyncEndpoints.query(uri, "reverse", parameters.reverse);
        SyncEndpoints.query(uri, "modified_since", parameters.modifiedSince);
        SyncEndpoints.query(uri, "deleted_since", parameters.deletedSince);
        // Parameters are added in a fixed order, so two calls with equal parameters build equal
        // URIs.
        return new SyncEndpoints.GetListRequest<>(uri.build(), SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
    }

    @Override
    public FilesEndpoint.GetFileBinaryRequest newGetFileBinaryRequest(String fileId, java.io.File file) {
        // Fetches the binary into the given java.io.File; the model File type is written with its
        // full name throughout, because the two names clash.
        return new FilesEndpoint.GetFileBinaryRequest(fileId, file, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(FilesEndpoint.FileRequestParameters parameters) {
        Uri.Builder uri = SyncEndpoints.url("files");
        SyncEndpoints.query(uri, "group_id", parameters.groupId);
        SyncEndpoints.query(uri, "document_id", parameters.documentId);
        SyncEndpoints.query(uri, "catalog_id", parameters.catalogId);
        SyncEndpoints.query(uri, "limit", parameters.limit);
        // Files filter by added_since, where documents and annotations use modified_since.
        SyncEndpoints.query(uri, "added_since", parameters.addedSince);
        SyncEndpoints.query(uri, "deleted_since", parameters.deletedSince);
        return new SyncEndpoints.GetListRequest<>(uri.build(), FILE_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(FoldersEndpoint.FolderRequestParameters parameters, String folderId) {
        Uri.Builder uri = SyncEndpoints.url("folders", folderId, "documents");
        SyncEndpoints.query(uri, "limit", parameters.limit);
        // ID_READER makes the result a list of document ids, not documents; only limit is sent.
        return new SyncEndpoints.GetListRequest<>(uri.build(), ID_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Folder> newGetFolderRequest(String folderId) {
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.url("folders", folderId).build(), SyncEndpoints.FOLDER_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(FoldersEndpoint.FolderRequestParameters parameters) {
        Uri.Builder uri = SyncEndpoints.url("folders");
        SyncEndpoints.query(uri, "group_id", parameters.groupId);
        SyncEndpoints.query(uri, "limit", parameters.limit);
        return new SyncEndpoints.GetListRequest<>(uri.build(), SyncEndpoints.FOLDER_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(GroupsEndpoint.GroupRequestParameters parameters, String groupId) {
        Uri.Builder uri = SyncEndpoints.url("groups", groupId, "members");
        SyncEndpoints.query(uri, "limit", parameters.limit);
        return new SyncEndpoints.GetListRequest<>(uri.build(), USER_ROLE_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Group> newGetGroupRequest(String groupId) {
        return new SyncEndpoints.GetResourceRequest<>(SyncEndpoints.url("groups", groupId).build(), GROUP_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(GroupsEndpoint.GroupRequestParameters parameters) {
        Uri.Builder uri = SyncEndpoints.url("groups");
        SyncEndpoints.query(uri, "limit", parameters.limit);
        return new SyncEndpoints.GetListRequest<>(uri.build(), GROUP_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Profile> newGetMyProfileRequest() {
        // Uses the GetProfileRequest constructor without an id; newGetProfileRequest below passes
        // one.
        return new ProfilesEndpoint.GetProfileRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<Profile> newGetProfileRequest(String profileId) {
        return new ProfilesEndpoint.GetProfileRequest(profileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<ReadPosition>> newGetRecentlyReadRequest(String profileId, String documentId, int limit) {
        // The three query calls nest, each returning the builder: profile p1, document d3 and
        // limit 5 give recently_read with profile_id, document_id and limit added in that order.
        return new SyncEndpoints.GetListRequest<>(SyncEndpoints.query(SyncEndpoints.query(SyncEndpoints.query(SyncEndpoints.url("recently_read"), "profile_id", profileId), "document_id", documentId), "limit", limit).build(), READ_POSITION_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<String>> newGetSubjectAreasRequest() {
        return new SubjectAreasEndpoint.GetSubjectAreasRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        Uri.Builder uri = SyncEndpoints.url("trash");
        SyncEndpoints.query(uri, "group_id", parameters.groupId);
        SyncEndpoints.query(uri, "limit", parameters.limit);
        SyncEndpoints.query(uri, "view", parameters.view == null ? null : parameters.view.value);
        SyncEndpoints.query(uri, "reverse", parameters.reverse);
        SyncEndpoints.query(uri, "modified_since", parameters.modifiedSince);
        // The trash list takes the same parameters as newGetDocumentsRequest except deleted_since.
        return new SyncEndpoints.GetListRequest<>(uri.build(), SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<String>> newGetUserRolesRequest() {
        return new UserRolesEndpoint.GetUserRolesRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newPatchAnnotationRequest(String annotationId, Annotation annotation) {
        try {
            // The annotation is serialized now, so a JSONException comes from this call, not from
            // running the request. Annotation and folder patches pass null where document patches
            // pass modifiedSince.
            return new SyncEndpoints.PatchResourceRequest<>(SyncEndpoints.url("annotations", annotationId).build(), null, SyncJsonParser.annotationToJson(annotation), ANNOTATION_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the annotation", e);
        }
    }

    @Override
    public Request<Document> newPatchDocumentRequest(String documentId, Date modifiedSince, Document document) {
        try {
            // The only patch here that passes a modifiedSince date through to
            // PatchResourceRequest.
            return new SyncEndpoints.PatchResourceRequest<>(SyncEndpoints.url("documents", documentId).build(), modifiedSince, SyncJsonParser.documentToJson(document), SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the document", e);
        }
    }

    @Override
    public Request<Folder> newPatchFolderRequest(String folderId, Folder updatedFolder) {
        try {
            return new SyncEndpoints.PatchResourceRequest<>(SyncEndpoints.url("folders", folderId).build(), null, SyncJsonParser.folderToJson(updatedFolder), SyncEndpoints.FOLDER_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the folder", e);
        }
    }

    @Override
    public Request<Profile> newPatchMeProfileRequest(Profile profile) {
        return new ProfilesEndpoint.PatchMeProfileRequest(profile, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newPostAnnotationRequest(Annotation annotation) {
        try {
            return new SyncEndpoints.PostResourceRequest<>(SyncEndpoints.url("annotations").build(), SyncJsonParser.annotationToJson(annotation), ANNOTATION_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the annotation", e);
        }
    }

    @Override
    public Request<Document> newPostDocumentRequest(Document document) {
        try {
            return new SyncEndpoints.PostResourceRequest<>(SyncEndpoints.url("documents").build(), SyncJsonParser.documentToJson(document), SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the document", e);
        }
    }

    @Override
    public Request<Void> newPostDocumentToFolderRequest(String folderId, String documentId) {
        try {
            // The body is {"id": documentId}, e.g. {"id":"d2"}, the same shape ID_READER reads
            // from a folder's list; no reader is given, because the result is Void.
            return new SyncEndpoints.PostResourceRequest<Void>(SyncEndpoints.url("folders", folderId, "documents").build(), new JSONObject().put("id", documentId), null, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the document id", e);
        }
    }

    @Override
    public Request<com.evmetor.sdk.model.File> newPostFileWithBinaryRequest(String contentType, String documentId, InputStream fileContent, String fileName) {
        // The stream goes to PostFileRequest unread; this method neither reads nor closes it.
        return new FilesEndpoint.PostFileRequest(contentType, documentId, fileContent, fileName, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Folder> newPostFolderRequest(Folder folder) {
        try {
            return new SyncEndpoints.PostResourceRequest<>(SyncEndpoints.url("folders").build(), SyncJsonParser.folderToJson(folder), SyncEndpoints.FOLDER_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the folder", e);
        }
    }

    @Override
    public Request<Profile> newPostProfileRequest(Profile profile, String password) {
        // PostProfileRequest takes the credentials before the profile and password, unlike the
        // other constructors here.
        return new ProfilesEndpoint.PostProfileRequest(authTokenManager, clientCredentials, profile, password);
    }

    @Override
    public Request<ReadPosition> newPostRecentlyReadRequest(ReadPosition readPosition) {
        try {
            return new SyncEndpoints.PostResourceRequest<>(SyncEndpoints.url("recently_read").build(), SyncJsonParser.readPositionToJson(readPosition), READ_POSITION_READER, authTokenManager, clientCredentials);
        } catch (JSONException e) {
            throw new EvmetorException("Could not write the read position", e);
        }
    }

    @Override
    public Request<Void> newRestoreTrashedDocumentRequest(String documentId) {
        // A POST to trash/d1/restore with no body and no reader.
        return new SyncEndpoints.PostResourceRequest<Void>(SyncEndpoints.url("trash", documentId, "restore").build(), null, null, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newTrashDocumentRequest(String documentId) {
        // A POST to documents/d1/trash with no body and no reader; the reverse of the restore
        // request above.
        return new SyncEndpoints.PostResourceRequest<Void>(SyncEndpoints.url("documents", documentId, "trash").build(), null, null, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(Uri sdkNextPageUri) {
        // The next-page overloads use the given URI as is, with no query added, and the same
        // reader as the first page, so every page parses alike.
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, ANNOTATION_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType) {
        throw notWritten("newGetCatalogDocument");
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, FILE_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(Uri sdkNextPageUri) {
        // Later pages of a folder's list are also ids, through ID_READER.
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, ID_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, SyncEndpoints.FOLDER_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, USER_ROLE_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, GROUP_READER, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(Uri sdkNextPageUri) {
        return new SyncEndpoints.GetListRequest<>(sdkNextPageUri, SyncEndpoints.DOCUMENT_READER, authTokenManager, clientCredentials);
    }
}
