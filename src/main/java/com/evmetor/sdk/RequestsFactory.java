/*
 * Declares one factory method per web API operation; each returns an unstarted Request that the
 * caller runs with run() or runAsync(). List requests come in two forms: the first page is built
 * from a parameters object, and every later page from the Response.next Uri of the page before. A
 * paging loop runs the first request, then builds the next one from response.next and repeats
 * until next is null.
 */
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

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the web API requests. The paging overloads take the next-page Uri of an earlier answer.
 */
public interface RequestsFactory {

    /**
     * The delete, trash, restore and folder-membership methods return Request<Void>, so the
     * resource carries nothing and success shows only as the absence of an exception, or as
     * onSuccess.
     */
    Request<Void> newDeleteAnnotationRequest(String annotationId);

    Request<Void> newDeleteDocumentFromFolderRequest(String folderId, String documentId);

    Request<Void> newDeleteDocumentRequest(String documentId);

    Request<Void> newDeleteFileRequest(String fileId);

    Request<Void> newDeleteFolderRequest(String folderId);

    Request<Void> newDeleteProfileRequest(String profileId);

    Request<Void> newDeleteTrashedDocumentRequest(String documentId);

    Request<Annotation> newGetAnnotationRequest(String annotationId);

    Request<List<Annotation>> newGetAnnotationsRequest(AnnotationsEndpoint.AnnotationRequestParameters parameters);

    Request<List<Document>> newGetCatalogDocument(String identifierType, String identifierValue);

    Request<Map<String, String>> newGetDocumentIdentifierTypesRequest();

    Request<Document> newGetDocumentRequest(String documentId, DocumentEndpoint.DocumentRequestParameters.View view);

    Request<Map<String, String>> newGetDocumentTypesRequest();

    Request<List<Document>> newGetDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters);

    /**
     * Returns the concrete request type rather than Request and takes a java.io.File as the
     * target. The model File is written fully qualified throughout because both classes are named
     * File.
     */
    FilesEndpoint.GetFileBinaryRequest newGetFileBinaryRequest(String fileId, java.io.File file);

    Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(FilesEndpoint.FileRequestParameters parameters);

    Request<List<String>> newGetFolderDocumentsRequest(FoldersEndpoint.FolderRequestParameters parameters, String folderId);

    Request<Folder> newGetFolderRequest(String folderId);

    Request<List<Folder>> newGetFoldersRequest(FoldersEndpoint.FolderRequestParameters parameters);

    Request<List<UserRole>> newGetGroupMembersRequest(GroupsEndpoint.GroupRequestParameters parameters, String groupId);

    Request<Group> newGetGroupRequest(String groupId);

    Request<List<Group>> newGetGroupsRequest(GroupsEndpoint.GroupRequestParameters parameters);

    Request<Profile> newGetMyProfileRequest();

    Request<Profile> newGetProfileRequest(String profileId);

    Request<List<ReadPosition>> newGetRecentlyReadRequest(String profileId, String documentId, int limit);

    Request<List<String>> newGetSubjectAreasRequest();

    Request<List<Document>> newGetTrashedDocumentsRequest(DocumentEndpoint.DocumentRequestParameters parameters);

    Request<List<String>> newGetUserRolesRequest();

    Request<Annotation> newPatchAnnotationRequest(String annotationId, Annotation annotation);

    Request<Document> newPatchDocumentRequest(String documentId, Date modifiedSince, Document document);

    Request<Folder> newPatchFolderRequest(String folderId, Folder updatedFolder);

    Request<Profile> newPatchMeProfileRequest(Profile profile);

    Request<Annotation> newPostAnnotationRequest(Annotation annotation);

    Request<Document> newPostDocumentRequest(Document document);

    Request<Void> newPostDocumentToFolderRequest(String folderId, String documentId);

    Request<com.evmetor.sdk.model.File> newPostFileWithBinaryRequest(String contentType, String documentId, InputStream fileContent, String fileName);

    Request<Folder> newPostFolderRequest(Folder folder);

    /**
     * The password is passed as its own argument, separate from the Profile.
     */
    Request<Profile> newPostProfileRequest(Profile profile, String password);

    Request<ReadPosition> newPostRecentlyReadRequest(ReadPosition readPosition);

    Request<Void> newRestoreTrashedDocumentRequest(String documentId);

    Request<Void> newTrashDocumentRequest(String documentId);

    /**
     * Each of the following overloads takes the Response.next of a page returned by the matching
     * first-page method above.
     */
    Request<List<Annotation>> newGetAnnotationsRequest(Uri sdkNextPageUri);

    /**
     * Despite its place among the paging overloads, this one takes an identifier type, not a Uri.
     */
    Request<List<Document>> newGetCatalogDocument(String identifierType);

    Request<List<Document>> newGetDocumentsRequest(Uri sdkNextPageUri);

    Request<List<com.evmetor.sdk.model.File>> newGetFilesRequest(Uri sdkNextPageUri);

    Request<List<String>> newGetFolderDocumentsRequest(Uri sdkNextPageUri);

    Request<List<Folder>> newGetFoldersRequest(Uri sdkNextPageUri);

    Request<List<UserRole>> newGetGroupMembersRequest(Uri sdkNextPageUri);

    Request<List<Group>> newGetGroupsRequest(Uri sdkNextPageUri);

    Request<List<Document>> newGetTrashedDocumentsRequest(Uri sdkNextPageUri);
}
