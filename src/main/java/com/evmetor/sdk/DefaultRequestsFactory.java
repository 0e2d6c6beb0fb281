package com.evmetor.sdk;

import android.net.Uri;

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
 * The account and profile requests are written; the library requests (documents, folders, files,
 * annotations, groups, read positions, trash) come with the sync issue and until then fail with
 * UnsupportedOperationException.
 */
public class DefaultRequestsFactory implements RequestsFactory {

    public final AuthTokenManager authTokenManager;
    public final ClientCredentials clientCredentials;

    public DefaultRequestsFactory(AuthTokenManager authTokenManager, ClientCredentials clientCredentials) {
        this.authTokenManager = authTokenManager;
        this.clientCredentials = clientCredentials;
    }

    private static UnsupportedOperationException notWritten(String name) {
        return new UnsupportedOperationException(name + " is not written yet (sync issue)");
    }

    @Override
    public Request<Void> newDeleteAnnotationRequest(String annotationId) {
        throw notWritten("newDeleteAnnotationRequest");
    }

    @Override
    public Request<Void> newDeleteDocumentFromFolderRequest(String folderId, String documentId) {
        throw notWritten("newDeleteDocumentFromFolderRequest");
    }

    @Override
    public Request<Void> newDeleteDocumentRequest(String documentId) {
        throw notWritten("newDeleteDocumentRequest");
    }

    @Override
    public Request<Void> newDeleteFileRequest(String fileId) {
        throw notWritten("newDeleteFileRequest");
    }

    @Override
    public Request<Void> newDeleteFolderRequest(String folderId) {
        throw notWritten("newDeleteFolderRequest");
    }

    @Override
    public Request<Void> newDeleteProfileRequest(String profileId) {
        return new ProfilesEndpoint.DeleteProfileRequest(profileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Void> newDeleteTrashedDocumentRequest(String documentId) {
        throw notWritten("newDeleteTrashedDocumentRequest");
    }

    @Override
    public Request<Annotation> newGetAnnotationRequest(String annotationId) {
        throw notWritten("newGetAnnotationRequest");
    }

    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(AnnotationsEndpoint.AnnotationRequestParameters parameters) {
        throw notWritten("newGetAnnotationsRequest");
    }

    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType, String identifierValue) {
        throw notWritten("newGetCatalogDocument");
    }

    @Override
    public Request<Map<String, String>> newGetDocumentIdentifierTypesRequest() {
        throw notWritten("newGetDocumentIdentifierTypesRequest");
    }

    @Override
    public Request<Document> newGetDocumentRequest(String documentId, DocumentEndpoint.DocumentRequestParameters.View view) {
        throw notWritten("newGetDocumentRequest");
    }

    @Override
    public Request<Map<String, String>> newGetDocumentTypesRequest() {
        throw notWritten("newGetDocumentTypesRequest");
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        throw notWritten("newGetDocumentsRequest");
    }

    @Override
    public FilesEndpoint.GetFileBinaryRequest newGetFileBinaryRequest(String fileId, java.io.File file) {
        return new FilesEndpoint.GetFileBinaryRequest(fileId, file, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(FilesEndpoint.FileRequestParameters parameters) {
        throw notWritten("newGetFilesRequest");
    }

    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(FoldersEndpoint.FolderRequestParameters parameters, String folderId) {
        throw notWritten("newGetFolderDocumentsRequest");
    }

    @Override
    public Request<Folder> newGetFolderRequest(String folderId) {
        throw notWritten("newGetFolderRequest");
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(FoldersEndpoint.FolderRequestParameters parameters) {
        throw notWritten("newGetFoldersRequest");
    }

    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(GroupsEndpoint.GroupRequestParameters parameters, String groupId) {
        throw notWritten("newGetGroupMembersRequest");
    }

    @Override
    public Request<Group> newGetGroupRequest(String groupId) {
        throw notWritten("newGetGroupRequest");
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(GroupsEndpoint.GroupRequestParameters parameters) {
        throw notWritten("newGetGroupsRequest");
    }

    @Override
    public Request<Profile> newGetMyProfileRequest() {
        return new ProfilesEndpoint.GetProfileRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<Profile> newGetProfileRequest(String profileId) {
        return new ProfilesEndpoint.GetProfileRequest(profileId, authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<ReadPosition>> newGetRecentlyReadRequest(String profileId, String documentId, int skip) {
        throw notWritten("newGetRecentlyReadRequest");
    }

    @Override
    public Request<List<String>> newGetSubjectAreasRequest() {
        return new SubjectAreasEndpoint.GetSubjectAreasRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters) {
        throw notWritten("newGetTrashedDocumentsRequest");
    }

    @Override
    public Request<List<String>> newGetUserRolesRequest() {
        return new UserRolesEndpoint.GetUserRolesRequest(authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newPatchAnnotationRequest(String annotationId, Annotation annotation) {
        throw notWritten("newPatchAnnotationRequest");
    }

    @Override
    public Request<Document> newPatchDocumentRequest(String documentId, Date modifiedSince, Document document) {
        throw notWritten("newPatchDocumentRequest");
    }

    @Override
    public Request<Folder> newPatchFolderRequest(String folderId, Folder updatedFolder) {
        throw notWritten("newPatchFolderRequest");
    }

    @Override
    public Request<Profile> newPatchMeProfileRequest(Profile profile) {
        return new ProfilesEndpoint.PatchMeProfileRequest(profile, authTokenManager, clientCredentials);
    }

    @Override
    public Request<Annotation> newPostAnnotationRequest(Annotation annotation) {
        throw notWritten("newPostAnnotationRequest");
    }

    @Override
    public Request<Document> newPostDocumentRequest(Document document) {
        throw notWritten("newPostDocumentRequest");
    }

    @Override
    public Request<Void> newPostDocumentToFolderRequest(String folderId, String documentId) {
        throw notWritten("newPostDocumentToFolderRequest");
    }

    @Override
    public Request<com.evmetor.sdk.model.File> newPostFileWithBinaryRequest(String contentType, String fileName, InputStream fileContent, String documentId) {
        throw notWritten("newPostFileWithBinaryRequest");
    }

    @Override
    public Request<Folder> newPostFolderRequest(Folder folder) {
        throw notWritten("newPostFolderRequest");
    }

    @Override
    public Request<Profile> newPostProfileRequest(Profile profile, String password) {
        return new ProfilesEndpoint.PostProfileRequest(authTokenManager, clientCredentials, profile, password);
    }

    @Override
    public Request<ReadPosition> newPostRecentlyReadRequest(ReadPosition readPosition) {
        throw notWritten("newPostRecentlyReadRequest");
    }

    @Override
    public Request<Void> newRestoreTrashedDocumentRequest(String documentId) {
        throw notWritten("newRestoreTrashedDocumentRequest");
    }

    @Override
    public Request<Void> newTrashDocumentRequest(String documentId) {
        throw notWritten("newTrashDocumentRequest");
    }

    @Override
    public Request<List<Annotation>> newGetAnnotationsRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetAnnotationsRequest");
    }

    @Override
    public Request<List<Document>> newGetCatalogDocument(String identifierType) {
        throw notWritten("newGetCatalogDocument");
    }

    @Override
    public Request<List<Document>> newGetDocumentsRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetDocumentsRequest");
    }

    @Override
    public Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetFilesRequest");
    }

    @Override
    public Request<List<String>> newGetFolderDocumentsRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetFolderDocumentsRequest");
    }

    @Override
    public Request<List<Folder>> newGetFoldersRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetFoldersRequest");
    }

    @Override
    public Request<List<UserRole>> newGetGroupMembersRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetGroupMembersRequest");
    }

    @Override
    public Request<List<Group>> newGetGroupsRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetGroupsRequest");
    }

    @Override
    public Request<List<Document>> newGetTrashedDocumentsRequest(Uri sdkNextPageUri) {
        throw notWritten("newGetTrashedDocumentsRequest");
    }
}
