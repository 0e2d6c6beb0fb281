/*
 * Declares the asynchronous API client: each operation takes a callback object instead of
 * returning a result, and many list reads, getDocumentTypes and both patch calls also return a
 * RequestHandle. setExecutor returns the SDK so it can be chained with the next call. Sign-in
 * state is exposed through isSignedIn, signIn, signOut and getAccessToken, and a file download can
 * be cancelled by its file id.
 */
package com.evmetor.api;

import android.app.Activity;

import com.evmetor.api.callbacks.EvmetorSignInInterface;
import com.evmetor.api.callbacks.RequestHandle;
import com.evmetor.api.callbacks.document.DeleteDocumentCallback;
import com.evmetor.api.callbacks.document.GetDeletedDocumentsCallback;
import com.evmetor.api.callbacks.document.GetDocumentCallback;
import com.evmetor.api.callbacks.document.GetDocumentTypesCallback;
import com.evmetor.api.callbacks.document.GetDocumentsCallback;
import com.evmetor.api.callbacks.document.PatchDocumentCallback;
import com.evmetor.api.callbacks.document.PostDocumentCallback;
import com.evmetor.api.callbacks.document.TrashDocumentCallback;
import com.evmetor.api.callbacks.file.DeleteFileCallback;
import com.evmetor.api.callbacks.file.GetFileCallback;
import com.evmetor.api.callbacks.file.GetFilesCallback;
import com.evmetor.api.callbacks.file.PostFileCallback;
import com.evmetor.api.callbacks.folder.DeleteFolderCallback;
import com.evmetor.api.callbacks.folder.DeleteFolderDocumentCallback;
import com.evmetor.api.callbacks.folder.GetFolderCallback;
import com.evmetor.api.callbacks.folder.GetFolderDocumentIdsCallback;
import com.evmetor.api.callbacks.folder.GetFoldersCallback;
import com.evmetor.api.callbacks.folder.PatchFolderCallback;
import com.evmetor.api.callbacks.folder.PostDocumentToFolderCallback;
import com.evmetor.api.callbacks.folder.PostFolderCallback;
import com.evmetor.api.callbacks.group.GetGroupCallback;
import com.evmetor.api.callbacks.group.GetGroupMembersCallback;
import com.evmetor.api.callbacks.group.GetGroupsCallback;
import com.evmetor.api.callbacks.profile.GetProfileCallback;
import com.evmetor.api.callbacks.trash.RestoreDocumentCallback;
import com.evmetor.api.callbacks.utils.GetImageCallback;
import com.evmetor.api.model.Document;
import com.evmetor.api.model.Folder;
import com.evmetor.api.params.DocumentRequestParameters;
import com.evmetor.api.params.FileRequestParameters;
import com.evmetor.api.params.FolderRequestParameters;
import com.evmetor.api.params.GroupRequestParameters;
import com.evmetor.api.params.Page;
import com.evmetor.api.params.View;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Return types differ per call: getFolderDocumentIds and getGroupMembers return void, while
 * getFolders and the other list reads return a handle.
 */
public interface EvmetorSdk {
    /**
     * Returns a EvmetorSdk so setting the executor can be chained.
     */
    EvmetorSdk setExecutor(Executor executor);

    boolean isSignedIn();

    /**
     * Needs an Activity and reports through EvmetorSignInInterface; forceInteractive is a separate
     * flag rather than an overload.
     */
    void signIn(Activity activity, EvmetorSignInInterface callback, boolean forceInteractive);

    void signOut();

    void getMyProfile(GetProfileCallback callback);

    void getProfile(String profileId, GetProfileCallback callback);

    /**
     * Same two forms as in BlockingSdk, a Page or a filterSinceId string with
     * DocumentRequestParameters, here with a callback and a returned handle.
     */
    RequestHandle getDeletedDocuments(Page page, GetDeletedDocumentsCallback callback);

    RequestHandle getDeletedDocuments(String filterSinceId, DocumentRequestParameters params, GetDeletedDocumentsCallback callback);

    RequestHandle getDocuments(GetDocumentsCallback callback);

    RequestHandle getDocuments(DocumentRequestParameters params, GetDocumentsCallback callback);

    RequestHandle getDocuments(Page page, GetDocumentsCallback callback);

    void getDocument(String documentId, View view, GetDocumentCallback callback);

    /**
     * final on an interface parameter has no effect on implementations.
     */
    void getFolder(final String folderId, GetFolderCallback callback);

    RequestHandle getFolders(GetFoldersCallback callback);

    RequestHandle getFolders(FolderRequestParameters params, GetFoldersCallback callback);

    RequestHandle getFolders(Page page, GetFoldersCallback callback);

    /**
     * Both overloads take a folder id, including the Page form, which BlockingSdk declares without
     * one.
     */
    void getFolderDocumentIds(FolderRequestParameters params, String folderId, GetFolderDocumentIdsCallback callback);

    void getFolderDocumentIds(Page page, String folderId, GetFolderDocumentIdsCallback callback);

    /**
     * Takes a destination java.io.File; cancelDownload below accepts the same fileId string, so
     * callers keep the id in order to cancel.
     */
    void getFile(String fileId, File toFile, GetFileCallback callback);

    RequestHandle getFiles(GetFilesCallback callback);

    RequestHandle getFiles(FileRequestParameters params, GetFilesCallback callback);

    RequestHandle getFiles(Page page, GetFilesCallback callback);

    void getGroup(String groupId, GetGroupCallback callback);

    void getGroupMembers(GroupRequestParameters params, String groupId, GetGroupMembersCallback callback);

    /**
     * Takes a group id in both forms and returns void, so no handle is given back.
     */
    void getGroupMembers(Page page, String groupId, GetGroupMembersCallback callback);

    RequestHandle getGroups(GroupRequestParameters params, GetGroupsCallback callback);

    RequestHandle getGroups(Page page, GetGroupsCallback callback);

    /**
     * Of the lookups BlockingSdk declares, only document types is declared here, and it returns a
     * RequestHandle.
     */
    RequestHandle getDocumentTypes(GetDocumentTypesCallback callback);

    void getImage(String url, GetImageCallback callback);

    void trashDocument(String documentId, TrashDocumentCallback callback);

    void restoreDocument(String documentId, RestoreDocumentCallback callback);

    RequestHandle getTrashedDocuments(GetDocumentsCallback callback);

    RequestHandle getTrashedDocuments(DocumentRequestParameters params, GetDocumentsCallback callback);

    RequestHandle getTrashedDocuments(Page page, GetDocumentsCallback callback);

    void postDocument(Document document, PostDocumentCallback callback);

    /**
     * Like its blocking form, takes a Date lastModified with the patch, and returns a
     * RequestHandle unlike postDocument and deleteDocument.
     */
    RequestHandle patchDocument(String documentId, Date lastModified, Document document, PatchDocumentCallback callback);

    void deleteDocument(String documentId, DeleteDocumentCallback callback);

    void postFolder(Folder folder, PostFolderCallback callback);

    void postDocumentToFolder(String folderId, String documentId, PostDocumentToFolderCallback callback);

    void deleteDocumentFromFolder(String folderId, String documentId, DeleteFolderDocumentCallback callback);

    void deleteFolder(String folderId, DeleteFolderCallback callback);

    RequestHandle patchFolder(String folderId, Folder folder, PatchFolderCallback callback);

    /**
     * Two upload forms: this one reads from an InputStream with an explicit MIME type, the next
     * takes a path string and no MIME type.
     */
    void postFile(String documentId, String fileName, InputStream fileInputStream, String mimeType, PostFileCallback callback);

    void postFile(String documentId, String filename, String path, PostFileCallback callback);

    void deleteFile(String fileId, DeleteFileCallback callback);

    /**
     * Keyed by file id, matching the fileId passed to getFile; it takes no callback and returns
     * nothing.
     */
    void cancelDownload(String fileId);

    /**
     * Returns a String directly, unlike the callback-based calls.
     */
    String getAccessToken();

}
