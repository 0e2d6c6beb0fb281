/*
 * Mirrors records received from the sync service into the local SQLite database: documents with
 * their editors, identifiers, tags and websites, folders and folder membership, files, annotations
 * with their boxes, groups, profiles, read positions and lookup tables. Most writers follow one
 * pattern: look up the local row id by the remote id, update the row when one is found or insert
 * it otherwise, then delete and reinsert child rows keyed by that local id. The list-level methods
 * wrap these per-item calls in one transaction on the shared writable database. Each of them
 * notifies the matching content URI from its finally block, so observers are told even when the
 * batch rolls back. Remote-to-local id lookups at the end of the class link the records, so
 * records being pointed at, such as parent folders, need to be stored first; files and annotations
 * whose document is missing are skipped.
 */
package com.evmetor.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.api.model.Annotation;
import com.evmetor.api.model.Box;
import com.evmetor.api.model.Document;
import com.evmetor.api.model.DocumentId;
import com.evmetor.api.model.File;
import com.evmetor.api.model.Folder;
import com.evmetor.api.model.Group;
import com.evmetor.api.model.Person;
import com.evmetor.api.model.Profile;
import com.evmetor.api.model.ReadPosition;
import com.evmetor.api.util.DateUtils;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.model.PersonFactory;
import com.evmetor.util.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes object models to the SQLite database.
 */
public class DatabaseUpdater {

    /**
     * Tag for the logcat messages that report the size of each batch.
     */
    private static final String LOG_TAG = "Sync.DatabaseUpd";

    /**
     * Writable handle from the shared open helper; every direct read, write and transaction in
     * this class uses it.
     */
    private final SQLiteDatabase database;
    /**
     * Used to notify observers after batch writes, and for the writes that go through the content
     * provider: folder, file and group deletions, group tags and disciplines, and profile inserts.
     */
    private final ContentResolver contentResolver;
    /**
     * Builds the on-disk name for new file rows; it is given the same database handle as this
     * class.
     */
    private final DocumentFileNameGenerator fileNameGenerator;

    /**
     * Takes the context's content resolver and the helper's writable database once, so all later
     * calls share one connection and one resolver.
     */
    public DatabaseUpdater(Context context) {
        contentResolver = context.getContentResolver();
        database = EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase();
        fileNameGenerator = new DocumentFileNameGenerator(database);
    }

    /**
     * Exposes the same writable handle this class writes through.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    /**
     * Replaces the whole feature table: all rows are deleted and one row per given name is
     * inserted, inside one transaction. If an insert throws, setTransactionSuccessful is not
     * reached and endTransaction rolls back, restoring the old rows. Observers of the features URI
     * are notified either way.
     */
    public void setApplicationFeatures(List<String> applicationFeatures) {
        try {
            database.beginTransaction();

            Log.d(LOG_TAG, "Setting " + applicationFeatures.size() + " application features");

            database.delete("application_features_table", null, null);

            for (String feature : applicationFeatures) {
                ContentValues values = new ContentValues();
                values.put("name", feature);
                database.insertOrThrow("application_features_table", null, values);
            }

            database.setTransactionSuccessful();

        }
        finally {
            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.APPLICATION_FEATURES_CONTENT_URI, null);
        }
    }

    /**
     * Upserts each type by name, then deletes rows whose name was not in the map, all in one
     * transaction. Unlike the feature table, rows that are still present keep their row ids.
     */
    public void setDocumentTypes(Map<String, String> documentTypes) {
        try {
            database.beginTransaction();

            Log.d(LOG_TAG, "Setting " + documentTypes.size() + " document types");
            // Adds or overwrites the journal entry in the caller's map before the loop. That type
            // is therefore always written and never removed by the NOT IN delete, and the caller
            // sees the changed map afterwards.
            documentTypes.put("journal", "Journal article");

            StringBuilder sb = new StringBuilder();
            for (String key : documentTypes.keySet()) {
                ContentValues values = new ContentValues();
                values.put("name", key);
                values.put("description", documentTypes.get(key));

                // update returns the number of changed rows; zero means the name is new, so the
                // row is inserted instead.
                if (database.update("document_types_table", values, "name =? ", new String[]{key}) == 0) {
                    database.insertOrThrow("document_types_table", null, values);
                }

                // Builds a comma-separated list of quoted names; sqlEscapeString wraps each in
                // single quotes and doubles inner quotes, so keys journal and book yield
                // 'journal', 'book' in iteration order.
                sb.append(sb.length() != 0 ? ", " : "").append(DatabaseUtils.sqlEscapeString(String.valueOf(key)));
            }

            // Delete old stuff
            database.delete("document_types_table", "name NOT IN (" + sb.toString() + ")", null);

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENT_TYPES_CONTENT_URI, null);
        }
    }

    /**
     * Same upsert-then-prune sequence as setDocumentTypes, applied to identifier types. It adds no
     * extra entry and sends no change notification.
     */
    public void insertOrReplaceIdentifierTypes(Map<String, String> identifierTypes) {
        try {
            database.beginTransaction();

            Log.d(LOG_TAG, "Setting " + identifierTypes.size() + " identifier types");

            StringBuilder sb = new StringBuilder();
            for (String key : identifierTypes.keySet()) {
                ContentValues values = new ContentValues();
                values.put("name", key);
                values.put("description", identifierTypes.get(key));

                if (database.update("identifier_types_table", values, "name =? ", new String[]{key}) == 0) {
                    database.insertOrThrow("identifier_types_table", null, values);
                }

                sb.append(sb.length() != 0 ? ", " : "").append(DatabaseUtils.sqlEscapeString(String.valueOf(key)));
            }

            // Delete old stuff
            database.delete("identifier_types_table", "name NOT IN (" + sb.toString() + ")", null);

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    /**
     * Upserts each document in one transaction. isDeleted and groupLocalId are passed through
     * unchanged, so a null for either keeps its meaning per document: trashed is left untouched
     * and the group is looked up from the document.
     */
    public void insertOrUpdateDocuments(List<Document> documents, Boolean isDeleted, Long groupLocalId) {
        Log.d(LOG_TAG, "Inserting " + documents.size() + (isDeleted != null && isDeleted ? " trashed " : "") + " documents");

        try {
            database.beginTransaction();
            for (Document document : documents) {
                insertOrUpdateDocument(document, isDeleted, groupLocalId);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, null);
        }
    }

    /**
     * Finds the local row by remote id. When none exists the document is inserted with its detail
     * rows; otherwise the row is updated and its details are replaced. Returns the documents URI
     * with the local id appended, e.g. local id 42 gives that URI followed by /42. When called
     * directly rather than from insertOrUpdateDocuments, the several statements run without an
     * enclosing transaction.
     */
    public Uri insertOrUpdateDocument(Document document, Boolean isDeleted, Long groupLocalId) {

        long localDocumentId;
        Cursor cursor = null;
        try {
            cursor = database.query("documents_table",
                    new String[]{"_document_id"},
                    "document_remote_id = ?",
                    new String[]{ document.id},
                    null,
                    null,
                    null);

            // Insert or update as required
            if (cursor.getCount() == 0) {
                localDocumentId = insertDocument(document, isDeleted, groupLocalId);
            }
            else {
                cursor.moveToFirst();
                // Only the first match is used if several rows share the remote id.
                localDocumentId = cursor.getLong(cursor.getColumnIndex("_document_id"));

                updateDocument(localDocumentId, document, isDeleted, groupLocalId);
            }

            // Return content URI of new row
            return ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, localDocumentId);

        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Insert path: the document row goes in first, because its new row id becomes the foreign key
     * of the editor, identifier, website and tag rows. insertOrThrow raises an SQLException
     * instead of returning -1.
     */
    public long insertDocument(Document document, Boolean isDeleted, Long groupLocalId) {

        ContentValues values = createDocumentContentValues(document, isDeleted, groupLocalId);

        long id = database.insertOrThrow("documents_table", null, values);

        insertDocumentDetails(document, id);

        return id;
    }

    /**
     * Update path: overwrites the document row, deletes all four kinds of detail rows for the
     * local id and inserts them again from the model, so details removed remotely disappear
     * locally. The local id does not change on update, so the reinserted details point at the same
     * row.
     */
    public void updateDocument(long localDocumentId, Document document, Boolean isDeleted, Long groupLocalId) {

        ContentValues values = createDocumentContentValues(document, isDeleted, groupLocalId);

        database.update("documents_table",
                values,
                "_document_id = ?",
                new String[]{String.valueOf(localDocumentId)});

        // Delete existing details
        database.delete("editors_table",
                "fk_document_local_id = ?",
                new String[]{String.valueOf(localDocumentId)});
        database.delete("document_identifiers_table",
                "fk_document_id = " + localDocumentId, null);

        database.delete("document_tags_table",
                "fk_document_local_id = '" + localDocumentId + "'", null);
        database.delete("document_websites_table",
                "fk_document_local_id = '" + localDocumentId + "'", null);

        // Insert updated details
        insertDocumentDetails(document, localDocumentId);
    }

    /**
     * Overwrites a folder row by local id with values from createFolderContentValues. Unlike
     * insertOrUpdateFolder it does not check whether the row exists, so an unknown id updates
     * nothing.
     */
    public void updateFolder(long localFolderId, Folder folder, long groupLocalId) {

        ContentValues values = createFolderContentValues(folder, groupLocalId);

        database.update("folders_table",
                values,
                "_folder_id = ?",
                new String[]{String.valueOf(localFolderId)});
    }


    /**
     * Maps a document model to column values. Nullable Booleans become null, 1 or 0, so a missing
     * flag is stored as SQL NULL rather than false. trashed is set only when isDeleted is
     * non-null, which leaves the stored value unchanged on update. A null groupLocalId is resolved
     * from document.groupId, which then has to match a stored group.
     */
    public ContentValues createDocumentContentValues(Document document, Boolean isDeleted, Long groupLocalId) {

        ContentValues values = new ContentValues();

        if (groupLocalId == null) {
            groupLocalId = getGroupLocalId(document.groupId);

        }

        if (isDeleted != null) {
            values.put("trashed", isDeleted ? 1 : 0);

        }
        values.put("last_modified", document.lastModified);
        values.put("fk_group_id", groupLocalId);
        values.put("profile_id", document.profileId);
        values.put("read", document.read == null ? null : document.read ? 1 : 0);
        values.put("starred", document.starred == null ? null : document.starred ? 1 : 0);
        values.put("authored", document.authored == null ? null : document.authored ? 1 : 0);
        values.put("confirmed", document.confirmed == null ? null : document.confirmed ? 1 : 0);
        values.put("hidden", document.hidden == null ? null : document.hidden ? 1 : 0);
        values.put("type", document.type);
        values.put("document_remote_id", document.id);
        values.put("month", document.month);
        values.put("year", document.year);
        values.put("day", document.day);
        values.put("source", document.source);
        values.put("title", document.title);
        values.put("revision", document.revision);
        values.put("publisher", document.publisher);

        // created is converted from API timestamp text to epoch milliseconds. A parse failure is
        // rethrown unchecked, which aborts the caller's transaction.
        try {
            Date dateCreated = DateUtils.parseEvmetorApiTimestamp(document.created);
            values.put("created", dateCreated.getTime());

        }
        catch (ParseException e) {
            throw new RuntimeException("Could not update/insert annotation", e);
        }

        values.put("abstract", document.abstractString);
        values.put("pages", document.pages);
        values.put("volume", document.volume);
        values.put("issue", document.issue);
        values.put("publisher", document.publisher);
        values.put("city", document.city);
        values.put("edition", document.edition);
        values.put("institution", document.institution);
        values.put("series", document.series);
        values.put("chapter", document.chapter);
        values.put("file_attached", document.fileAttached);
        // Authors are flattened into one text column by PersonFactory, whereas editors get their
        // own rows in insertDocumentDetails.
        values.put("authors", PersonFactory.formatPersonList(document.authors));
        return values;

    }

    /**
     * Writes the child rows of one document, keyed by its local id. Each person gets one editor
     * row, each key-value pair one identifier row, and each string one website or tag row. The
     * editors, identifiers, websites and tags collections are iterated directly, so each must be
     * non-null.
     */
    private void insertDocumentDetails(Document document, long documentLocalId) {
        // Insert editors
        for (Person editor : document.editors) {
            ContentValues editorValues = new ContentValues();
            editorValues.put("fk_document_local_id", documentLocalId);
            editorValues.put("forename", editor.firstName);
            editorValues.put("surname", editor.lastName);
            database.insertOrThrow("editors_table", null, editorValues);
        }

        // Insert identifiers

        for (String key : document.identifiers.keySet()) {
            ContentValues values = new ContentValues();
            values.put("fk_document_id", documentLocalId);
            values.put("identifier_key", key);
            values.put("identifier_value", document.identifiers.get(key));
            database.insertOrThrow("document_identifiers_table", null, values);
        }

        //websites
        for (String s : document.websites) {
            ContentValues values = new ContentValues();
            values.put("fk_document_local_id", documentLocalId);
            values.put("website", s);
            database.insertOrThrow("document_websites_table", null, values);
        }

        //tags
        for (String s : document.tags) {
            ContentValues values = new ContentValues();
            values.put("fk_document_local_id", documentLocalId);
            values.put("tag", s);
            database.insertOrThrow("document_tags_table", null, values);
        }

    }

    /**
     * Deletes local document rows by remote id in one transaction; ids not stored locally match
     * nothing and are ignored. Only documents_table is targeted by these statements.
     */
    public void deleteRemotelyDeletedDocuments(List<DocumentId> deletedDocuments) {

        try {

            database.beginTransaction();
            Log.d(LOG_TAG, "Deleting " + deletedDocuments.size() + " deleted documents");

            for (DocumentId doc : deletedDocuments) {
                database.delete("documents_table",
                        "document_remote_id =? ",
                        new String[]{doc.id});
            }

            database.setTransactionSuccessful();
        }
        finally {

            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, null);
        }
    }

    /**
     * Upserts each folder of one group in one transaction and notifies the folders URI.
     * insertOrUpdateFolder resolves parent ids by lookup, so a parent folder must already be
     * stored or come earlier in the list than its children.
     */
    public void insertOrUpdateFolders(List<Folder> folders, long groupLocalId) {
        Log.d(LOG_TAG, "Inserting " + folders.size() + " folders");

        try {
            database.beginTransaction();
            for (Folder folder : folders) {
                insertOrUpdateFolder(folder, groupLocalId);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.FOLDERS_CONTENT_URI, null);

        }
    }

    /**
     * Upserts a folder keyed by remote id and returns the folders URI with its local id appended.
     * The values, including the parent's local id, are built before the folder's own lookup, so
     * the parent lookup runs first.
     */
    public Uri insertOrUpdateFolder(Folder folder, long groupLocalId) {

        ContentValues values = new ContentValues();

        values.put("name", folder.name);
        values.put("folder_remote_id", folder.id);
        values.put("group_local_id", groupLocalId);
        values.put("added", folder.added);

        // parent_local_id is only written for a non-empty parentId. For a top-level folder the
        // column is omitted, so an update keeps whatever parent value the row already had.
        if (!TextUtils.isEmpty(folder.parentId)) {
            values.put("parent_local_id", getFolderLocalId(folder.parentId));
        }

        // Insert or update as required

        Cursor cursor = null;

        long localFolderId;

        try {
            cursor = database.query("folders_table", new String[]{"_folder_id"},
                    "folder_remote_id = ?", new String[]{folder.id},
                    null, null, null);

            if (cursor.getCount() == 0) {
                localFolderId = database.insertOrThrow("folders_table", null, values);

            }
            else {
                cursor.moveToFirst();
                localFolderId = cursor.getLong(cursor.getColumnIndex("_folder_id"));
                database.update("folders_table", values, "_folder_id = ?", new String[]{String.valueOf(localFolderId)});

            }

            // Return content URI of new row

            return ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, localFolderId);

        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes through the content provider every folder of the given group whose remote id is not
     * in the list. With folders a and b in group 3, the selection is group_local_id = 3 AND
     * folder_remote_id NOT IN ('a','b'). The group condition keeps rows of other groups out of the
     * delete.
     */
    public void deleteFoldersNotInList(long groupId, List<Folder> folders) {

        /*
         * Delete the group's folders from DB if they're not on the given list.
         */

        StringBuilder folderIdsToKeep = new StringBuilder();

        int numFolders = folders.size();
        for (int i = 0; i < numFolders; i++) {
            if (i > 0) folderIdsToKeep.append(",");

            Folder folderToKeep = folders.get(i);
            folderIdsToKeep.append(DatabaseUtils.sqlEscapeString(String.valueOf(folderToKeep.id)));

        }

        contentResolver.delete(EvmetorContentProvider.FOLDERS_CONTENT_URI,
                "group_local_id = " + groupId + " AND " +
                        "folder_remote_id NOT IN (" + folderIdsToKeep.toString() + ")",
                null);
    }

    /**
     * Replaces all document links of one folder. The folder's local id is looked up first, outside
     * the transaction; then its existing links are deleted and one link per stored document is
     * inserted. Documents with no local row, where the lookup gives -1, are skipped instead of
     * failing the batch.
     */
    public void replaceDocumentsIdsForFolder(String folderRemoteId, List<DocumentId> documentIds) {
        Log.d(LOG_TAG, "Inserting " + documentIds.size() + " doc-folder mappings. ");

        long folderId = getFolderLocalId(folderRemoteId);

        try {
            database.beginTransaction();

            //delete existing mappings for folder
            database.delete("folder_to_document_table",
                    "fk_folder_local_id = ?", new String[]{String.valueOf(folderId)});

            for (DocumentId doc : documentIds) {
                long documentId = getDocumentLocalId(doc.id);

                if (documentId > 0) {
                    insertFolderDocumentLink(folderId, documentId);

                }
            }

            database.setTransactionSuccessful();
        }
        finally {

            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, null);
        }
    }

    /**
     * Inserts one folder-document link with insert rather than insertOrThrow, so a failed insert
     * yields -1 and the returned URI ends in -1 instead of an exception being raised.
     */
    private Uri insertFolderDocumentLink(long folderId, long documentId) {

        ContentValues values = new ContentValues();
        values.put("fk_folder_local_id", folderId);
        values.put("fk_document_local_id", documentId);

        return ContentUris.withAppendedId(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI,
                database.insert("folder_to_document_table", null, values));
    }

    /**
     * Upserts file rows in one transaction, skipping files whose document has no local row. A file
     * system name is generated for every file kept, but insertOrUpdateFile only uses it when
     * inserting a new row.
     */
    public void insertOrUpdateFiles(List<File> files) {
        Log.d(LOG_TAG, "Inserting or updating " + files.size() + " document files.");

        try {

            database.beginTransaction();

            for (File file : files) {

                long documentLocalId = getDocumentLocalId(file.documentId);

                if (documentLocalId > 0) { // Skip files whose document isn't stored locally

                    insertOrUpdateFile(file, documentLocalId,
                            fileNameGenerator.createPhysicalFileNamesFile(documentLocalId, file.mimeType));
                }
            }

            database.setTransactionSuccessful();

        }
        finally {

            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.FILES_CONTENT_URI, null);
        }
    }

    /**
     * Matches an existing row on document local id plus file hash, not on remote id, so the same
     * content attached to another document becomes a separate row. A match is updated in place;
     * otherwise a row is inserted. Returns the files URI with the local id appended.
     */
    private Uri insertOrUpdateFile(File file, long documentLocalId, String fileSystemName) {

        long fileLocalId;

        Cursor cursor = null;
        try {
            // Is this file already stored for the document?
            cursor = database.query("files_table",
                    new String[]{"_file_id"},
                    "fk_document_local_id = ? AND " +
                            "file_hash = ?",
                    new String[]{Long.toString(documentLocalId),
                            file.fileHash},
                    null,
                    null,
                    null);

            // Insert or update as required
            if (cursor.getCount() == 0) {

                fileLocalId = insertFile(file, documentLocalId, fileSystemName);

            }
            else {
                cursor.moveToFirst();
                fileLocalId = cursor.getLong(cursor.getColumnIndex("_file_id"));

                updateFile(fileLocalId, file);
            }

            return ContentUris.withAppendedId(EvmetorContentProvider.FILES_CONTENT_URI, fileLocalId);

        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * New rows get download_progress 101 when a file with the generated name and the same SHA-1
     * hash is already in the files folder, otherwise -1; these are the only two values written
     * here. The hash check can delete a mismatching file from disk as a side effect.
     */
    private long insertFile(File file, long documentLocalId, String fileSystemName) {

        int downloadProgress;

        if (isExistingFileIdentical(fileSystemName, file.fileHash)) {
            // The file is already on disk
            downloadProgress = 101;
        }
        else {
            downloadProgress = -1;
        }

        ContentValues values = createFileContentValues(file,
                documentLocalId,
                fileSystemName,
                downloadProgress);

        return database.insertOrThrow("files_table", null, values);
    }

    /**
     * Only the metadata columns from the one-argument createFileContentValues are rewritten, so
     * fk_document_local_id, file_system_name and download_progress keep their stored values.
     */
    private void updateFile(long fileLocalId, File file) {

        ContentValues values = createFileContentValues(file);

        database.update("files_table",
                values,
                "_file_id = ?",
                new String[]{String.valueOf(fileLocalId)});
    }

    /**
     * Columns shared by inserts and updates of a file row.
     */
    public ContentValues createFileContentValues(File file) {

        ContentValues values = new ContentValues();
        values.put("file_hash", file.fileHash);
        values.put("file_name", file.fileName);
        values.put("file_remote_id", file.id);
        values.put("mime_type", file.mimeType);
        values.put("file_size", file.fileSize);

        return values;

    }

    /**
     * Insert-time columns: the shared ones plus the owning document, the name on disk and the
     * initial download progress.
     */
    public ContentValues createFileContentValues(File file, long localDocumentId,
                                                 String fileLocalFilename, int downloadProgress) {

        ContentValues values = createFileContentValues(file);
        values.put("fk_document_local_id", localDocumentId);
        values.put("file_system_name", fileLocalFilename);
        values.put("download_progress", downloadProgress);
        return values;

    }

    /**
     * Checks if the physical file matching the hash and name already exists on disk. If so, then
     * we don't need to download it again.
     */
    private boolean isExistingFileIdentical(String fileSystemName, String fileHash) {

        // Starts as false, so a missing file, or one whose hash differs, reports that the file is
        // not already present.
        boolean isExistingFileIdentical = false;

        // First check if 'fileSystemName' matches a physical file on disk
        java.io.File existingFile = new java.io.File(EvmetorApplication
                .getConfigurationManager().getCurrentFilesFolder(), fileSystemName);

        // When the file exists, its SHA-1 is computed from a stream and compared with fileHash; a
        // mismatching file is deleted from disk.
        if (existingFile.exists()) {

            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(existingFile);
                String hash = FileUtils.getStreamSha1(inputStream);

                if (fileHash.equals(hash)) { // Yes it's the same
                    isExistingFileIdentical = true;

                }
                else {
                    // The file on disk has a different hash, so remove it
                    existingFile.delete();

                }
            }
            catch (Exception e) {
                // Any failure while reading or hashing is rethrown unchecked, which aborts the
                // surrounding insertOrUpdateFiles transaction. Failures while closing the stream
                // in the finally block are ignored.
                throw new RuntimeException("Problems checking if existing file has the " +
                        "same file hash as inserting file", e);

            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ignored) {
                    }
                }
            }
        }

        return isExistingFileIdentical;
    }

    /**
     * Removes both copies of each file: disk first, then the rows. The order matters because
     * deleteFilesFromDisk reads each file's on-disk name from its row, which would be gone if the
     * records were deleted first.
     */
    public void deleteFiles(List<File> files) {

        Log.d(LOG_TAG, "Deleting " + files.size() + " files.");

        deleteFilesFromDisk(files);
        deleteFileRecords(files);

    }

    /**
     * Builds one IN list of quoted remote ids and deletes all matching file rows through the
     * content provider in a single call; for ids x and y the selection is file_remote_id IN
     * ('x','y').
     */
    private void deleteFileRecords(List<File> files) {

        StringBuilder sb = new StringBuilder();
        for (File file : files) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(file.id)));
        }

        contentResolver.delete(EvmetorContentProvider.FILES_CONTENT_URI,
                "file_remote_id IN (" + sb.toString() + ")", null);
    }

    /**
     * Deletes the files' local copies from disk, if they exist.
     */
    private void deleteFilesFromDisk(List<File> files) {

        // A file is skipped when it has no row, or when its name points to nothing in the current
        // files folder.
        for (File file : files) {

            String fileLocalName = getFileSystemName(file.id);
            if (fileLocalName != null) {
                java.io.File currentFile = new java.io.File(EvmetorApplication
                        .getConfigurationManager().getCurrentFilesFolder(), fileLocalName);

                if (currentFile.exists()) {
                    currentFile.delete();
                }
            }

        }
    }

    /**
     * Upserts annotations in one transaction, skipping those whose document has no local row,
     * where the lookup returns -1 and fails the > 0 test.
     */
    public void insertOrUpdateAnnotations(List<Annotation> annotations) {
        Log.d(LOG_TAG, "Inserting " + annotations.size() + " annotations.");

        try {
            database.beginTransaction();

            for (Annotation annotation : annotations) {

                long documentLocalId = getDocumentLocalId(annotation.documentId);

                if (documentLocalId > 0L) {
                    insertOrUpdateAnnotation(annotation, documentLocalId);
                }
            }

            database.setTransactionSuccessful();

        }
        finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, null);
        }
    }

    /**
     * Matches on the remote annotation id. An existing row is rewritten together with its boxes;
     * otherwise a new row is inserted with them. The initial -1 is always overwritten before the
     * URI is built, since both branches assign the local id.
     */
    public Uri insertOrUpdateAnnotation(Annotation annotation, long documentLocalId) {
        long annotationLocalId = -1;
        Cursor cursor = null;

        try {
            String annotationId = annotation.id;
            cursor = database.query("annotations_table",
                    new String[]{"_id"},
                    "annotation_id = ?",
                    new String[]{annotationId},
                    null,
                    null,
                    null);

            // Insert or update as required
            if (cursor.getCount() == 0) {
                annotationLocalId = insertAnnotation(annotation, documentLocalId);

            }
            else {
                cursor.moveToFirst();
                annotationLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
                updateAnnotation(annotationLocalId, documentLocalId, annotation);

            }
            return ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI,
                    annotationLocalId);

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the annotation row first because its new id is the foreign key of each box row.
     */
    private long insertAnnotation(Annotation annotation, long documentLocalId) {
        ContentValues values = createAnnotationContentValues(annotation, documentLocalId);
        long annotationLocalId = database.insertOrThrow("annotations_table",
                null,
                values);

        // Insert annotation boxes
        insertAnnotationBoxes(annotationLocalId, annotation);

        return annotationLocalId;
    }

    /**
     * Rewrites the annotation row, then deletes all its boxes and inserts the current positions,
     * so boxes dropped remotely disappear. documentLocalId is written too, so the row takes
     * whatever document id the caller passes.
     */
    public void updateAnnotation(long annotationLocalId, long documentLocalId, Annotation annotation) {

        // Update annotation
        ContentValues values = createAnnotationContentValues(annotation, documentLocalId);
        database.update("annotations_table",
                values,
                "_id = ?",
                new String[]{String.valueOf(annotationLocalId)});

        // Replace boxes
        database.delete("annotation_boxes_table",
                "fk_annotation_id = ?",
                new String[]{String.valueOf(annotationLocalId)});

        insertAnnotationBoxes(annotationLocalId, annotation);

    }

    /**
     * Writes one box row per position. insert returns -1 on failure instead of throwing, so a
     * failed box is dropped without aborting the batch.
     */
    private void insertAnnotationBoxes(long annotationLocalId, Annotation annotation) {
        for (Box annotationBox : annotation.positions) {
            ContentValues boxValues = createAnnotationBoxContentValues(annotationBox,
                    annotationLocalId);
            database.insert("annotation_boxes_table",
                    null,
                    boxValues);
        }
    }

    public ContentValues createAnnotationBoxContentValues(Box annotationBox,
                                                          long annotationLocalId) {
        ContentValues boxValues = new ContentValues();
        boxValues.put("fk_annotation_id", annotationLocalId);
        boxValues.put("top_left_x", annotationBox.topLeft.x);
        boxValues.put("top_left_y", annotationBox.topLeft.y);
        boxValues.put("bottom_right_x", annotationBox.bottomRight.x);
        boxValues.put("bottom_right_y", annotationBox.bottomRight.y);
        boxValues.put("page", annotationBox.page);
        return boxValues;
    }


    /**
     * Maps an annotation to columns, converting API timestamps to epoch milliseconds. A null
     * created is replaced by the current time, formatted and then parsed back, so created is never
     * null. last_modified is only written when present, keeping the stored value otherwise. type
     * and privacyLevel are dereferenced, so both must be non-null, and parse failures are rethrown
     * unchecked.
     */
    public ContentValues createAnnotationContentValues(Annotation annotation, long documentLocalId) {
        try {
            ContentValues values = new ContentValues();

            // Use the current time when the annotation has no creation date
            String created = annotation.created == null ? DateUtils.formatEvmetorApiTimestamp(new Date())
                    : annotation.created;

            values.put("annotation_id", annotation.id);
            values.put("previous_id", annotation.previousId);
            values.put("type", annotation.type.name);
            values.put("text", annotation.text);
            values.put("color", annotation.color);
            values.put("fk_profile_id", annotation.profileId);
            values.put("created", DateUtils.parseEvmetorApiTimestamp(created).getTime());

            if (annotation.lastModified != null) {
                values.put("last_modified", DateUtils.parseEvmetorApiTimestamp(annotation.lastModified).getTime());
            }

            values.put("privacy_level", annotation.privacyLevel.name);
            values.put("file_hash", annotation.fileHash);
            values.put("fk_document_local_id", documentLocalId);

            return values;

        }
        catch (ParseException e) {
            throw new RuntimeException("Could not parse annotation date", e);
        }
    }

    /**
     * Values for updateFolder. Unlike insertOrUpdateFolder it always writes parent_local_id: SQL
     * NULL for a null parentId, otherwise the looked-up local id, even for an empty string.
     */
    public ContentValues createFolderContentValues(Folder folder, long groupLocalId) {
        ContentValues values = new ContentValues();
        values.put("folder_remote_id", folder.id);
        values.put("name", folder.name);
        values.put("parent_local_id", folder.parentId == null ? null : getFolderLocalId(folder.parentId));
        values.put("group_local_id", groupLocalId);
        values.put("added", folder.added);
        return values;
    }

    /**
     * Deletes annotation rows by remote id in one transaction; unknown ids match nothing. Only
     * annotations_table is targeted here.
     */
    public void deleteAnnotations(List<Annotation> deleteAnnotations) {

        try {
            database.beginTransaction();

            Log.d(LOG_TAG, "Deleting " + deleteAnnotations.size() + " annotations.");

            for (Annotation annotation : deleteAnnotations) {
                database.delete("annotations_table",
                        "annotation_id =? ",
                        new String[]{annotation.id});
            }

            database.setTransactionSuccessful();

        }

        finally {
            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, null);
        }
    }

    /**
     * Upserts groups in one transaction and notifies the groups URI, even when the batch rolls
     * back.
     */
    public void insertOrReplaceGroups(List<Group> groups) {

        Log.v(LOG_TAG, "Inserting " + groups.size() + " groups. ");

        try {
            database.beginTransaction();

            for (Group group : groups) {
                insertOrUpdateGroup(group);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.GROUPS_CONTENT_URI, null);
        }
    }


    /**
     * Matches on the remote group id. A new group is inserted; an existing one is updated and its
     * tag and discipline rows are deleted through the provider. In both branches the tags and
     * disciplines are then inserted from the model, so they mirror the model's lists. Returns the
     * groups URI with the local id appended.
     */
    public Uri insertOrUpdateGroup(Group group) {

        long groupLocalId = -1;
        Cursor cursor = null;

        try {
            // Does the group already exist?
            cursor = database.query("groups_table",
                    new String[]{"_id"},
                    "group_id = ?",
                    new String[]{group.id},
                    null,
                    null,
                    null);

            ContentValues values = createGroupContentValues(group);

            if (cursor.getCount() == 0) {
                groupLocalId = database.insertOrThrow("groups_table", null, values);
            }
            else {
                cursor.moveToFirst();
                groupLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
                database.update("groups_table", values, "_id = ?", new String[]{String.valueOf(groupLocalId)});

                // Remove this group's existing tag and discipline mappings; they are inserted again below
                contentResolver.delete(EvmetorContentProvider.GROUP_DISCIPLINES_CONTENT_URI,
                        "fk_group_local_id = ?", new String[]{String.valueOf(groupLocalId)});
                contentResolver.delete(EvmetorContentProvider.GROUP_TAGS_CONTENT_URI,
                        "fk_group_local_id = ?", new String[]{String.valueOf(groupLocalId)});
            }

            insertGroupTagsAndDisciplines(group, groupLocalId);

            return ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, groupLocalId);

        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts tags first, then disciplines, row by row through the content provider, each keyed by
     * the group's local id.
     */
    private void insertGroupTagsAndDisciplines(Group group, long groupLocalId) {

        //tags
        List<ContentValues> tagValues = createGroupTagValues(group, groupLocalId);
        for (ContentValues tagValue : tagValues) {
            contentResolver.insert(EvmetorContentProvider.GROUP_TAGS_CONTENT_URI,
                    tagValue);
        }

        //disciplines
        List<ContentValues> disciplineValues = createGroupDisciplineValues(group, groupLocalId);
        for (ContentValues disciplineValue : disciplineValues) {
            contentResolver.insert(EvmetorContentProvider.GROUP_DISCIPLINES_CONTENT_URI,
                    disciplineValue);
        }

    }

    /**
     * role and access_level are only written when present, so an update keeps the stored values
     * when the model lacks them. A null description is stored as an empty string. group.photo is
     * dereferenced, so it must be non-null.
     */
    private ContentValues createGroupContentValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.id);
        values.put("created", group.created);
        values.put("owning_profile_id", group.owningProfileId);
        values.put("link", group.link);

        if (group.role != null) {
            values.put("role", group.role.toValue());
        }

        if (group.accessLevel != null) {
            values.put("access_level", group.accessLevel.toValue());
        }

        values.put("name", group.name);
        values.put("description", group.description == null ? "" : group.description);
        values.put("webpage", group.webpage);
        values.put("photo_url", group.photo.square);

        return values;
    }

    /**
     * Builds one value set per tag; the long argument becomes fk_group_local_id of every row, and
     * an empty tag list gives an empty result.
     */
    private static List<ContentValues> createGroupTagValues(Group group,
                                                            long remoteToLocalGroupIds) {

        List<ContentValues> groupTagValues = new ArrayList<>();

        for (String tag : group.tags) {
            ContentValues tagValues = new ContentValues();
            tagValues.put("fk_group_local_id", remoteToLocalGroupIds);
            tagValues.put("tag", tag);
            groupTagValues.add(tagValues);
        }

        return groupTagValues;
    }


    /**
     * Same shape as the tag builder: one value set per discipline, each carrying the local group
     * id.
     */
    private static List<ContentValues> createGroupDisciplineValues(Group group,
                                                                   long localGroupId) {

        List<ContentValues> groupDisciplineValues = new ArrayList<>();

        for (String discipline : group.disciplines) {
            ContentValues disciplineValues = new ContentValues();
            disciplineValues.put("fk_group_local_id", localGroupId);
            disciplineValues.put("group_discipline", discipline);
            groupDisciplineValues.add(disciplineValues);
        }

        return groupDisciplineValues;
    }


    /**
     * Deletes through the provider every group whose remote id is neither 0 nor in the list. The
     * list starts with '0', so it is never empty: for groups g1 and g2 the selection is group_id
     * NOT IN ('0','g1','g2'), and an empty input deletes every group except 0.
     */
    public void deleteGroupsNotInListOtherThanUserLibrary(List<Group> groups) {

        StringBuilder groupIdsToKeep = new StringBuilder();

        /*
         * Always keep the user library, which has the group id "0".
         */
        String userLibraryRowIdToKeep = "0";
        groupIdsToKeep.append("'").append(userLibraryRowIdToKeep).append("'");

        for (Group group : groups) {

            // Build list of groups to keep
            groupIdsToKeep.append(",");
            groupIdsToKeep.append(DatabaseUtils.sqlEscapeString(String.valueOf(group.id)));
        }

        contentResolver.delete(EvmetorContentProvider.GROUPS_CONTENT_URI,
                "group_id NOT IN (" + groupIdsToKeep.toString() + ")", null);
    }

    /**
     * Inserts a profile through the profile-me URI whatever the value of me; the flag itself is
     * stored in the row's me column.
     */
    public void insertProfile(Profile profile, boolean me) {

        Log.d(LOG_TAG, "Inserting profile: " + profile.id);

        ContentValues profileValues = createProfileContentValues(profile, me);
        contentResolver.insert(EvmetorContentProvider.PROFILE_ME_CONTENT_URI,
                profileValues);
    }

    /**
     * Maps a profile to columns. A null verified is stored as 0, unlike the document flags, which
     * keep NULL. profile.photo must be non-null because it is dereferenced.
     */
    private ContentValues createProfileContentValues(Profile profile, boolean me) {

        ContentValues profileValues = new ContentValues();

        profileValues.put("profile_id", profile.id);
        profileValues.put("first_name", profile.firstName);
        profileValues.put("last_name", profile.lastName);
        profileValues.put("display_name", profile.displayName);
        profileValues.put("email", profile.email);
        profileValues.put("link", profile.link);
        profileValues.put("research_interests", profile.researchInterests);
        profileValues.put("academic_status", profile.academicStatus);
        profileValues.put("photo_url", profile.photo.square);
        profileValues.put("verified", profile.verified == null ? 0 : profile.verified ? 1 : 0);
        profileValues.put("user_type", profile.userType);
        profileValues.put("location", profile.location);
        profileValues.put("me", me ? 1 : 0);

        return profileValues;
    }

    /**
     * Deletes every profile that no annotation points to through fk_profile_id, keeping any row
     * with me set. Runs in one transaction followed by a profiles URI notification.
     */
    public void deleteUnusedProfiles() {

        try {
            database.beginTransaction();
            database.execSQL("DELETE FROM profiles_table WHERE " +
                    "profile_id NOT IN (SELECT " +
                    "fk_profile_id FROM annotations_table) AND " +
                    "me = 0");

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.PROFILES_CONTENT_URI, null);
        }
    }

    /**
     * Writes read positions in one transaction; each one is skipped when its file has no local
     * row.
     */
    public void insertOrReplaceReadPositions(List<ReadPosition> readPositions) {
        Log.v(LOG_TAG, "Inserting " + readPositions.size() + " read positions. ");

        try {
            database.beginTransaction();

            for (ReadPosition readPositionsItem : readPositions) {

                insertOrReplaceReadPosition(readPositionsItem);
            }

            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();

            contentResolver.notifyChange(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, null);
        }
    }

    /**
     * Resolves the remote file id to the local one. The insert uses CONFLICT_REPLACE, so a row
     * that clashes with an existing one on a unique or primary key constraint replaces it instead
     * of failing. readPositionsItem.date must be non-null, as it is converted to epoch
     * milliseconds.
     */
    private void insertOrReplaceReadPosition(ReadPosition readPositionsItem) {
        Long localFileId = getFileLocalId(readPositionsItem.fileId);

        if (localFileId == null) {
            // The file isn't in the DB, so the read position is ignored
            return;
        }

        ContentValues values = new ContentValues();
        values.put("read_position_remote_id", readPositionsItem.id);
        values.put("fk_read_position_file_local_id", localFileId);
        values.put("read_position_page", readPositionsItem.page);
        values.put("read_position_vertical", readPositionsItem.verticalPosition);
        values.put("read_position_date", readPositionsItem.date.getTime());

        database.insertWithOnConflict("read_position_table",
                null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the local document id for a remote id, or -1 when no row matches. Callers test for a
     * positive value to skip documents that are not stored.
     */
    public long getDocumentLocalId(String documentRemoteId) {

        Cursor cursor = null;

        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("documents_table");

            cursor = database.query("documents_table",
                    new String[]{"documents_table._document_id"},
                    "document_remote_id=?",
                    new String[]{documentRemoteId}, null, null, null);

            if (!cursor.moveToFirst()) {
                return -1L;

            }

            return cursor.getLong(cursor.getColumnIndex("_document_id"));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns the local id of the first folder with this remote id. It expects a stored folder,
     * since the first row is read as the result.
     */
    public long getFolderLocalId(String folderRemoteId) {

        Cursor cursor = null;

        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("documents_table");

            cursor = database.query("folders_table",
                    new String[]{"folders_table._folder_id"},
                    "folder_remote_id=?",
                    new String[]{folderRemoteId}, null, null, null);

            cursor.moveToFirst();

            return cursor.getLong(cursor.getColumnIndex("_folder_id"));
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Reverse lookup from a local to a remote folder id, reading the first row; the local id is
     * expected to exist.
     */
    public String getFolderRemoteId(long localId) {

        Cursor cursor = null;
        try {
            cursor = database.query("folders_table",
                    new String[]{"folders_table.folder_remote_id"},
                    "_folder_id=?",
                    new String[]{String.valueOf(localId)}, null, null, null);

            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("folder_remote_id"));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse lookup from a local to a remote document id, reading the first row; the local id is
     * expected to exist.
     */
    public String getDocumentRemoteId(long localId) {
        Cursor cursor = null;
        try {
            cursor = database.query("documents_table",
                    new String[]{"documents_table.document_remote_id"},
                    "_document_id=?",
                    new String[]{String.valueOf(localId)}, null, null, null);

            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("document_remote_id"));
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Local id of a group from its remote id, reading the first row. createDocumentContentValues
     * calls it when no group id is passed, so the group row is expected to exist.
     */
    public long getGroupLocalId(String groupRemoteId) {

        Cursor cursor = null;

        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("groups_table");

            cursor = database.query("groups_table",
                    new String[]{"groups_table._id"},
                    "group_id=?",
                    new String[]{groupRemoteId}, null, null, null);

            cursor.moveToFirst();

            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse lookup from a local to a remote group id, reading the first row; the local id is
     * expected to exist.
     */
    public String getGroupRemoteId(long groupId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("groups_table");

        Cursor cursor = null;
        try {

            cursor = database.query("groups_table",
                    new String[]{"groups_table.group_id"},
                    "_id=?", new String[]{String.valueOf(groupId)},
                    null, null, null);

            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("group_id"));
        }
        finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @return local file id or null if no file.
     */
    public Long getFileLocalId(String fileRemoteId) {

        Cursor cursor = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files_table");

        try {
            cursor = database.query("files_table",
                    new String[]{"files_table._file_id"},
                    "file_remote_id=?",
                    new String[]{fileRemoteId},
                    null,
                    null,
                    null);

            // An empty result returns null rather than -1, which is what
            // insertOrReplaceReadPosition checks for.
            if (cursor.getCount() == 0) {
                return null;

            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_file_id"));

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * On-disk name of the file with this remote id, or null when no row exists.
     * deleteFilesFromDisk relies on the row still being present when it calls this.
     */
    private String getFileSystemName(String remoteId) {

        Cursor cursor = null;

        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("files_table");

            cursor = database.query("files_table",
                    new String[]{"files_table.file_system_name"},
                    "file_remote_id=?",
                    new String[]{remoteId},
                    null,
                    null,
                    null);

            if (cursor.getCount() == 0) {
                return null;

            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("file_system_name"));

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
