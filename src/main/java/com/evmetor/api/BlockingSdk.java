/*
 * Declares synchronous calls to the API, grouped by resource: catalog documents, profiles, read
 * positions, folders, documents, trash, deleted-document ids, groups and members, files,
 * annotations, and lookups for document types, identifier types, images and application features.
 * Each call returns its result to the caller rather than through a callback. Most list reads come
 * in overloads taking request parameters or a Page, and list results are wrapper types from the
 * callbacks packages.
 */
package com.evmetor.api;

import com.evmetor.api.callbacks.annotations.AnnotationList;
import com.evmetor.api.callbacks.document.DocumentIdList;
import com.evmetor.api.callbacks.document.DocumentList;
import com.evmetor.api.callbacks.file.FileList;
import com.evmetor.api.callbacks.folder.FolderList;
import com.evmetor.api.callbacks.group.GroupList;
import com.evmetor.api.callbacks.group.GroupMembersList;
import com.evmetor.api.callbacks.read_position.ReadPositionList;
import com.evmetor.api.exceptions.EvmetorException;
import com.evmetor.api.model.Annotation;
import com.evmetor.api.model.Document;
import com.evmetor.api.model.Folder;
import com.evmetor.api.model.Group;
import com.evmetor.api.model.Profile;
import com.evmetor.api.model.ReadPosition;
import com.evmetor.api.params.AnnotationRequestParameters;
import com.evmetor.api.params.CatalogDocumentRequestParameters;
import com.evmetor.api.params.DocumentRequestParameters;
import com.evmetor.api.params.FileRequestParameters;
import com.evmetor.api.params.FolderRequestParameters;
import com.evmetor.api.params.GroupRequestParameters;
import com.evmetor.api.params.Page;
import com.evmetor.api.params.View;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Counterpart of <code>EvmetorSdk</code> providing blocking methods instead of asynchronous ones.
 * <p>
 * Methods from this interface throw <code>EvmetorException</code> on failure.
 */
public interface BlockingSdk {

    /**
     * Catalog reads use their own CatalogDocumentRequestParameters, distinct from the
     * DocumentRequestParameters used by getDocuments.
     */
    public DocumentList getCatalogDocuments(CatalogDocumentRequestParameters params) throws EvmetorException;

    public Document getCatalogDocument(String id, View view) throws EvmetorException;

    public Profile getMyProfile() throws EvmetorException;

    public Profile getProfile(String profileId) throws EvmetorException;

    public ReadPositionList getRecentlyRead(String profileId, String documentRemoteId, int limit) throws EvmetorException;

    public ReadPosition postRecentlyRead(ReadPosition readPosition) throws EvmetorException;

    public FolderList getFolders() throws EvmetorException;

    public FolderList getFolders(FolderRequestParameters params) throws EvmetorException;

    public FolderList getFolders(Page page) throws EvmetorException;

    public Folder getFolder(String folderId) throws EvmetorException;

    public Folder postFolder(Folder folder) throws EvmetorException;

    public void deleteFolder(String folderId) throws EvmetorException;

    public void postDocumentToFolder(String folderId, String documentId) throws EvmetorException;

    public void deleteDocumentFromFolder(String folderId, String documentId) throws EvmetorException;

    public Folder patchFolder(String folderId, Folder folder) throws EvmetorException;

    public DocumentList getDocuments() throws EvmetorException;

    public DocumentList getDocuments(DocumentRequestParameters params) throws EvmetorException;

    public DocumentList getDocuments(Page page) throws EvmetorException;

    public Document getDocument(String documentId, View view) throws EvmetorException;

    public Document postDocument(Document document) throws EvmetorException;

    /**
     * Besides the id and the new content, takes a Date lastModified, so callers supply a timestamp
     * with every patch; patchFolder takes none.
     */
    public Document patchDocument(String documentId, Date lastModified, Document document) throws EvmetorException;

    public void deleteDocument(String documentId) throws EvmetorException;

    /**
     * Only this overload names a folder id; the Page overload below takes no folder id, unlike its
     * asynchronous counterpart in EvmetorSdk.
     */
    public DocumentIdList getFolderDocumentIds(FolderRequestParameters params, String folderId) throws EvmetorException;

    public DocumentIdList getFolderDocumentIds(Page page) throws EvmetorException;

    /**
     * Both this and getIdentifierTypes return a raw Map, so key and value types are unchecked and
     * callers must cast.
     */
    public Map getDocumentTypes() throws EvmetorException;

    public Map getIdentifierTypes() throws EvmetorException;

    /**
     * Takes a URL string rather than an id and returns a byte array.
     */
    public byte[] getImage(String url) throws EvmetorException;

    /**
     * Returns a raw List, with element types unchecked like the Map lookups above.
     */
    public List getApplicationFeatures() throws EvmetorException;

    /**
     * Kept apart from deleteDocument: trashDocument, restoreDocument and deleteTrashedDocument
     * each take just a document id and return nothing.
     */
    public void trashDocument(String documentId) throws EvmetorException;

    public void restoreDocument(String documentId) throws EvmetorException;

    public DocumentList getTrashedDocuments() throws EvmetorException;

    public DocumentList getTrashedDocuments(DocumentRequestParameters params) throws EvmetorException;

    public DocumentList getTrashedDocuments(Page page) throws EvmetorException;

    public void deleteTrashedDocument(String documentId) throws EvmetorException;

    /**
     * Returns a DocumentIdList of ids, not full documents; the other overload takes a
     * filterSinceId string alongside DocumentRequestParameters.
     */
    public DocumentIdList getDeletedDocuments(Page page) throws EvmetorException;

    public DocumentIdList getDeletedDocuments(String filterSinceId, DocumentRequestParameters params) throws EvmetorException;

    /**
     * The sort property is a separate string argument, and this overload takes no group id, unlike
     * EvmetorSdk.getGroupMembers.
     */
    public GroupMembersList getGroupMembers(GroupRequestParameters params, String sortProperty) throws EvmetorException;

    public GroupMembersList getGroupMembers(Page page) throws EvmetorException;

    public GroupList getGroups(GroupRequestParameters params) throws EvmetorException;

    public GroupList getGroups(Page page) throws EvmetorException;

    public Group getGroup(String groupId) throws EvmetorException;

    public FileList getFiles(FileRequestParameters params) throws EvmetorException;

    public FileList getFiles(Page page) throws EvmetorException;

    public FileList getFiles() throws EvmetorException;

    /**
     * Returns a long and takes the destination as a java.io.File, while the upload below returns
     * the model File type.
     */
    public long getFile(String fileId, File toFile) throws EvmetorException;

    public void deleteFile(String fileId) throws EvmetorException;

    /**
     * Fully qualified because java.io.File is imported here; the return is the API's model File,
     * taking a metadata id, name, stream and MIME type.
     */
    public com.evmetor.api.model.File postFile(String metadataId, String fileName, InputStream is, String mimeType) throws EvmetorException;

    public Annotation postAnnotation(Annotation annotation) throws EvmetorException;

    public Annotation patchAnnotation(String annotationId, Annotation annotation) throws EvmetorException;

    public void deleteAnnotation(String annotationId) throws EvmetorException;

    public AnnotationList getAnnotations() throws EvmetorException;

    public AnnotationList getAnnotations(AnnotationRequestParameters params) throws EvmetorException;

    public AnnotationList getAnnotations(Page page) throws EvmetorException;

    public Annotation getAnnotation(String annotationId) throws EvmetorException;

}
