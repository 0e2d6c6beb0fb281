/*
 * Copies a document into a group. It loads the source document, inserts a new document with the
 * same metadata under the target group, optionally links it to a folder, then copies the file rows
 * whose content exists on disk. The helper interactors run through executeBlocking, so the whole
 * clone happens in one background execution of doExecuteBlocking. The result is the target group,
 * reloaded once the clone is done.
 */
package com.evmetor.interactor;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.content.DocumentXLoader;
import com.evmetor.content.GroupLoader;
import com.evmetor.database.FoldersTable;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Group;

import java.io.File;

public class DocumentCloneToGroupInteractor extends Interactor<DocumentCloneToGroupInteractor.Params, Group> {

    /**
     * Helper interactors are called directly with executeBlocking, not through their own async
     * execute paths.
     */
    public final DocumentInsertInteractor insertInteractor;
    public final FileInsertFromLocalFileInteractor fileInsertInteractor;
    public final DocumentAddToFolderInteractor addToFolderInteractor;

    public DocumentCloneToGroupInteractor(Context context, RequestsFactoryEx requestsFactoryEx) {
        super(context);
        insertInteractor = new DocumentInsertInteractor(context, requestsFactoryEx);
        addToFolderInteractor = new DocumentAddToFolderInteractor(context, requestsFactoryEx);
        fileInsertInteractor = new FileInsertFromLocalFileInteractor(context, requestsFactoryEx);
    }

    /**
     * Walks the source document's file rows and inserts a matching row for the target document
     * only when the file exists in the current files folder. For example, a source with three file
     * rows, one of which has no file on disk, yields two new rows; the missing one is skipped
     * without error.
     */
    public final void cloneFiles(long sourceDocumentId, long targetDocumentId) throws Exception {
        Cursor fileCursor = null;
        try {
            fileCursor = getContext().getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI,
                    null,
                    "fk_document_local_id =?", new String[] {String.valueOf(sourceDocumentId)}, null);

            if(fileCursor != null) {
                for(fileCursor.moveToFirst() ; !fileCursor.isAfterLast(); fileCursor.moveToNext()) {
                    long fileId = fileCursor.getLong(fileCursor.getColumnIndex("_file_id"));
                    String mimeType = fileCursor.getString(fileCursor.getColumnIndex("mime_type"));
                    String hash = fileCursor.getString(fileCursor.getColumnIndex("file_hash"));
                    int size = fileCursor.getInt(fileCursor.getColumnIndex("file_size"));
                    String fileSystemName = fileCursor.getString(fileCursor.getColumnIndex("file_system_name"));
                    String contentTicket = fileCursor.getString(fileCursor.getColumnIndex("content_ticket"));

                    if(new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), fileSystemName).exists()) {
                        Log.d(TAG, "Cloning file  " + fileId + " to document " + targetDocumentId);
                        // The new row reuses the source row's mime type, hash, size, file system
                        // name and content ticket, attached to the target document id.
                        FileInsertFromLocalFileInteractor.Params fileCloneParams = new FileInsertFromLocalFileInteractor.Params(
                                targetDocumentId, mimeType, hash, size, fileSystemName, contentTicket);
                        fileInsertInteractor.executeBlocking(fileCloneParams);
                    }
                }
            }
        } finally {
            // The cursor is closed even when a file insert throws, and the exception then
            // propagates to doExecuteBlocking.
            if(fileCursor != null)
                fileCursor.close();
        }
    }


    @Override
    public Group doExecuteBlocking(Params params) throws Exception {
        Log.d(TAG, "Cloning document  " + params.documentId + " to group " + params.groupId);

        // Metadata is copied field by field from the loaded DocumentX into the insert parameters
        // for the target group.
        DocumentX document = DocumentXLoader.loadDocumentX(getContext(), ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, params.documentId));

        DocumentInsertInteractor.Params insertParams = new DocumentInsertInteractor.Params(params.groupId,
                null,
                document.getTitle(),
                document.getAuthors(),
                document.getTags(),
                document.getAbstract(),
                document.getType(),
                document.getSource(),
                document.getVolume(),
                document.getYear(),
                document.getIssue(),
                document.getPages(),
                document.getIdentifiers(),
                document.getUrls(),
                document.getMetadataState()
        );

        // The new document's local id is parsed from the returned URI's last path segment; for
        // example, a URI ending in /57 gives 57.
        Uri newUri = insertInteractor.executeBlocking(insertParams);

        // NON_FOLDER_LOCAL_ID means no folder was chosen, so no link row is created.
        if(FoldersTable.NON_FOLDER_LOCAL_ID != params.folderId) {
            Log.d(TAG, "Adding document  " + newUri + " to folder " + params.folderId);
            DocumentAddToFolderInteractor.Params addToFolderParams = new DocumentAddToFolderInteractor.Params(Long.valueOf(newUri.getLastPathSegment()), params.folderId);
            addToFolderInteractor.executeBlocking(addToFolderParams);
        }

        // Files are cloned after the document is inserted and linked. If this step throws, the
        // exception leaves doExecuteBlocking and nothing here removes the already inserted
        // document.
        cloneFiles(params.documentId, Long.valueOf(newUri.getLastPathSegment()));

        return GroupLoader.loadGroup(getContext(), ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, params.groupId));

    }

    /**
     * folderId may be FoldersTable.NON_FOLDER_LOCAL_ID to skip the folder link.
     */
    public static class Params {

        public final long documentId;
        public final long groupId;
        public final long folderId;

        public Params(long documentId, long groupId, long folderId) {
            this.documentId = documentId;
            this.groupId = groupId;
            this.folderId = folderId;
        }
    }

    /**
     * No-op callback, so callers override only the outcome they need.
     */
    public static class CallbackAdapter implements Callback<Group> {

        @Override
        public void onSuccess(Group result) {

        }

        @Override
        public void onFailure(Exception e) {

        }
    }

}
