/*
 * Writes the results of a sync (documents, files, annotations, folders, groups, profiles, read
 * positions and lookup lists) into local SQLite tables, and maps between server ids and local row
 * ids. The create*ContentValues methods turn model objects into column maps. The insertOrUpdate*
 * methods look a row up by its remote key, then either insert it or update it in place and rebuild
 * its child rows. The plural batch methods wrap those calls in one transaction on the shared
 * writable database and notify the matching content URI from a finally block. Lookups such as
 * getDocumentLocalId and getGroupLocalId link child records to their parents, so parents have to
 * be written before the rows that refer to them.
 */
package com.evmetor.database;

import android.database.MatrixCursor;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evmetor.EvmetorApplication;
import com.evmetor.model.DocumentX;
import com.evmetor.model.MainEmploymentPicker;
import com.evmetor.model.PersonFactory;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.model.RecentSearch;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Employment;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.model.Group;
import com.evmetor.sdk.model.Institution;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sdk.model.ReadPosition;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.sync.DocumentFileNameGenerator;
import com.evmetor.util.FileUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no state beyond the three final fields set in the constructor. Most writes go straight to
 * the database, but group tags, disciplines, profile inserts and folder and group deletions go
 * through the ContentResolver. Every direct database call is routed through SQLiteInstrumentation
 * whenever the database field holds a SQLiteDatabase, and through the plain SQLiteDatabase method
 * otherwise.
 */
@Instrumented
public class DatabaseUpdater {
    private static final String TAG = "Sync.DatabaseUpd";

    /**
     * Used both for provider writes (group tags and disciplines, profile inserts, folder and group
     * deletions) and for the notifyChange call each batch method makes when it ends.
     */
    public final ContentResolver contentResolver;
    /**
     * Writable database returned by EvmetorSQLOpenHelper. Every direct query, insert, update,
     * delete and transaction in this class runs on it, so batch methods and the single-row helpers
     * they call share the same open transaction.
     */
    public final SQLiteDatabase database;
    /**
     * Builds the on-disk name for a document's file from the document's local id and MIME type. It
     * is given the same database and is used only by insertOrUpdateFiles.
     */
    public final DocumentFileNameGenerator fileNameGenerator;

    /**
     * Opening the writable database here means construction itself can throw if the database
     * cannot be opened. The generator is built last because it needs that database.
     */
    public DatabaseUpdater(Context context) {
        this.contentResolver = context.getContentResolver();
        database = EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase();
        fileNameGenerator = new DocumentFileNameGenerator(database);
    }

    /**
     * Builds one row per discipline, each keyed by the group's local row id, in list order. An
     * empty list gives no rows, and a repeated discipline gives repeated rows. insertGroupChildren
     * sends these rows to the provider.
     */
    public static List<ContentValues> createDisciplineContentValues(Group group, long localId) {
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (String discipline : group.disciplines) {
            ContentValues cv = new ContentValues();
            cv.put("fk_group_local_id", localId);
            cv.put("group_discipline", discipline);
            values.add(cv);
        }
        return values;
    }

    /**
     * Same shape as the discipline rows, but for tags. The caller passes either the id returned by
     * the insert or the id found by the lookup in insertOrUpdateGroup, never the remote group id.
     */
    public static List<ContentValues> createTagContentValues(Group group, long groupLocalId) {
        List<ContentValues> values = new ArrayList<ContentValues>();
        for (String tag : group.tags) {
            ContentValues cv = new ContentValues();
            cv.put("fk_group_local_id", groupLocalId);
            cv.put("tag", tag);
            values.add(cv);
        }
        return values;
    }

    /**
     * Checks the file on the disk has the same file hash numbers as the inserting database record.
     * If the file hash is different, it deletes the old file on the disk.
     */
    public final boolean hasMatchingFileHash(String fileSystemName, String fileHash) {
        // Resolves the name against the current files folder, the same folder
        // deleteFilesFromStorage uses. A name checked here therefore points at the same file a
        // later delete would remove.
        final File localFile = new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), fileSystemName);
        // A missing file counts as no match, so insertFile records the file as not downloaded.
        if (!localFile.exists()) {
            return false;
        }

        InputStream is = null;
        String localFileSha1 = null;
        try {
            is = new FileInputStream(localFile);
            // Hashes the whole file and compares the result with String.equals, so fileHash must
            // use the same text form, including letter case, that FileUtils.getStreamSha1 returns.
            // A null fileHash throws inside the try and surfaces as the RuntimeException below.
            localFileSha1 = FileUtils.getStreamSha1(is);

            // Matching hash: the file on disk is kept, and the stream is still closed by the
            // finally block before the method returns.
            if (fileHash.equals(localFileSha1)) {
                return true;
            }

            // Delete the file if the file hash is different
            localFile.delete();
        } catch (Exception e) {
            // Any failure is rethrown unchecked, whether a read error or a null hash. This aborts
            // the caller's batch: insertOrUpdateFiles then ends its transaction without marking it
            // successful, so every file row written in that batch is rolled back.
            throw new RuntimeException("Problems checking if existing file has the same file hash as inserting file", e);
        } finally {
            // Close errors are swallowed so they cannot replace the result or the exception coming
            // from the try block.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // normally noop
            }
        }

        // Reached only after a mismatching file was deleted, so the caller treats the file as
        // needing a fresh download.
        return false;
    }

    /**
     * Maps a group to groups_table columns. The created time is stored as an API timestamp string,
     * whereas annotation times are stored as epoch milliseconds. Role, access level, created and
     * photo are left out when null, so an update keeps their stored values. A null description is
     * written as an empty string rather than NULL.
     */
    public final ContentValues createGroupContentValues(Group group) {
        ContentValues values = new ContentValues();
        values.put("group_id", group.id);
        if (group.created != null) {
            values.put("created", DateUtils.formatEvmetorApiTimestamp(group.created));
        }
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
        if (group.photo != null) {
            values.put("photo_url", group.photo.square);
        }
        return values;
    }

    /**
     * Used for both insert and update of an annotation. created falls back to 0 when absent, so
     * the column is always set. last_modified is left out when null, which keeps any stored value
     * on update. type and privacyLevel are read without null checks, so both must be set.
     * fk_profile_id is the column deleteUnusedProfiles checks before it keeps a profile.
     */
    public ContentValues createAnnotationContentValues(Annotation annotation, long documentLocalId) {
        ContentValues values = new ContentValues();
        values.put("annotation_id", annotation.id);
        values.put("previous_id", annotation.previousId);
        values.put("type", annotation.type.name);
        values.put("text", annotation.text);
        values.put("color", annotation.color);
        values.put("fk_profile_id", annotation.profileId);
        // Stored as epoch milliseconds, e.g. a created date of 1500 ms after the epoch is written
        // as 1500, and a missing date as 0.
        values.put("created", (annotation.created != null ? annotation.created.getTime() : 0L));
        if (annotation.lastModified != null) {
            values.put("last_modified", annotation.lastModified.getTime());
        }
        values.put("privacy_level", annotation.privacyLevel.name);
        values.put("file_hash", annotation.fileHash);
        values.put("fk_document_local_id", documentLocalId);
        return values;
    }

    /**
     * One row per highlighted box: two corners and a page number. The row is linked to the
     * annotation's local row id, not to its remote id.
     */
    public ContentValues createAnnotationPositionContentValues(Annotation.Position position, long annotationLocalId) {
        ContentValues values = new ContentValues();
        values.put("fk_annotation_id", annotationLocalId);
        values.put("top_left_x", position.topLeft.x);
        values.put("top_left_y", position.topLeft.y);
        values.put("bottom_right_x", position.bottomRight.x);
        values.put("bottom_right_y", position.bottomRight.y);
        values.put("page", position.page);
        return values;
    }

    /**
     * Builds documents_table columns for both insert and update, so any column left out here keeps
     * its stored value when a document is updated.
     */
    public ContentValues createDocumentContentValues(Document document, Boolean trashed, Long groupLocalId) {
        final ContentValues values = new ContentValues();
        // When no group is passed, the local id is looked up from document.groupId. That group row
        // must already exist, because getGroupLocalId has no not-found result.
        if (null == groupLocalId) {
            groupLocalId = getGroupLocalId(document.groupId);
        }

        // A null trashed leaves the column out, so an update keeps the stored flag. Otherwise true
        // becomes 1 and false becomes 0.
        if (trashed != null) {
            values.put("trashed", trashed ? 1 : 0);
        }

        if (document.lastModified != null) {
            values.put("last_modified", DateUtils.formatEvmetorApiTimestamp(document.lastModified));
        }

        // Only a confirmed value of true writes the state. false or null leaves metadata_state as
        // stored, so a confirmed document does not go back to unconfirmed through this path.
        if (null != document.confirmed && document.confirmed) {
            values.put("metadata_state", DocumentX.MetadataState.CONFIRMED.toValue());
        }

        values.put("fk_group_id", groupLocalId);
        values.put("profile_id", document.profileId);
        // These four flags have three states: null is written as SQL NULL, overwriting any stored
        // value on update; true is written as 1 and false as 0. For example, read=false and
        // starred=null give read 0 and starred NULL.
        values.put("read", document.read == null ? null : document.read ? 1 : 0);
        values.put("starred", document.starred == null ? null : document.starred ? 1 : 0);
        values.put("authored", document.authored == null ? null : document.authored ? 1 : 0);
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
        // created is read without a null check, so every document must carry a creation date. It
        // is stored as epoch milliseconds, while last_modified above is a formatted timestamp
        // string.
        values.put("created", document.created.getTime());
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
        values.put("notes", document.notes);
        // Authors are flattened into one text column by PersonFactory. Editors instead get their
        // own rows in insertDocumentChildren.
        values.put("authors", PersonFactory.formatPersonList(document.authors));
        return values;
    }

    /**
     * Base file columns, and the exact set that updateFile rewrites. The document link, on-disk
     * name and download progress are not part of it.
     */
    public ContentValues createFileContentValues(com.evmetor.sdk.model.File file) {
        ContentValues values = new ContentValues();
        values.put("file_hash", file.fileHash);
        values.put("file_name", file.fileName);
        values.put("file_remote_id", file.id);
        values.put("mime_type", file.mimeType);
        values.put("file_size", file.fileSize);
        return values;
    }

    /**
     * Full set used on insert only. It adds the owning document, the generated on-disk name and
     * the starting download progress to the base columns.
     */
    public ContentValues createFileContentValues(com.evmetor.sdk.model.File file, long documentLocalId, String fileSystemName, int downloadProgress) {
        ContentValues values = createFileContentValues(file);
        values.put("fk_document_local_id", documentLocalId);
        values.put("file_system_name", fileSystemName);
        values.put("download_progress", downloadProgress);
        return values;
    }

    /**
     * Used by updateFolder. A null parentId stores NULL; otherwise the parent's local id is looked
     * up, so the parent folder must already be in folders_table. insertOrUpdateFolder builds its
     * own values instead, and there the parent column is left out when parentId is empty.
     */
    public ContentValues createFolderContentValues(Folder folder, long groupLocalId) {
        ContentValues values = new ContentValues();
        values.put("folder_remote_id", folder.id);
        values.put("name", folder.name);
        values.put("parent_local_id", folder.parentId == null ? null : getFolderLocalId(folder.parentId));
        values.put("group_local_id", groupLocalId);
        if (folder.added != null) {
            values.put("added", DateUtils.formatEvmetorApiTimestamp(folder.added));
        }
        return values;
    }

    /**
     * Picks three photo sizes from the list through ProfilePhotoSelector. insertProfile and
     * updateMeProfileDetails merge these values into a profile row, and updateMeProfileImage
     * writes them on their own.
     */
    public ContentValues createProfilePhotoContentValues(List<Profile.Photo> photos) {
        ContentValues values = new ContentValues();
        values.put("original_photo_url", ProfilePhotoSelector.getOriginalPhotoUrl(photos, false));
        values.put("standard_photo_url", ProfilePhotoSelector.getSquare256Url(photos, false));
        values.put("photo_url", ProfilePhotoSelector.getSquare48PhotoUrl(photos, false));
        return values;
    }

    @NonNull
    public ContentValues createReadPositionContentValues(ReadPosition readPosition) {
        ContentValues values = new ContentValues();
        values.put("read_position_remote_id", readPosition.id);
        values.put("read_position_page", readPosition.page);
        values.put("read_position_vertical", readPosition.verticalPosition);
        values.put("read_position_date", readPosition.date.getTime());
        return values;
    }

    /**
     * The date is stored as the model holds it. type must be non-null because its name is read.
     */
    public ContentValues createRecentSearchContentValues(RecentSearch recentSearch) {
        ContentValues values = new ContentValues();
        values.put("date", recentSearch.date);
        values.put("query", recentSearch.query);
        values.put("type", recentSearch.type.name);
        return values;
    }

    /**
     * Removes annotation rows by remote id inside one transaction. An id with no stored row
     * deletes nothing and does not fail the batch.
     */
    public void deleteAnnotations(List<Annotation> annotations) {
        try {
            database.beginTransaction();
            Log.d(TAG, "Deleting " + annotations.size() + " annotations.");
            for (Annotation a : annotations) {
                String[] WhereArg = {a.id};
                SQLiteDatabase db = this.database;
                // The instrumented delete and the plain delete take the same table, clause and
                // arguments, so both branches remove the same rows.
                if (db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.delete(db, "annotations_table", "annotation_id =? ", WhereArg);
                } else {
                    db.delete("annotations_table", "annotation_id =? ", WhereArg);
                }
            }
            // Reached only after every delete has run. An exception from any delete skips this
            // line, and endTransaction then rolls back all of the deletes in the batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // The notification is sent from finally, so observers are told even when the batch
            // rolled back.
            contentResolver.notifyChange(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, null);
        }
    }

    /**
     * Storage must be cleaned first, because deleteFilesFromStorage finds each on-disk name
     * through the file's files_table row, which deleteFileRecords then removes. In the other order
     * the names would no longer be found and the files would stay on disk.
     */
    public void deleteFiles(List<com.evmetor.sdk.model.File> files) {
        Log.d(TAG, "Deleting " + files.size() + " files.");
        deleteFilesFromStorage(files);
        deleteFileRecords(files);
    }

    /**
     * Deletes the group's folders whose remote ids are not in the list. One ? placeholder per
     * folder is joined with commas and each id is bound in order, e.g. three folders give NOT IN
     * (?,?,?). groupID is concatenated into the clause as a number, and the delete goes through
     * the provider rather than the database.
     */
    public void deleteFoldersNotInList(long groupID, List<Folder> folders) {
        StringBuilder folderIds = new StringBuilder();
        int len = folders.size();
        String[] folderIdArgs = new String[len];
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                folderIds.append(",");
            }
            Folder folder = folders.get(i);
            folderIds.append("?");
            folderIdArgs[i] = folder.id;
        }
        contentResolver.delete(EvmetorContentProvider.FOLDERS_CONTENT_URI,
                "group_local_id = " + groupID + " AND " +
                "folder_remote_id NOT IN (" + folderIds.toString() + ")", folderIdArgs);
    }

    /**
     * Deletes every group row whose group_id is missing from the list, except the row whose
     * group_id is '0', because that literal always leads the NOT IN list. For example, groups g1
     * and g2 give group_id NOT IN ('0',?,?) with g1 and g2 bound. An empty list gives NOT IN
     * ('0'), which still keeps that row.
     */
    public void deleteGroupsNotInListOtherThanUserLibrary(List<Group> groups) {
        final StringBuilder groupIds = new StringBuilder();
        groupIds.append("'").append("0").append("'");
        final List<String> groupIdArgs = new ArrayList<String>();
        for (Group group : groups) {
            groupIds.append(",").append("?");
            groupIdArgs.add(group.id);
        }

        contentResolver.delete(
                EvmetorContentProvider.GROUPS_CONTENT_URI,
                "group_id NOT IN (" + groupIds.toString() + ")",
                groupIdArgs.toArray(new String[0]));
    }

    /**
     * Deletes documents by remote id inside one transaction and notifies the documents URI from
     * finally. A failing delete rolls back the whole list.
     */
    public void deleteRemotelyDeletedDocuments(List<Document> deletedDocuments) {
        try {
            database.beginTransaction();

            Log.d(TAG, "Deleting " + deletedDocuments.size() + " deleted documents");

            for (Document document : deletedDocuments) {
                String[] whereArg = {document.id};
                SQLiteDatabase db = this.database;
                if (db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.delete(db, "documents_table", "document_remote_id =? ", whereArg);
                } else {
                    db.delete("documents_table", "document_remote_id =? ", whereArg);
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, null);
        }
    }

    /**
     * Removes profiles that no annotation refers to through fk_profile_id. A profile whose me
     * column is not 0, which is how insertProfile marks a whoAmI profile, is kept even when it has
     * no annotations. The raw statement runs inside a transaction so observers are only notified
     * after it has ended.
     */
    public void deleteUnusedProfiles() {
        try {
            database.beginTransaction();
            String rawQuery = "DELETE FROM profiles_table WHERE profile_id NOT IN (SELECT fk_profile_id FROM annotations_table) AND me = 0";
            SQLiteDatabase db = this.database;
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, rawQuery);
            } else {
                db.execSQL(rawQuery);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.PROFILES_CONTENT_URI, null);
        }
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the documents_table row id for a remote id, or -1 when no row matches. Callers test
     * for a value above 0 to skip records whose document is not stored yet. If several rows
     * matched, the first row the query returns would be used.
     */
    public long getDocumentLocalId(String documentRemoteId) {
        Cursor cursor = null;
        try {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("documents_table");

            String[] projection = {"documents_table._document_id"};
            String WHERE = "document_remote_id=?";
            String[] args = {documentRemoteId};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("documents_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "documents_table", projection, WHERE, args, null, null, null);
            }
            if (cursor.moveToFirst()) {
                long localId = cursor.getLong(cursor.getColumnIndex("_document_id"));
                return localId;
            }
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse lookup from local id to remote id. It returns null when no row has that local id,
     * which is checked through getCount before any column is read.
     */
    public String getDocumentRemoteId(long documentId) {
        Cursor cursor = null;
        try {
            String[] projection = {"documents_table.document_remote_id"};
            String WHERE = "_document_id=?";
            String[] args = {String.valueOf(documentId)};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("documents_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "documents_table", projection, WHERE, args, null, null, null);
            }
            if (null == cursor || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("document_remote_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the boxed local id, or null when no file has that remote id. insertReadPosition and
     * insertOrUpdateReadPosition use the null result to skip read positions for files that are not
     * stored.
     */
    public Long getFileLocalId(String remoteId) {
        Cursor cursor;

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("files_table");
        cursor = null;
        try {
            String[] projection = {"files_table._file_id"};
            String WHERE = "file_remote_id=?";
            String[] args = {remoteId};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("files_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "files_table", projection, WHERE, args, null, null, null);
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_file_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike getDocumentLocalId, there is no not-found value. With no matching row the cursor
     * stays before the first row and getLong throws, so the folder must already exist.
     * createFolderContentValues, insertOrUpdateFolder and replaceDocumentsIdsForFolder depend on
     * that.
     */
    public long getFolderLocalId(String remoteId) {
        Cursor cursor = null;
        try {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("documents_table");

            String[] projection = {"folders_table._folder_id"};
            String WHERE = "folder_remote_id=?";
            String[] args = {remoteId};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("folders_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "folders_table", projection, WHERE, args, null, null, null);
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_folder_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Like getFolderLocalId, this expects the row to exist. A missing id makes the column read
     * throw rather than return null.
     */
    public String getFolderRemoteId(long folderId) {
        Cursor cursor = null;
        try {
            String[] projection = {"folders_table.folder_remote_id"};
            String WHERE = "_folder_id=?";
            String[] args = {String.valueOf(folderId)};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("folders_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "folders_table", projection, WHERE, args, null, null, null);
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("folder_remote_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a group's remote group_id to its groups_table _id. The group must exist, or the column
     * read throws. createDocumentContentValues calls this whenever no group local id is passed in.
     */
    public long getGroupLocalId(String groupRemoteId) {
        Cursor cursor = null;
        try {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("groups_table");

            String[] projection = {"groups_table._id"};
            String WHERE = "group_id=?";
            String[] args = {groupRemoteId};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("groups_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "groups_table", projection, WHERE, args, null, null, null);
            }
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse of getGroupLocalId, with the same requirement that the row exists.
     */
    public String getGroupRemoteId(long groupLocalId) {
        Cursor cursor;

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("groups_table");
        cursor = null;

        try {
            String[] projection = {"groups_table.group_id"};
            String WHERE = "_id=?";
            String[] args = {String.valueOf(groupLocalId)};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("groups_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "groups_table", projection, WHERE, args, null, null, null);
            }
            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("group_id"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes files_table rows by remote id inside one transaction. Call deleteFilesFromStorage
     * for the same list first, as deleteFiles does, because the on-disk names are read from these
     * rows.
     */
    public final void deleteFileRecords(List<com.evmetor.sdk.model.File> files) {
        try {
            database.beginTransaction();
            Log.d(TAG, "Deleting " + files.size() + " files.");
            for (com.evmetor.sdk.model.File file : files) {
                String[] WhereArg = {file.id};
                SQLiteDatabase db = this.database;
                if (db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.delete(db, "files_table", "file_remote_id =? ", WhereArg);
                } else {
                    db.delete("files_table", "file_remote_id =? ", WhereArg);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.FILES_CONTENT_URI, null);
        }
    }

    /**
     * Deletes each file's on-disk copy. A file without a stored row or on-disk name is skipped,
     * and a disk file that does not exist is ignored.
     */
    public final void deleteFilesFromStorage(List<com.evmetor.sdk.model.File> files) {
        for (com.evmetor.sdk.model.File file : files) {
            String fileName = getFileSystemName(file.id);
            if (fileName == null) {
                continue;
            }
            java.io.File physicalFile = new java.io.File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), fileName);
            if (physicalFile.exists()) {
                physicalFile.delete();
            }
        }
    }

    /**
     * Returns the stored on-disk name for a remote file id, or null when no row exists. A NULL
     * column also reads as null through getString.
     */
    public final String getFileSystemName(String fileId) {
        Cursor cursor = null;
        try {
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables("files_table");

            String[] projection = {"files_table.file_system_name"};
            String WHERE = "file_remote_id=?";
            String[] args = {fileId};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("files_table", projection, WHERE, args, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "files_table", projection, WHERE, args, null, null, null);
            }
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndex("file_system_name"));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts the annotation row and then its boxes under the new local id. insertOrThrow raises
     * SQLException on failure, so no boxes are written for a row that failed to insert.
     */
    public final long insertAnnotation(Annotation annotation, long documentLocalId) {
        ContentValues values = createAnnotationContentValues(annotation, documentLocalId);
        SQLiteDatabase db = this.database;
        long annotationLocalId = (!(db instanceof SQLiteDatabase)) ? db.insertOrThrow("annotations_table", null, values) : SQLiteInstrumentation.insertOrThrow(db, "annotations_table", null, values);
        insertAnnotationPositions(annotationLocalId, annotation);
        return annotationLocalId;
    }

    /**
     * Writes one annotation_boxes_table row per position, in list order; an empty positions list
     * gives no boxes. updateAnnotation deletes the old boxes before calling this, so boxes are
     * replaced rather than merged.
     */
    public final void insertAnnotationPositions(long annotationLocalId, Annotation annotation) {
        for (Annotation.Position position : annotation.positions) {
            ContentValues valuesForBox = createAnnotationPositionContentValues(position, annotationLocalId);
            SQLiteDatabase db = this.database;
            if (!(db instanceof SQLiteDatabase)) {
                db.insert("annotation_boxes_table", null, valuesForBox);
            } else {
                SQLiteInstrumentation.insert(db, "annotation_boxes_table", null, valuesForBox);
            }
        }
    }

    /**
     * Inserts the document row, throwing on failure, then writes the editors, identifiers,
     * websites and tags linked to the new local id. Returns that local id.
     */
    public long insertDocument(Document document, Boolean trashed, Long groupLocalId) {
        ContentValues values = createDocumentContentValues(document, trashed, groupLocalId);
        SQLiteDatabase db = this.database;
        long documentLocalId = (!(db instanceof SQLiteDatabase)) ? db.insertOrThrow("documents_table", null, values) : SQLiteInstrumentation.insertOrThrow(db, "documents_table", null, values);
        insertDocumentChildren(document, documentLocalId);
        return documentLocalId;
    }

    /**
     * Links a folder and a document by their local ids. The returned URI carries the new row id as
     * its last segment, or -1 if the plain insert failed, because that value is appended
     * unchanged.
     */
    public Uri insertDocumentIdForFolder(long folderId, long documentId) {
        ContentValues values = new ContentValues();
        values.put("fk_folder_local_id", folderId);
        values.put("fk_document_local_id", documentId);
        Uri uri = EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI;
        SQLiteDatabase db = this.database;
        return ContentUris.withAppendedId(uri, (!(db instanceof SQLiteDatabase)) ? db.insert("folder_to_document_table", null, values) : SQLiteInstrumentation.insert(db, "folder_to_document_table", null, values));
    }

    /**
     * Writes one row per editor, identifier, website and tag. Identifiers link through
     * fk_document_id while the other three use fk_document_local_id, and updateDocument deletes by
     * the same columns. All four collections are iterated without null checks, so each must be
     * non-null, though any may be empty.
     */
    public final void insertDocumentChildren(Document document, long documentLocalId) {
        for (Person contributor : document.editors) {
            ContentValues cvContrib = new ContentValues();
            cvContrib.put("fk_document_local_id", documentLocalId);
            cvContrib.put("forename", contributor.firstName);
            cvContrib.put("surname", contributor.lastName);
            SQLiteDatabase editorsDb = this.database;
            if (!(editorsDb instanceof SQLiteDatabase)) {
                editorsDb.insertOrThrow("editors_table", null, cvContrib);
            } else {
                SQLiteInstrumentation.insertOrThrow(editorsDb, "editors_table", null, cvContrib);
            }
        }

        // Each map entry becomes one key and value row, e.g. key pmid with value 123 gives
        // identifier_key pmid and identifier_value 123.
        for (String key : document.identifiers.keySet()) {
            ContentValues cvIdentifier = new ContentValues();
            cvIdentifier.put("fk_document_id", documentLocalId);
            cvIdentifier.put("identifier_key", key);
            cvIdentifier.put("identifier_value", document.identifiers.get(key));
            SQLiteDatabase identifiersDb = this.database;
            if (!(identifiersDb instanceof SQLiteDatabase)) {
                identifiersDb.insertOrThrow("document_identifiers_table", null, cvIdentifier);
            } else {
                SQLiteInstrumentation.insertOrThrow(identifiersDb, "document_identifiers_table", null, cvIdentifier);
            }
        }

        for (String website : document.websites) {
            ContentValues cvWebsite = new ContentValues();
            cvWebsite.put("fk_document_local_id", documentLocalId);
            cvWebsite.put("website", website);
            SQLiteDatabase websitesDb = this.database;
            if (!(websitesDb instanceof SQLiteDatabase)) {
                websitesDb.insertOrThrow("document_websites_table", null, cvWebsite);
            } else {
                SQLiteInstrumentation.insertOrThrow(websitesDb, "document_websites_table", null, cvWebsite);
            }
        }

        for (String tag : document.tags) {
            ContentValues cvTag = new ContentValues();
            cvTag.put("fk_document_local_id", documentLocalId);
            cvTag.put("tag", tag);
            SQLiteDatabase tagsDb = this.database;
            if (!(tagsDb instanceof SQLiteDatabase)) {
                tagsDb.insertOrThrow("document_tags_table", null, cvTag);
            } else {
                SQLiteInstrumentation.insertOrThrow(tagsDb, "document_tags_table", null, cvTag);
            }
        }
    }

    /**
     * Upserts each group inside one transaction; see insertOrUpdateGroup for how tags and
     * disciplines are replaced. Groups missing from the list are not removed here, because
     * deleteGroupsNotInListOtherThanUserLibrary does that.
     */
    public void insertOrReplaceGroups(List<Group> groups) {
        Log.v(TAG, "Inserting " + groups.size() + " groups. ");
        try {
            database.beginTransaction();

            for (Group group : groups) {
                insertOrUpdateGroup(group);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.GROUPS_CONTENT_URI, null);
        }
    }

    /**
     * Makes identifier_types_table match the map. Each key's row is updated in place, or inserted
     * when no row has that name. Afterwards every row whose name is not a key is deleted, all
     * inside one transaction.
     */
    public void insertOrReplaceIdentifierTypes(Map<String, String> identifierTypes) {
        try {
            database.beginTransaction();
            Log.d(TAG, "Setting " + identifierTypes.size() + " identifier types");

            StringBuilder namesStringBuilder = new StringBuilder();
            List<String> names = new ArrayList<String>();
            for (String identifierType : identifierTypes.keySet()) {
                ContentValues values = new ContentValues();
                values.put("name", identifierType);
                values.put("description", identifierTypes.get(identifierType));

                String[] WHERE_ARGUMENTS = {identifierType};
                SQLiteDatabase updateDb = this.database;
                int updatedRows = (!(updateDb instanceof SQLiteDatabase)) ? updateDb.update("identifier_types_table", values, "name =? ", WHERE_ARGUMENTS) : SQLiteInstrumentation.update(updateDb, "identifier_types_table", values, "name =? ", WHERE_ARGUMENTS);
                // Update-then-insert keeps the existing row and its row id for known names,
                // instead of deleting and re-creating the row.
                if (updatedRows == 0) {
                    SQLiteDatabase insertDb = this.database;
                    if (!(insertDb instanceof SQLiteDatabase)) {
                        insertDb.insertOrThrow("identifier_types_table", null, values);
                    } else {
                        SQLiteInstrumentation.insertOrThrow(insertDb, "identifier_types_table", null, values);
                    }
                }
                // Adds one ? per key, separated by comma and space, e.g. keys a, b and c give "?,
                // ?, ?". The keys are bound in the same order through names.
                namesStringBuilder
                        .append(namesStringBuilder.length() != 0 ? ", " : "")
                        .append("?");
                names.add(identifierType);
            }

            String WHERE = "name NOT IN (" + namesStringBuilder.toString() + ")";
            String[] namesArguments = names.toArray(new String[0]);
            SQLiteDatabase deleteDb = this.database;
            if (deleteDb instanceof SQLiteDatabase) {
                SQLiteInstrumentation.delete(deleteDb, "identifier_types_table", WHERE, namesArguments);
            } else {
                deleteDb.delete("identifier_types_table", WHERE, namesArguments);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Upserts read positions inside one transaction. Positions whose file is not stored are
     * skipped inside insertOrUpdateReadPosition, not rejected.
     */
    public void insertOrReplaceReadPositions(List<ReadPosition> readPositions) {
        Log.v(TAG, "Inserting " + readPositions.size() + " read positions. ");
        try {
            database.beginTransaction();

            for (ReadPosition readPosition : readPositions) {
                insertOrUpdateReadPosition(readPosition);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, null);
        }
    }

    /**
     * Finds the annotation by remote id. If it is absent the annotation is inserted; otherwise the
     * row is rewritten and its boxes replaced. Returns the annotations content URI with the local
     * id appended as the last path segment, e.g. local id 42 gives a URI ending in /42.
     */
    public Uri insertOrUpdateAnnotation(Annotation annotation, long documentLocalId) {
        Cursor cursor = null;
        try {
            final String remoteId = annotation.id;
            String[] projection = {"_id"};
            String selection = "annotation_id = ?";
            String[] selectionArgs = {remoteId};

            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("annotations_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "annotations_table", projection, selection, selectionArgs, null, null, null);
            }
            long annotationLocalId;
            if (cursor.getCount() == 0) {
                annotationLocalId = insertAnnotation(annotation, documentLocalId);
            } else {
                cursor.moveToFirst();
                annotationLocalId = cursor.getLong(cursor.getColumnIndex("_id"));
                updateAnnotation(annotationLocalId, documentLocalId, annotation);
            }
            return ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationLocalId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs inside one transaction, so an exception from any annotation rolls back the whole batch.
     */
    public void insertOrUpdateAnnotations(List<Annotation> annotations) {
        Log.d(TAG, "Inserting " + annotations.size() + " annotations.");
        try {
            database.beginTransaction();
            for (Annotation a : annotations) {
                // Each annotation's document is resolved by remote id, so documents must be synced
                // before their annotations.
                long documentLocalId = getDocumentLocalId(a.documentId);
                if (documentLocalId > 0) {   // if not found document id, it will not be inserted
                    insertOrUpdateAnnotation(a, documentLocalId);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, null);
        }
    }

    /**
     * Upsert keyed on document_remote_id. trashed and groupLocalId pass through to
     * createDocumentContentValues, so a null trashed leaves the flag unchanged on update and a
     * null groupLocalId is resolved from the document's own group.
     */
    public Uri insertOrUpdateDocument(Document document, Boolean trashed, Long groupLocalId) {
        Cursor cursor = null;
        try {
            String[] projection = {"_document_id"};
            String selection = "document_remote_id = ?";
            String[] selectionArgs = {document.id};

            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("documents_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "documents_table", projection, selection, selectionArgs, null, null, null);
            }
            long documentLocalId;
            if (cursor.getCount() == 0) {
                documentLocalId = insertDocument(document, trashed, groupLocalId);
            } else {
                cursor.moveToFirst();
                documentLocalId = cursor.getLong(cursor.getColumnIndex("_document_id"));
                updateDocument(documentLocalId, document, trashed, groupLocalId);
            }
            return ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, documentLocalId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Every document in the list gets the same trashed flag and group. The log line says "trashed"
     * only when the flag is true.
     */
    public void insertOrUpdateDocuments(List<Document> docs, Boolean trashed, Long groupLocalId) {
        Log.d(TAG, "Inserting " + docs.size() + ((trashed != null && trashed) ? " trashed " : "") + " documents");
        try {
            database.beginTransaction();
            for (Document doc : docs) {
                insertOrUpdateDocument(doc, trashed, groupLocalId);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, null);
        }
    }

    /**
     * Matches an existing file by owning document plus file hash, not by remote id, so a new hash
     * for the same document inserts a second row. physicalFileName is used only on insert; an
     * update keeps the stored name and download progress.
     */
    public Uri insertOrUpdateFile(com.evmetor.sdk.model.File file, long documentLocalId, String physicalFileName) {
        Cursor cursor = null;
        try {
            String[] projection = {"_file_id"};
            String selection = "fk_document_local_id = ? AND " +
                               "file_hash = ?";
            String[] selectionArgs = {Long.toString(documentLocalId), file.fileHash};

            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("files_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "files_table", projection, selection, selectionArgs, null, null, null);
            }
            long fileLocalId;
            if (cursor.getCount() == 0) {
                fileLocalId = insertFile(file, documentLocalId, physicalFileName);
            } else {
                cursor.moveToFirst();
                fileLocalId = cursor.getLong(cursor.getColumnIndex("_file_id"));
                updateFile(fileLocalId, file);
            }
            return ContentUris.withAppendedId(EvmetorContentProvider.FILES_CONTENT_URI, fileLocalId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For each file whose document is stored, the generator is asked for an on-disk name built
     * from the document's local id and MIME type before the upsert runs. An exception from
     * hasMatchingFileHash during an insert ends the transaction unmarked, which rolls back the
     * whole list.
     */
    public void insertOrUpdateFiles(List<com.evmetor.sdk.model.File> files) {
        Log.d(TAG, "Inserting or updating " + files.size() + " document files.");
        try {
            database.beginTransaction();
            for (com.evmetor.sdk.model.File file : files) {
                long documentLocalId = getDocumentLocalId(file.documentId);
                if (documentLocalId > 0) {
                    insertOrUpdateFile(file, documentLocalId, fileNameGenerator.createPhysicalFileNamesFile(documentLocalId, file.mimeType));
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.FILES_CONTENT_URI, null);
        }
    }

    /**
     * Builds its own values instead of using createFolderContentValues. The parent is set only
     * when parentId is non-empty, so on update an empty parentId leaves the stored parent in
     * place. A non-empty parentId must name a folder that is already stored, because
     * getFolderLocalId has no not-found result.
     */
    public Uri insertOrUpdateFolder(Folder folder, long groupLocalId) {
        Cursor cursor = null;
        ContentValues values = new ContentValues();
        values.put("name", folder.name);
        values.put("folder_remote_id", folder.id);
        values.put("group_local_id", groupLocalId);
        if (folder.added != null) {
            values.put("added", DateUtils.formatEvmetorApiTimestamp(folder.added));
        }
        if (!TextUtils.isEmpty(folder.parentId)) {
            long parentLocalId = getFolderLocalId(folder.parentId);
            values.put("parent_local_id", parentLocalId);
        }
        try {
            String[] projection = {"_folder_id"};

            String selection = "folder_remote_id = ?";
            String[] selectionArgs = {folder.id};
            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("folders_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "folders_table", projection, selection, selectionArgs, null, null, null);
            }
            long folderLocalId;
            // No row has this remote id, so the folder is inserted and the new row id is taken.
            // Otherwise the found row is updated by its local id, which keeps that id stable for
            // folder_to_document_table links.
            if (cursor.getCount() == 0) {
                SQLiteDatabase insertDb = this.database;
                folderLocalId = (!(insertDb instanceof SQLiteDatabase)) ? insertDb.insertOrThrow("folders_table", null, values) : SQLiteInstrumentation.insertOrThrow(insertDb, "folders_table", null, values);

            } else {
                cursor.moveToFirst();
                folderLocalId = cursor.getLong(cursor.getColumnIndex("_folder_id"));

                String WHERE = "_folder_id = ?";
                String[] WHERE_ARGUMENTS = {String.valueOf(folderLocalId)};
                SQLiteDatabase updateDb = this.database;
                if ((!(updateDb instanceof SQLiteDatabase))) {
                    updateDb.update("folders_table", values, WHERE, WHERE_ARGUMENTS);
                } else {
                    SQLiteInstrumentation.update(updateDb, "folders_table", values, WHERE, WHERE_ARGUMENTS);
                }
            }
            return ContentUris.withAppendedId(EvmetorContentProvider.FOLDERS_CONTENT_URI, folderLocalId);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Folders are processed in list order inside one transaction. A child listed before its parent
     * makes getFolderLocalId throw and rolls back the batch, so parents must come first.
     */
    public void insertOrUpdateFolders(List<Folder> folders, long groupLocalId) {
        Log.d(TAG, "Inserting " + folders.size() + " folders");
        try {
            database.beginTransaction();
            for (Folder folder : folders) {
                insertOrUpdateFolder(folder, groupLocalId);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.FOLDERS_CONTENT_URI, null);
        }
    }

    /**
     * Upsert keyed on group_id. On update the row keeps its _id, and the old disciplines and tags
     * are deleted through the provider before insertGroupChildren writes the current ones. A new
     * group only gets the inserts. Returns the groups URI with the local id appended.
     */
    public Uri insertOrUpdateGroup(Group group) {
        Cursor cursor = null;
        try {
            String[] projection = {"_id"};
            String selection = "group_id = ?";
            String[] selectionArgs = {group.id};

            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("groups_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "groups_table", projection, selection, selectionArgs, null, null, null);
            }
            final ContentValues groupsValues = createGroupContentValues(group);

            long groupIdLocal;
            if (cursor.getCount() == 0) {
                SQLiteDatabase insertDb = this.database;
                groupIdLocal = (!(insertDb instanceof SQLiteDatabase)) ? insertDb.insertOrThrow("groups_table", null, groupsValues) : SQLiteInstrumentation.insertOrThrow(insertDb, "groups_table", null, groupsValues);
            } else {
                cursor.moveToFirst();
                groupIdLocal = cursor.getLong(cursor.getColumnIndex("_id"));

                String WHERE = "_id = ?";
                String[] WHERE_ARGUMENTS = {String.valueOf(groupIdLocal)};
                SQLiteDatabase updateDb = this.database;
                if ((!(updateDb instanceof SQLiteDatabase))) {
                    updateDb.update("groups_table", groupsValues, WHERE, WHERE_ARGUMENTS);
                } else {
                    SQLiteInstrumentation.update(updateDb, "groups_table", groupsValues, WHERE, WHERE_ARGUMENTS);
                }

                // Without these deletes, tags or disciplines dropped on the server would remain,
                // and unchanged ones would be added a second time by insertGroupChildren.
                String[] groupArgs = {String.valueOf(groupIdLocal)};
                contentResolver.delete(EvmetorContentProvider.GROUP_DISCIPLINES_CONTENT_URI, "fk_group_local_id = ?", groupArgs);
                contentResolver.delete(EvmetorContentProvider.GROUP_TAGS_CONTENT_URI, "fk_group_local_id = ?", groupArgs);
            }
            insertGroupChildren(group, groupIdLocal);
            return ContentUris.withAppendedId(EvmetorContentProvider.GROUPS_CONTENT_URI, groupIdLocal);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts through the provider. The me URI is used when whoAmI is true, and the me column is
     * set to match. The photo URL columns are merged into the same values, so a single row holds
     * both the details and the photos.
     */
    public Uri insertProfile(Profile profile, boolean whoAmI) {
        Log.d(TAG, "Inserting profile: " + profile.id);
        ContentValues profileValues = createProfileContentValues(profile, whoAmI);
        ContentValues photoValues = createProfilePhotoContentValues(profile.photos);
        profileValues.putAll(photoValues);
        return contentResolver.insert((whoAmI ? EvmetorContentProvider.PROFILE_ME_CONTENT_URI : EvmetorContentProvider.PROFILES_CONTENT_URI), profileValues);
    }

    /**
     * Tags are inserted before disciplines, one provider insert per value. An empty tag or
     * discipline list inserts nothing.
     */
    public final void insertGroupChildren(Group group, long groupLocalId) {
        for (ContentValues tagContentValues : createTagContentValues(group, groupLocalId)) {
            contentResolver.insert(EvmetorContentProvider.GROUP_TAGS_CONTENT_URI, tagContentValues);
        }
        for (ContentValues disciplineContentValues : createDisciplineContentValues(group, groupLocalId)) {
            contentResolver.insert(EvmetorContentProvider.GROUP_DISCIPLINES_CONTENT_URI, disciplineContentValues);
        }
    }

    /**
     * Starts as not downloaded, and becomes downloaded only when a file with this name is already
     * on disk with the same hash. A mismatching file is deleted by hasMatchingFileHash first, so
     * the row and the disk agree. The row insert throws on failure.
     */
    public final long insertFile(com.evmetor.sdk.model.File file, long documentLocalId, String physicalFileName) {
        int downloadProgress = FilesTable.PROGRESS_NOT_DOWNLOADED;
        if (hasMatchingFileHash(physicalFileName, file.fileHash)) {
            downloadProgress = FilesTable.PROGRESS_DOWNLOADED;
        }

        ContentValues values = createFileContentValues(file, documentLocalId, physicalFileName, downloadProgress);
        SQLiteDatabase db = this.database;
        return !(db instanceof SQLiteDatabase) ? db.insertOrThrow("files_table", null, values) : SQLiteInstrumentation.insertOrThrow(db, "files_table", null, values);
    }

    /**
     * Looks the file up first and returns without writing when it is not stored. Otherwise the
     * first read position row found for the file is updated, or a new row is inserted when there
     * is none.
     */
    public final void insertOrUpdateReadPosition(ReadPosition readPosition) {
        Cursor cursor = null;
        Long fileLocalId = getFileLocalId(readPosition.fileId);
        if (fileLocalId == null) {
            return;
        }
        try {
            String[] projection = {"_read_position_id", "read_position_date"};
            String selection = "fk_read_position_file_local_id = ?";
            String[] selectionArgs = {String.valueOf(fileLocalId)};

            SQLiteDatabase db = this.database;
            if ((!(db instanceof SQLiteDatabase))) {
                cursor = db.query("read_position_table", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = SQLiteInstrumentation.query(db, "read_position_table", projection, selection, selectionArgs, null, null, null);
            }
            if (cursor.getCount() == 0) {
                insertReadPosition(readPosition);
            } else {
                cursor.moveToFirst();
                long readPositionLocalId = cursor.getLong(cursor.getColumnIndex("_read_position_id"));
                updateReadPosition(readPositionLocalId, readPosition);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rewrites only the base columns from createFileContentValues(file), so the on-disk name,
     * download progress and document link stay as stored.
     */
    public final void updateFile(long fileLocalId, com.evmetor.sdk.model.File file) {
        ContentValues fields = createFileContentValues(file);
        String WHERE = "_file_id = ?";
        String[] WHERE_ARGUMENTS = {String.valueOf(fileLocalId)};
        SQLiteDatabase db = this.database;
        if ((!(db instanceof SQLiteDatabase))) {
            db.update("files_table", fields, WHERE, WHERE_ARGUMENTS);
        } else {
            SQLiteInstrumentation.update(db, "files_table", fields, WHERE, WHERE_ARGUMENTS);
        }
    }

    /**
     * Repeats the file lookup so the method is also correct when called on its own. An unknown
     * file means nothing is inserted.
     */
    public final void insertReadPosition(ReadPosition readPosition) {
        Long fileLocalId = getFileLocalId(readPosition.fileId);
        if (fileLocalId == null) {
            return;
        }
        ContentValues values = createReadPositionContentValues(readPosition);
        values.put("fk_read_position_file_local_id", fileLocalId);
        SQLiteDatabase db = this.database;
        if (!(db instanceof SQLiteDatabase)) {
            db.insert("read_position_table", null, values);
        } else {
            SQLiteInstrumentation.insert(db, "read_position_table", null, values);
        }
    }

    /**
     * Replaces the folder's document links. All existing links are deleted, then one link is added
     * per document found locally; ids not stored yet (local id -1) are skipped. The folder lookup
     * runs before the transaction and throws if the folder is not stored, so no links are touched
     * in that case.
     */
    public void replaceDocumentsIdsForFolder(String folderRemoteId, List<String> documentRemoteIds) {
        Log.d(TAG, "Inserting " + documentRemoteIds.size() + " doc-folder mappings. ");

        long folderLocalId = getFolderLocalId(folderRemoteId);

        try {
            database.beginTransaction();

            String WHERE = "fk_folder_local_id = ?";
            String[] WHERE_ARGUMENTS = {String.valueOf(folderLocalId)};

            SQLiteDatabase db = this.database;
            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.delete(db, "folder_to_document_table", WHERE, WHERE_ARGUMENTS);
            } else {
                db.delete("folder_to_document_table", WHERE, WHERE_ARGUMENTS);
            }
            for (String documentId : documentRemoteIds) {
                long documentLocalId = getDocumentLocalId(documentId);
                if (documentLocalId > 0) {
                    insertDocumentIdForFolder(folderLocalId, documentLocalId);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, null);
        }
    }

    /**
     * Replaces the whole features table: every row is deleted, then one row per name is inserted.
     * Both steps share one transaction, so a failed insert also rolls back the delete.
     */
    public void setApplicationFeatures(List<String> applicationFeatures) {
        try {
            database.beginTransaction();

            Log.d(TAG, "Setting " + applicationFeatures.size() + " application features");

            SQLiteDatabase deleteDb = this.database;
            if (!(deleteDb instanceof SQLiteDatabase)) {
                deleteDb.delete("application_features_table", null, null);
            } else {
                SQLiteInstrumentation.delete(deleteDb, "application_features_table", null, null);
            }

            for (String feature : applicationFeatures) {
                ContentValues values = new ContentValues();
                values.put("name", feature);

                SQLiteDatabase insertDb = this.database;
                if (!(insertDb instanceof SQLiteDatabase)) {
                    insertDb.insertOrThrow("application_features_table", null, values);
                } else {
                    SQLiteInstrumentation.insertOrThrow(insertDb, "application_features_table", null, values);
                }
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.APPLICATION_FEATURES_CONTENT_URI, null);
        }
    }

    /**
     * Same update, insert and prune scheme as insertOrReplaceIdentifierTypes, plus a fixed journal
     * entry, and it also notifies the document types URI when it ends.
     */
    public void setDocumentTypes(Map<String, String> documentTypes) {
        try {
            database.beginTransaction();
            Log.d(TAG, "Setting " + documentTypes.size() + " document types");

            // Manually add journal type with its display name
            documentTypes.put("journal", "Journal article");

            // Because journal is put into the caller's map, the caller sees the extra entry
            // afterwards and the map must accept put. It also means the NOT IN list below is never
            // empty, so the journal row always survives the prune.
            StringBuilder namesStringBuilder = new StringBuilder();
            List<String> names = new ArrayList<String>();
            for (String documentType : documentTypes.keySet()) {
                ContentValues values = new ContentValues();
                values.put("name", documentType);
                values.put("description", documentTypes.get(documentType));

                String[] WHERE_ARGUMENTS = {documentType};
                SQLiteDatabase updateDb = this.database;
                int updatedRows = (!(updateDb instanceof SQLiteDatabase)) ? updateDb.update("document_types_table", values, "name =? ", WHERE_ARGUMENTS) : SQLiteInstrumentation.update(updateDb, "document_types_table", values, "name =? ", WHERE_ARGUMENTS);
                if (updatedRows == 0) {
                    SQLiteDatabase insertDb = this.database;
                    if (!(insertDb instanceof SQLiteDatabase)) {
                        insertDb.insertOrThrow("document_types_table", null, values);
                    } else {
                        SQLiteInstrumentation.insertOrThrow(insertDb, "document_types_table", null, values);
                    }
                }
                namesStringBuilder.append(namesStringBuilder.length() != 0 ? ", " : "").append("?");
                names.add(documentType);
            }

            // Rows for types no longer reported are deleted. For example, stored book, thesis and
            // journal with incoming book keeps book and journal and deletes thesis.
            String WHERE = "name NOT IN (" + namesStringBuilder.toString() + ")";
            String[] namesArguments = names.toArray(new String[0]);
            SQLiteDatabase deleteDb = this.database;
            if (!(deleteDb instanceof SQLiteDatabase)) {
                deleteDb.delete("document_types_table", WHERE, namesArguments);
            } else {
                SQLiteInstrumentation.delete(deleteDb, "document_types_table", WHERE, namesArguments);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            contentResolver.notifyChange(EvmetorContentProvider.DOCUMENT_TYPES_CONTENT_URI, null);
        }
    }

    /**
     * Rewrites the annotation row by its local id, then replaces its boxes: the old boxes are
     * deleted before the current positions are inserted.
     */
    public void updateAnnotation(long annotationLocalId, long documentLocalId,
            Annotation annotation) {
        ContentValues values = createAnnotationContentValues(annotation, documentLocalId);

        String WHERE = "_id = ?";
        String[] WHERE_ARGUMENTS = {String.valueOf(annotationLocalId)};
        SQLiteDatabase updateDb = this.database;
        if ((!(updateDb instanceof SQLiteDatabase))) {
            updateDb.update("annotations_table", values, WHERE, WHERE_ARGUMENTS);
        } else {
            SQLiteInstrumentation.update(updateDb, "annotations_table", values, WHERE, WHERE_ARGUMENTS);
        }

        String WHERE_BOXES = "fk_annotation_id = ?";
        String[] WHERE_BOXES_ARGUMENTS = {String.valueOf(annotationLocalId)};
        SQLiteDatabase deleteDb = this.database;
        if (!(deleteDb instanceof SQLiteDatabase)) {
            deleteDb.delete("annotation_boxes_table", WHERE_BOXES, WHERE_BOXES_ARGUMENTS);
        } else {
            SQLiteInstrumentation.delete(deleteDb, "annotation_boxes_table", WHERE_BOXES, WHERE_BOXES_ARGUMENTS);
        }
        insertAnnotationPositions(annotationLocalId, annotation);
    }

    /**
     * Updates the document row by its local id, then deletes and reinserts its editors,
     * identifiers, tags and websites so they match the incoming document exactly.
     */
    public void updateDocument(long documentLocalId, Document document, Boolean trashed, Long groupLocalId) {
        // Document table
        ContentValues values = createDocumentContentValues(document, trashed, groupLocalId);
        String WHERE = "_document_id = ?";
        String[] WHERE_ARGUMENTS = {String.valueOf(documentLocalId)};

        SQLiteDatabase updateDb = this.database;
        if ((!(updateDb instanceof SQLiteDatabase))) {
            updateDb.update("documents_table", values, WHERE, WHERE_ARGUMENTS);
        } else {
            SQLiteInstrumentation.update(updateDb, "documents_table", values, WHERE, WHERE_ARGUMENTS);
        }

        // Clean table related with documents_table
        String WHERE_EDITORS = "fk_document_local_id = ?";
        String[] WHERE_ARGUMENTS_EDITORS = {String.valueOf(documentLocalId)};
        SQLiteDatabase editorsDb = this.database;
        if (!(editorsDb instanceof SQLiteDatabase)) {
            editorsDb.delete("editors_table", WHERE_EDITORS, WHERE_ARGUMENTS_EDITORS);
        } else {
            SQLiteInstrumentation.delete(editorsDb, "editors_table", WHERE_EDITORS, WHERE_ARGUMENTS_EDITORS);
        }

        // Identifiers are keyed by fk_document_id, the same column insertDocumentChildren writes.
        // The local id is concatenated into the clause instead of bound.
        String WHERE_IDENTIFIERS = "fk_document_id = " + documentLocalId;
        SQLiteDatabase identifiersDb = this.database;
        if (!(identifiersDb instanceof SQLiteDatabase)) {
            identifiersDb.delete("document_identifiers_table", WHERE_IDENTIFIERS, null);
        } else {
            SQLiteInstrumentation.delete(identifiersDb, "document_identifiers_table", WHERE_IDENTIFIERS, null);
        }

        String WHERE_DOCUMENT_TAGS = "fk_document_local_id = '" + documentLocalId + "'";
        SQLiteDatabase tagsDb = this.database;
        if (!(tagsDb instanceof SQLiteDatabase)) {
            tagsDb.delete("document_tags_table", WHERE_DOCUMENT_TAGS, null);
        } else {
            SQLiteInstrumentation.delete(tagsDb, "document_tags_table", WHERE_DOCUMENT_TAGS, null);
        }
        String WHERE_DOCUMENT_WEBSITES = "fk_document_local_id = '" + documentLocalId + "'";
        SQLiteDatabase websitesDb = this.database;
        if (!(websitesDb instanceof SQLiteDatabase)) {
            websitesDb.delete("document_websites_table", WHERE_DOCUMENT_WEBSITES, null);
        } else {
            SQLiteInstrumentation.delete(websitesDb, "document_websites_table", WHERE_DOCUMENT_WEBSITES, null);
        }

        insertDocumentChildren(document, documentLocalId);
    }

    /**
     * Writes the incoming position only if it is newer, because the WHERE clause also requires the
     * stored date to be earlier than the incoming one. For example, stored 2000 with incoming 1500
     * leaves the row unchanged, and incoming 2500 overwrites it. Equal dates do not update.
     */
    public void updateReadPosition(long readPositionLocalId, ReadPosition readPosition) {
        ContentValues values = createReadPositionContentValues(readPosition);
        String WHERE = "_read_position_id = ? AND read_position_date < ?";
        String[] WHERE_ARGUMENTS = {String.valueOf(readPositionLocalId), String.valueOf(readPosition.date.getTime())};

        SQLiteDatabase db = this.database;
        if ((!(db instanceof SQLiteDatabase))) {
            db.update("read_position_table", values, WHERE, WHERE_ARGUMENTS);
        } else {
            SQLiteInstrumentation.update(db, "read_position_table", values, WHERE, WHERE_ARGUMENTS);
        }
        System.gc();
    }

    /**
     * Rewrites a folder by its local id using createFolderContentValues, which stores a NULL
     * parent when parentId is null and otherwise requires the parent to be stored.
     */
    public void updateFolder(long folderLocalId, Folder folder, long groupLocalId) {
        ContentValues values = createFolderContentValues(folder, groupLocalId);

        String WHERE = "_folder_id = ?";
        String[] WHERE_ARGUMENTS = {String.valueOf(folderLocalId)};

        SQLiteDatabase db = this.database;
        if ((!(db instanceof SQLiteDatabase))) {
            db.update("folders_table", values, WHERE, WHERE_ARGUMENTS);
        } else {
            SQLiteInstrumentation.update(db, "folders_table", values, WHERE, WHERE_ARGUMENTS);
        }
    }

    /**
     * Updates whichever rows have me = 1; if there are none, nothing is written, because this
     * method does no insert. The values also set me to 1 and carry the merged photo URLs.
     */
    public void updateMeProfileDetails(Profile profile) {
        Log.d(TAG, "Updating me profile: " + profile.id);
        ContentValues profileValues = createProfileContentValues(profile, true);
        ContentValues photoValues = createProfilePhotoContentValues(profile.photos);
        profileValues.putAll(photoValues);
        final String meProfileSelection = "me = ?";
        final String meProfileValue = "1";
        final String[] selectionArgs = new String[]{meProfileValue};

        SQLiteDatabase db = this.database;
        if ((!(db instanceof SQLiteDatabase))) {
            db.update("profiles_table", profileValues, meProfileSelection, selectionArgs);
        } else {
            SQLiteInstrumentation.update(db, "profiles_table", profileValues, meProfileSelection, selectionArgs);
        }
    }

    /**
     * Changes only the three photo URL columns of the me row, leaving the other profile details as
     * stored.
     */
    public void updateMeProfileImage(List<Profile.Photo> photos) {
        ContentValues values = createProfilePhotoContentValues(photos);
        final String meProfileSelection = "me = ?";
        final String meProfileValue = "1";
        final String[] selectionArgs = new String[]{meProfileValue};

        SQLiteDatabase db = this.database;
        if ((!(db instanceof SQLiteDatabase))) {
            db.update("profiles_table", values, meProfileSelection, selectionArgs);
        } else {
            SQLiteInstrumentation.update(db, "profiles_table", values, meProfileSelection, selectionArgs);
        }
    }

    /**
     * verified is stored as 1 only when it is true; null and false both give 0. The institution
     * columns are added only when data is present, so on update missing data keeps the stored
     * values.
     */
    public final ContentValues createProfileContentValues(Profile profile, boolean me) {
        ContentValues values = new ContentValues();
        values.put("profile_id", profile.id);
        values.put("first_name", profile.firstName);
        values.put("last_name", profile.lastName);
        values.put("title", profile.title);
        values.put("display_name", profile.displayName);
        values.put("email", profile.email);
        values.put("link", profile.link);
        values.put("research_interests", profile.researchInterests);
        values.put("academic_status", profile.academicStatus);
        values.put("verified", (profile.verified == null || !profile.verified) ? 0 : 1);
        values.put("user_type", profile.userType);
        values.put("me", me ? 1 : 0);
        Institution institutionDetails = profile.institutionDetails;
        if (institutionDetails != null) {
            values.put("institution", institutionDetails.name);
        }

        // MainEmploymentPicker decides which employment counts as current. When it returns one,
        // that employment's institution must be non-null.
        Employment currentEmployment = MainEmploymentPicker.pickMainEmployment(profile.employment);

        if (null != currentEmployment) {
            values.put("current_employment_institution_name", currentEmployment.institution.name);
        }

        // education must be non-null. When it is non-empty, the first entry's institution name is
        // used, in list order.
        if (!profile.education.isEmpty()) {
            values.put("current_education_institution_name", profile.education.get(0).institution.name);
        }

        return values;
    }

    /**
     * The group's folders known to the server, most recently read first (by the latest read
     * position of a file of a document in the folder, then by the date the folder was added),
     * at most count of them: one cursor each, positioned on its row, with the folder's remote id,
     * the group's remote id and the folder's name.
     */
    public List<Cursor> getLastUsedFolderCursors(long groupLocalId, int count) {
        // LEFT JOINs keep folders that have no documents, files or read positions, and for those
        // MAX gives NULL. "last_read IS NULL" sorts as 0 for read folders and 1 for the rest,
        // which puts read folders first. For example, A read at 500, B read at 900 and C never
        // read sort as B, A, C, and count 2 returns B and A. Ties fall back to the newest added
        // folder.
        String sql = "SELECT f.folder_remote_id, g.group_id, f.name, MAX(r.read_position_date) AS last_read"
                + " FROM folders_table f JOIN groups_table g ON g._id = f.group_local_id"
                + " LEFT JOIN folder_to_document_table d ON d.fk_folder_local_id = f._folder_id"
                + " LEFT JOIN files_table fi ON fi.fk_document_local_id = d.fk_document_local_id"
                + " LEFT JOIN read_position_table r ON r.fk_read_position_file_local_id = fi._file_id"
                + " WHERE f.group_local_id = ? AND f.folder_remote_id IS NOT NULL"
                + " GROUP BY f._folder_id ORDER BY last_read IS NULL, last_read DESC, f.added DESC LIMIT ?";
        // The limit is bound as a string, in the same way as the group id.
        String[] args = {String.valueOf(groupLocalId), String.valueOf(count)};
        List<Cursor> cursors = new ArrayList<>();
        SQLiteDatabase db = this.database;
        Cursor cursor = (!(db instanceof SQLiteDatabase)) ? db.rawQuery(sql, args) : SQLiteInstrumentation.rawQuery(db, sql, args);
        try {
            String[] columns = {"folder_remote_id", "group_id", "name"};
            // Each row is copied into its own one-row MatrixCursor, so the results stay readable
            // after the query cursor is closed in finally.
            while (cursor.moveToNext()) {
                MatrixCursor row = new MatrixCursor(columns, 1);
                row.addRow(new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                // Positioned on its only row so callers can read the columns without moving the
                // cursor first.
                row.moveToFirst();
                cursors.add(row);
            }
        } finally {
            cursor.close();
        }
        return cursors;
    }

}
