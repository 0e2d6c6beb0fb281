/*
 * Exposes the app's SQLite library database through content URIs, turning each URI into a table, a
 * join or a helper call and recording what changed in per-row sync-state bits. Each entry point
 * (query, insert, bulkInsert, delete, update) maps the URI through the shared uriMatcher to a
 * code, opens the database through the helper built in onCreate, and either runs one statement or
 * calls a helper that wraps its writes in a transaction. Rows whose state the sync helpers report
 * as created-dirty are removed outright, while other rows are marked with a deleted mask and
 * hidden from list queries. Document and tag changes also refresh the full-text index through
 * ftsTableUpdater, which queryDocuments joins for searches. Writes then notify observers of the
 * affected URI.
 */
package com.evmetor.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evmetor.sync.LibraryFtsTableUpdater;
import com.evmetor.util.ArrayBuilder;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import unnamed.FullTextSearchHelper;

/**
 * One instance serves every URI below. Its three helper fields are assigned in onCreate and shared
 * by all calls, so no query or write method works before onCreate has run.
 */
@Instrumented
@SuppressWarnings("PMD.GodClass")
public class EvmetorContentProvider extends ContentProvider {

    /**
     * Tag for the warnings logged by the delete helpers and by checkNotMainThread; it resolves to
     * "db.EvmetorContentProvider".
     */
    public static final String LOG_TAG = "db." + EvmetorContentProvider.class.getSimpleName();

    /**
     * Query parameter read by queryDocuments. When present on the documents URI it turns the
     * listing into a full-text search, as in documents?search=graph.
     */
    public static final String SEARCH_QUERY_PARAM = "search";

    /**
     * Every content URI below is built on this authority, and the matcher registers paths only
     * under it. A URI with any other authority matches nothing and reaches the default branch that
     * throws.
     */
    public static final String AUTHORITY = "com.evmetor.EvmetorContentProvider";

    // content URIs
    public static final Uri DOCUMENTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/documents");
    /**
     * Each of these paths is registered with uriMatcher below. Appending a numeric id, as
     * ContentUris.withAppendedId does in insert, turns a list URI into the matching id form where
     * one is registered.
     */
    public static final Uri FILES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/files");
    public static final Uri DOCUMENT_TYPES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/document_types");
    public static final Uri IDENTIFIERS_TYPES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/identifiers_types");
    public static final Uri IDENTIFIERS_TO_DOCUMENT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/document_identifiers"); // document_identifiers_table
    public static final Uri FOLDERS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/folders");
    public static final Uri FOLDER_TO_DOCUMENT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/folder_to_document");
    public static final Uri GROUPS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/groups");
    public static final Uri GROUP_TAGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/group_tags");
    public static final Uri GROUP_DISCIPLINES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/group_disciplines");
    public static final Uri DOCUMENT_WEBSITES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/document_websites");
    public static final Uri DOCUMENT_TAGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/document_tags");
    public static final Uri ANNOTATIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/annotations");
    public static final Uri ANNOTATION_BOXES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/annotation_boxes");
    public static final Uri PROFILES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profiles");
    /**
     * Has no id segment; query and update treat it as the user's own row, the one with me = 1.
     */
    public static final Uri PROFILE_ME_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile_me");
    public static final Uri READ_POSITIONS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/read_positions");
    /**
     * Only delete handles this URI, by resetting the whole database; query, insert, update and
     * bulkInsert reject it with IllegalArgumentException.
     */
    public static final Uri CLEAR_ALL_URI = Uri.parse("content://" + AUTHORITY + "/clear_all");
    public static final Uri APPLICATION_FEATURES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/application_features");
    public static final Uri RECENT_SEARCHES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/recent_searches");

    // URI matching codes
    private static final int DOCUMENTS = 1;
    /**
     * Match codes returned by uriMatcher, on which every switch below branches. This class only
     * tests them for equality, so the gaps in the numbering have no effect.
     */
    private static final int DOCUMENT_ID = 2;
    private static final int FILES = 3;
    private static final int FILE_ID = 4;
    /**
     * Editors are registered and handled in every operation, yet unlike the other tables they have
     * no content URI constant above.
     */
    private static final int EDITORS = 7;
    private static final int EDITOR_ID = 8;
    private static final int DOCUMENT_TYPES = 9;
    private static final int IDENTIFIER_TYPES = 10;
    private static final int DOCUMENT_IDENTIFIERS = 11;
    private static final int FOLDERS = 13;
    private static final int FOLDER_ID = 14;
    private static final int FOLDER_TO_DOCUMENT = 15;
    private static final int GROUPS = 18;
    private static final int GROUP_ID = 19;
    private static final int GROUP_TAGS = 20;
    private static final int GROUP_TAG_ID = 21;
    private static final int GROUP_DISCIPLINES = 22;
    private static final int GROUP_DISCIPLINE_ID = 23;
    private static final int DOCUMENT_WEBSITES = 27;
    private static final int DOCUMENT_TAGS = 30;
    private static final int DOCUMENT_TAG_ID = 31;
    private static final int ANNOTATIONS = 33;
    private static final int ANNOTATION_ID = 34;
    private static final int ANNOTATION_BOXES = 35;
    private static final int ANNOTATION_BOX_ID = 36;
    private static final int PROFILES = 37;
    private static final int READ_POSITIONS = 40;
    private static final int APPLICATION_FEATURES = 41;
    private static final int RECENT_SEARCHES = 42;
    private static final int PROFILE_ID = 43;
    private static final int PROFILE_ME = 44;

    /**
     * Kept apart from the table codes; it maps to clear_all and is handled only in delete.
     */
    private static final int ALL_DB = 100;

    /**
     * Static and public, so all instances share one matcher. The static block fills it once, and
     * this class only reads it afterwards.
     */
    public final static UriMatcher uriMatcher;
    static {
        // NO_MATCH is what match returns for any URI not added below, and each switch's default
        // branch turns that into IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, "documents", DOCUMENTS);
        // The # wildcard matches only a numeric segment. So when a code such as DOCUMENT_ID is
        // returned, the last path segment is digits, and the handlers depend on this when they
        // splice it into a where clause or pass it to Long.parseLong.
        uriMatcher.addURI(AUTHORITY, "documents/#", DOCUMENT_ID);

        uriMatcher.addURI(AUTHORITY, "annotations", ANNOTATIONS);
        uriMatcher.addURI(AUTHORITY, "annotations/#", ANNOTATION_ID);

        uriMatcher.addURI(AUTHORITY, "files", FILES);
        uriMatcher.addURI(AUTHORITY, "files/#", FILE_ID);

        uriMatcher.addURI(AUTHORITY, "editors", EDITORS);
        uriMatcher.addURI(AUTHORITY, "editors/#", EDITOR_ID);

        uriMatcher.addURI(AUTHORITY, "document_types", DOCUMENT_TYPES);
        uriMatcher.addURI(AUTHORITY, "identifiers_types", IDENTIFIER_TYPES);

        uriMatcher.addURI(AUTHORITY, "document_identifiers", DOCUMENT_IDENTIFIERS);

        uriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        uriMatcher.addURI(AUTHORITY, "folders/#", FOLDER_ID);

        uriMatcher.addURI(AUTHORITY, "folder_to_document", FOLDER_TO_DOCUMENT);

        uriMatcher.addURI(AUTHORITY, "groups", GROUPS);
        uriMatcher.addURI(AUTHORITY, "groups/#", GROUP_ID);

        uriMatcher.addURI(AUTHORITY, "group_tags", GROUP_TAGS);
        uriMatcher.addURI(AUTHORITY, "group_tags/#", GROUP_TAG_ID);

        uriMatcher.addURI(AUTHORITY, "group_disciplines", GROUP_DISCIPLINES);
        uriMatcher.addURI(AUTHORITY, "group_disciplines/#", GROUP_DISCIPLINE_ID);

        uriMatcher.addURI(AUTHORITY, "document_websites", DOCUMENT_WEBSITES);

        uriMatcher.addURI(AUTHORITY, "document_tags", DOCUMENT_TAGS);
        uriMatcher.addURI(AUTHORITY, "document_tags/#", DOCUMENT_TAG_ID);

        uriMatcher.addURI(AUTHORITY, "annotation_boxes", ANNOTATION_BOXES);
        uriMatcher.addURI(AUTHORITY, "annotation_boxes/#", ANNOTATION_BOX_ID);

        uriMatcher.addURI(AUTHORITY, "profiles", PROFILES);
        uriMatcher.addURI(AUTHORITY, "profiles/#", PROFILE_ID);
        // profile_me is a fixed path with no id. Query selects the me = 1 row for it and update
        // edits that row, while insert handles it like profiles.
        uriMatcher.addURI(AUTHORITY, "profile_me", PROFILE_ME);

        uriMatcher.addURI(AUTHORITY, "read_positions", READ_POSITIONS);
        uriMatcher.addURI(AUTHORITY, "application_features", APPLICATION_FEATURES);

        // Gives clear_all its own code so delete can route it to resetDatabase.
        uriMatcher.addURI(AUTHORITY, "clear_all", ALL_DB);

        uriMatcher.addURI(AUTHORITY, "recent_searches", RECENT_SEARCHES);
    }

    /**
     * Assigned in onCreate. Query and the write paths open the database through it, while
     * resetDatabase fetches the helper through getInstance again.
     */
    public EvmetorSQLOpenHelper dbHelper;
    /**
     * Keeps the full-text index in step with document rows. It is called inside the same
     * transactions that change documents or their tags, before they commit.
     */
    public LibraryFtsTableUpdater ftsTableUpdater;
    /**
     * Builds the full-text subquery in buildDocumentSearchTables and reorders search results in
     * queryDocuments.
     */
    public FullTextSearchHelper searchHelper;

    @Override
    public boolean onCreate() {
        // The provider's context is only available from onCreate on, not in the constructor, so
        // all three helpers are built here.
        dbHelper = EvmetorSQLOpenHelper.getInstance(getContext());
        ftsTableUpdater = new LibraryFtsTableUpdater(getContext());
        searchHelper = new FullTextSearchHelper();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only logs a warning; the query still runs on the calling thread.
        checkNotMainThread(uri);

        String tableName;
        Cursor cursor;
        // A readable handle is enough, because no branch of query writes.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Each branch sets a table or join and may append a fixed where clause. SQLiteQueryBuilder
        // combines that clause with the caller's selection using AND when query runs at the end.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case DOCUMENT_ID:
                // The left outer join adds the type row's columns and still returns a document
                // whose type matches no name. Unlike the list URIs, this lookup by id applies no
                // sync-state filter, so it still returns a document that has only been marked
                // deleted.
                qb.setTables("documents_table left outer join document_types_table on " +
                        "(documents_table.type = document_types_table.name)");
                qb.appendWhere("documents_table._document_id" + "=" + uri.getLastPathSegment());
                break;

            case DOCUMENTS:
                // Documents need extra joins, search and de-duplication, so they take a separate
                // path that builds and returns its own cursor.
                return queryDocuments(db, qb, uri, projection, selection, selectionArgs, sortOrder);

            case FILE_ID:
                tableName = "files_table";
                qb.setTables(tableName);
                qb.appendWhere("_file_id" + "=" + uri.getLastPathSegment());
                break;

            case FILES:
                tableName = "files_table";
                qb.setTables(tableName);
                // Keeps only files whose deleted-mask bits equal SYNC_STATE_CLEAN, which leaves
                // out rows deleteFile marked with the deleted mask. FILE_ID above applies no such
                // test.
                qb.appendWhere("file_sync_state" + " & " + FileSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + FileSyncStateHelper.SYNC_STATE_CLEAN);
                break;


            case EDITOR_ID:
                tableName = "editors_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case EDITORS:
                tableName = "editors_table";
                qb.setTables(tableName);
                break;

            case DOCUMENT_TYPES:
                tableName = "document_types_table";
                qb.setTables(tableName);
                break;

            case IDENTIFIER_TYPES:
                tableName = "identifier_types_table";
                qb.setTables(tableName);
                break;

            case DOCUMENT_IDENTIFIERS:
                tableName = "document_identifiers_table";
                qb.setTables(tableName);
                break;

            case DOCUMENT_WEBSITES:
                tableName = "document_websites_table";
                qb.setTables(tableName);
                break;

            case FOLDER_ID:
                tableName = "folders_table";
                qb.setTables(tableName);
                qb.appendWhere("_folder_id" + "=" + uri.getLastPathSegment());
                break;

            case FOLDERS:
                tableName = "folders_table";
                qb.setTables(tableName);
                // Same deleted-mask test for folders, on folder_sync_state.
                qb.appendWhere("folder_sync_state" + " & " + FolderSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + FolderSyncStateHelper.SYNC_STATE_CLEAN);
                break;

            case FOLDER_TO_DOCUMENT:
                tableName = "folder_to_document_table";
                qb.setTables(tableName);
                // Same deleted-mask test for folder links, on folder_to_document_sync_state.
                qb.appendWhere("folder_to_document_sync_state" + " & " + DocumentsInFolderSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN);
                break;

            case GROUP_ID:
                tableName = "groups_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case GROUPS:
                tableName = "groups_table";
                qb.setTables(tableName);
                break;

            case GROUP_TAG_ID:
                tableName = "group_tags_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case GROUP_TAGS:
                tableName = "group_tags_table";
                qb.setTables(tableName);
                break;

            case GROUP_DISCIPLINE_ID:
                tableName = "group_disciplines_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case GROUP_DISCIPLINES:
                tableName = "group_disciplines_table";
                qb.setTables(tableName);
                break;

            case DOCUMENT_TAG_ID:
                tableName = "document_tags_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case DOCUMENT_TAGS:
                tableName = "document_tags_table";
                qb.setTables(tableName);
                // DISTINCT merges rows that are identical across the requested projection. For
                // example, asking only for a tag-name column returns each name once, even when
                // many documents carry it.
                qb.setDistinct(true);
                break;

            case ANNOTATIONS:
                tableName = "annotations_table";
                qb.setTables(tableName);
                // Annotations keep their state in a column named doc_sync_state. Only rows that
                // pass the deleted-mask test are listed, while ANNOTATION_ID below applies no such
                // filter.
                qb.appendWhere("doc_sync_state" + " & " + AnnotationSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + AnnotationSyncStateHelper.SYNC_STATE_CLEAN);
                break;

            case ANNOTATION_ID:
                tableName = "annotations_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case ANNOTATION_BOXES:
                tableName = "annotation_boxes_table";
                qb.setTables(tableName);
                break;

            case ANNOTATION_BOX_ID:
                tableName = "annotation_boxes_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;

            case PROFILES:
                tableName = "profiles_table";
                qb.setTables(tableName);
                break;
            case PROFILE_ID:
                tableName = "profiles_table";
                qb.setTables(tableName);
                qb.appendWhere("_id" + "=" + uri.getLastPathSegment());
                break;
            case PROFILE_ME:
                tableName = "profiles_table";
                qb.setTables(tableName);
                // Selects the user's own row, so the URI needs no id.
                qb.appendWhere("me" + "=1");
                break;

            case READ_POSITIONS:
                tableName = "read_position_table";
                qb.setTables(tableName);
                break;

            case APPLICATION_FEATURES:
                tableName = "application_features_table";
                qb.setTables(tableName);
                break;

            case RECENT_SEARCHES:
                tableName = "recent_searches_table";
                qb.setTables(tableName);
                break;
            default:
                // Reached by any URI with no case above, including clear_all.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are not used. selection, selectionArgs and sortOrder pass through
        // unchanged.
        cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor watches this URI and its descendants, so when insert notifies documents/5 a
        // cursor opened on documents is told of the change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Lists documents not marked deleted, joined with their folder links, their tags, their
     * largest non-deleted PDF and, when a search term is given, the full-text matches. With a
     * search term, the offsets column is requested too, and the finished cursor is passed through
     * searchHelper.sortByOffsets, whose result is returned.
     */
    public final Cursor queryDocuments(SQLiteDatabase db, SQLiteQueryBuilder qb, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null when the parameter is absent. An empty value still counts as present for
        // buildDocumentSearchTables, which tests for null, but not for the offsets logic below,
        // which uses isEmpty.
        final String queryParam = uri.getQueryParameter(SEARCH_QUERY_PARAM);

        qb.setTables(buildDocumentSearchTables(queryParam));

        final String[] finalProjection;
        if (!TextUtils.isEmpty(queryParam)) {
            // offsets is appended after the caller's columns, so it becomes the last column of the
            // cursor.
            finalProjection = new ArrayBuilder<String>()
                    .append(projection)
                    .append("offsets")
                    .toArray(String.class);
        } else {
            finalProjection = projection;
        }

        // These three appendWhere calls form one clause: the document is not deleted, and it has
        // either no folder link or a folder link that is not deleted. The IS NULL test keeps
        // documents that belong to no folder, because their left-joined link columns are all null.
        qb.appendWhere("doc_sync_state" + " & " + DocumentSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + DocumentSyncStateHelper.SYNC_STATE_CLEAN);
        qb.appendWhere(" AND ");
        qb.appendWhere("(" + "folder_to_document_sync_state" + " IS NULL " +
                " OR " + "folder_to_document_sync_state" + " & " + DocumentsInFolderSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN + ")");
        // A document in two folders or with three tags yields one joined row per combination.
        // DISTINCT merges only rows that are identical across the projection, so those copies
        // collapse only when no per-folder or per-tag column is requested.
        qb.setDistinct(true);

        Cursor cursor = qb.query(db, finalProjection, selection, selectionArgs, null, null, sortOrder);

        if (!TextUtils.isEmpty(queryParam)) {
            // The cursor returned by sortByOffsets replaces the query cursor, and the notification
            // URI is then set on it.
            cursor = searchHelper.sortByOffsets(cursor);
        }

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the FROM clause for document listings. The files subquery keeps non-deleted PDF
     * files, joined with their read position, and groups them by document. In SQLite the bare
     * columns of a MAX aggregate come from the row holding the maximum, so a document with PDFs of
     * 100 and 300 bytes contributes the row of the 300-byte file. Every join except the search
     * join is a left outer join, so documents without folders, tags or files still appear.
     */
    @NonNull
    public final String buildDocumentSearchTables(String queryParam) {
        String tables = "documents_table "
                + "LEFT OUTER JOIN folder_to_document_table "
                + "ON documents_table._document_id = folder_to_document_table." + "fk_document_local_id" + " "
                + "LEFT OUTER JOIN " + "document_tags_table" + " "
                + "ON documents_table._document_id = " + "document_tags_table" + "." + "fk_document_local_id" + " "
                + "LEFT OUTER JOIN (   " +
                "SELECT *, MAX(file_size)    " +
                "FROM files_table   LEFT OUTER JOIN read_position_table   " +
                "ON files_table._file_id = read_position_table.fk_read_position_file_local_id   " +
                "WHERE mime_type = 'application/pdf'   " +
                "AND file_sync_state & " + FileSyncStateHelper.SYNC_STATE_MASK_DELETED + " = " + FileSyncStateHelper.SYNC_STATE_CLEAN +
                "   GROUP BY " + "fk_document_local_id" + ")files_subquery " +
                "ON documents_table._document_id = files_subquery." + "fk_document_local_id";

        // The search join is an inner join, so only documents with a full-text hit remain. The
        // search id is aliased fts__document_id so that it does not clash with
        // documents_table._document_id in the joined row.
        if (queryParam != null) {
            tables += " INNER JOIN (" + searchHelper.search(new String[]{"_document_id" + " AS fts__document_id"}, queryParam) + ")search_subquery " +
                    "ON documents_table._document_id = search_subquery.fts__document_id";
        }

        return tables;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        checkNotMainThread(uri);

        int uriType = uriMatcher.match(uri);

        long newId;

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriType) {
            case DOCUMENTS:
                newId = insertDocument(values, db);
                break;

            case FILES:
                newId = insertFile(values, db);
                break;

            case FOLDERS:
                newId = insertFolder(values, db);
                break;

            case ANNOTATION_BOXES:
                // CONFLICT_REPLACE removes any existing row that clashes on a unique key and then
                // inserts the new one, so sending a box again with the same key overwrites it. No
                // sync-state bit is written for boxes.
                newId = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertWithOnConflict(db,
                        "annotation_boxes_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        : db.insertWithOnConflict(
                                "annotation_boxes_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case ANNOTATIONS:
                newId = insertAnnotation(values, db);
                break;
            case FOLDER_TO_DOCUMENT:
                newId = insertFolderToDocument(values, db);
                break;
            case DOCUMENT_IDENTIFIERS:
                newId = insertDocumentIdentifier(db, values);
                break;
            case DOCUMENT_WEBSITES:
                newId = insertDocumentWebsite(db, values);
                break;
            case DOCUMENT_TAGS:
                newId = insertDocumentTag(db, values);
                break;
            case GROUP_TAGS:
                newId = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertWithOnConflict(db,
                        "group_tags_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        : db.insertWithOnConflict(
                                "group_tags_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case GROUP_DISCIPLINES:
                newId = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertWithOnConflict(db,
                        "group_disciplines_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        : db.insertWithOnConflict(
                                "group_disciplines_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case EDITORS:
                newId = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertWithOnConflict(db,
                        "editors_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        : db.insertWithOnConflict(
                                "editors_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case PROFILES:
            case PROFILE_ME:
            case PROFILE_ID:
                // For a profiles/7 URI the returned URI becomes profiles/7/<newId>, because the
                // new id is appended to the URI as given.
                newId = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.insertWithOnConflict(db,
                        "profiles_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                        : db.insertWithOnConflict(
                                "profiles_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case READ_POSITIONS:
                newId = insertReadPosition(values, db);
                break;

            case RECENT_SEARCHES:
                newId = insertRecentSearch(values, db);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // withAppendedId adds one path segment. For example, documents with id 12 gives
        // documents/12, which later matches DOCUMENT_ID.
        Uri documentUri = ContentUris.withAppendedId(uri, newId);

        getContext().getContentResolver().notifyChange(documentUri, null);

        return documentUri;
    }

    /**
     * Forces the created mask into doc_sync_state, overwriting any state the caller supplied, and
     * this changes the caller's ContentValues object. insertOrThrow throws on a constraint
     * failure; finally then ends the transaction without success, which rolls it back. The index
     * is refreshed for the new id before commit, so an exception there also undoes the insert.
     */
    public final long insertDocument(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("doc_sync_state", DocumentSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertOrThrow(db,
                    "documents_table", null, values)
                    : db.insertOrThrow(
                            "documents_table", null, values);

            ftsTableUpdater.updateDocuments(newId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Same pattern as insertDocument without the index step: the created mask goes into
     * file_sync_state, insertOrThrow runs, then the transaction commits.
     */
    public final long insertFile(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("file_sync_state", FileSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertOrThrow(db,
                    "files_table", null, values)
                    : db.insertOrThrow(
                            "files_table", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Writes the created mask into folder_sync_state. deleteFolder and updateFolder later read
     * this state back through FolderSyncStateHelper to choose between removing and marking.
     */
    public final long insertFolder(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("folder_sync_state", FolderSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertOrThrow(db,
                    "folders_table", null, values)
                    : db.insertOrThrow(
                            "folders_table", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * The link row gets the created mask, which deleteDocumentFromFolder later checks through
     * DocumentsInFolderSyncStateHelper.
     */
    public final long insertFolderToDocument(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("folder_to_document_sync_state", DocumentsInFolderSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertOrThrow(db,
                    "folder_to_document_table", null, values)
                    : db.insertOrThrow(
                            "folder_to_document_table", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Unlike the insertOrThrow helpers, insert returns -1 on failure instead of throwing, and the
     * document is flagged either way. fk_document_id must be present: getAsLong returns null for a
     * missing key, and unboxing that null into a long throws NullPointerException, so the insert
     * is rolled back.
     */
    public final long insertDocumentIdentifier(SQLiteDatabase db, ContentValues values) {
        long newId;
        try {
            db.beginTransaction();

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insert(db,
                    "document_identifiers_table", null, values)
                    : db.insert(
                            "document_identifiers_table", null, values);

            // Identifiers point to their document through fk_document_id, while websites and tags
            // use fk_document_local_id.
            long docId = values.getAsLong("fk_document_id");

            // Adds the identifiers-changed bit unless the document is not found or is still
            // created-dirty; see addDocumentSyncFlags.
            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_IDENTIFIERS, docId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Inserts the website and sets the websites-changed bit on its document in one transaction, so
     * both changes commit together or neither does.
     */
    public final long insertDocumentWebsite(SQLiteDatabase db, ContentValues values) {
        long newId;
        try {
            db.beginTransaction();

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insert(db,
                    "document_websites_table", null, values)
                    : db.insert(
                            "document_websites_table", null, values);

            // If fk_document_local_id is absent, getAsLong gives null and unboxing throws
            // NullPointerException before commit, so the insert is rolled back.
            long docId = values.getAsLong("fk_document_local_id");

            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_WEBSITES, docId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Besides the tags-changed bit, this also refreshes the document's full-text index entry, as
     * deleteDocumentTags does when tags are removed.
     */
    public final long insertDocumentTag(SQLiteDatabase db, ContentValues values) {
        long newId;
        try {
            db.beginTransaction();

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insert(db,
                    "document_tags_table", null, values)
                    : db.insert(
                            "document_tags_table", null, values);

            long docId = values.getAsLong("fk_document_local_id");

            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TAGS, docId);

            ftsTableUpdater.updateDocuments(docId);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * The created mask goes into doc_sync_state, the column annotations use for their state.
     * insert returns -1 on failure instead of throwing; the transaction still commits and that -1
     * is returned.
     */
    public final long insertAnnotation(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("doc_sync_state", AnnotationSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insert(db,
                    "annotations_table", null, values)
                    : db.insert(
                            "annotations_table", null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * With CONFLICT_REPLACE a row clashing on a unique key is replaced, and the replacement also
     * carries the created mask, so a read position saved again is flagged the same way as a new
     * one.
     */
    public final long insertReadPosition(ContentValues values, SQLiteDatabase db) {
        long newId;
        try {
            db.beginTransaction();

            values.put("read_position_sync_state", ReadPositionSyncStateHelper.SYNC_STATE_MASK_CREATED);

            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertWithOnConflict(db,
                    "read_position_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    : db.insertWithOnConflict(
                            "read_position_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return newId;
    }

    /**
     * Inserts or replaces the search, then counts rows in the same transaction so that the count
     * includes the new row.
     */
    public final long insertRecentSearch(final ContentValues values, final SQLiteDatabase db) {
        long newId;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            newId = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.insertWithOnConflict(db,
                    "recent_searches_table", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    : db.insertWithOnConflict(
                            "recent_searches_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // All columns of all rows are loaded only to count them. The cursor is closed in
            // finally, after the transaction has ended.
            cursor = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.query(db,
                    "recent_searches_table", null, null, null, null, null, null)
                    : db.query(
                            "recent_searches_table", null, null, null, null, null, null);

            // keep at most 50 searches by dropping the oldest one
            if (cursor.getCount() > 50) {
                // Removes every row that shares the earliest date in one pass. With 51 rows and a
                // unique oldest date the table drops back to 50; if several rows share that date,
                // all of them go. Only one pass runs per insert, so a table already above the
                // limit shrinks by one date's rows at a time.
                if (db instanceof SQLiteDatabase) {
                    SQLiteInstrumentation.delete(db,
                            "recent_searches_table", "date = (SELECT MIN(date) FROM recent_searches_table)", null);
                } else {
                    db.delete(
                            "recent_searches_table", "date = (SELECT MIN(date) FROM recent_searches_table)", null);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();

            if (cursor != null) {
                cursor.close();
            }
        }

        return newId;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        checkNotMainThread(uri);

        final int uriType = uriMatcher.match(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int insertedRows = 0;

        switch (uriType) {

            case EDITORS:
                try {
                    db.beginTransaction();
                    long rowId;

                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "editors_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "editors_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        // A positive id counts as inserted; -1 is what insertWithOnConflict
                        // returns for a failed row.
                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case DOCUMENT_IDENTIFIERS:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        // Unlike insertDocumentIdentifier, this sets no identifiers-changed bit on
                        // the documents.
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "document_identifiers_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "document_identifiers_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case DOCUMENT_WEBSITES:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "document_websites_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "document_websites_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case FOLDERS:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        // Each row keeps whatever folder_sync_state the caller supplied, because
                        // insertFolder's created mask is not applied here.
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "folders_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "folders_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case ANNOTATIONS:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        // Annotations likewise keep the caller's doc_sync_state;
                        // insertAnnotation's created mask is not applied.
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "annotations_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "annotations_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;

            case ANNOTATION_BOXES:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "annotation_boxes_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "annotation_boxes_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case GROUP_TAGS:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "group_tags_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "group_tags_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case GROUP_DISCIPLINES:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "group_disciplines_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "group_disciplines_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);

                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;

            case PROFILES:
                try {
                    db.beginTransaction();
                    long rowId;
                    for (ContentValues value : values) {
                        rowId = db instanceof SQLiteDatabase
                                ? SQLiteInstrumentation.insertWithOnConflict(db,
                                "profiles_table", null, value, SQLiteDatabase.CONFLICT_REPLACE)
                                : db.insertWithOnConflict(
                                        "profiles_table", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowId > 0) {
                            insertedRows++;
                        }
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // An empty values array, or a batch in which every row failed, sends no notification.
        if (insertedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertedRows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkNotMainThread(uri);

        String table;
        String idInSelection;
        int uriType = uriMatcher.match(uri);

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted;

        switch (uriType) {
            case FOLDER_ID:
                rowsDeleted = deleteFolder(db, uri);
                break;
            case FOLDER_TO_DOCUMENT:
                rowsDeleted = deleteDocumentFromFolder(selection, selectionArgs, db);
                break;
            case DOCUMENT_ID:
                rowsDeleted = deleteDocument(uri, db);
                break;
            case ANNOTATION_ID:
                rowsDeleted = deleteAnnotation(db, uri);
                break;
            case FILE_ID:
                rowsDeleted = deleteFile(db, uri);
                break;
            case DOCUMENTS:
                // The documents list URI removes rows outright with the caller's selection: no
                // sync-state marking and no index update. A null selection removes every document.
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "documents_table", selection, selectionArgs)
                        : db.delete(
                                "documents_table", selection, selectionArgs);
                break;
            case DOCUMENT_WEBSITES:
                rowsDeleted = deleteDocumentWebsites(db, selection, selectionArgs);
                break;
            case ANNOTATION_BOX_ID:
                // The id comes from a # segment, so it is digits only and goes straight into the
                // clause. The caller's selection is ignored for this URI.
                idInSelection = "_id=" + uri.getLastPathSegment();
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "annotation_boxes_table", idInSelection, null)
                        : db.delete(
                                "annotation_boxes_table", idInSelection, null);
                break;
            case RECENT_SEARCHES:
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "recent_searches_table", selection, selectionArgs)
                        : db.delete(
                                "recent_searches_table", selection, selectionArgs);
                break;
            case FOLDERS:
                // Deletes folders outright by selection, without deleteFolder's marking and
                // without its removal of child folders and document links.
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "folders_table", selection, selectionArgs)
                        : db.delete(
                                "folders_table", selection, selectionArgs);
                break;

            case GROUP_ID:
                table = "groups_table";
                String id = uri.getLastPathSegment();
                // With no selection, only the id decides. Otherwise the id test and the caller's
                // selection must both hold, and selectionArgs are bound only in that case.
                if (TextUtils.isEmpty(selection)) {
                    idInSelection = "_id" + "=" + id;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, null)
                            : db.delete(
                                    table, idInSelection, null);
                } else {
                    idInSelection = "_id" + "=" + id + " and " + selection;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, selectionArgs)
                            : db.delete(
                                    table, idInSelection, selectionArgs);
                }
                break;
            case GROUPS:
                table = "groups_table";
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        table, selection, selectionArgs)
                        : db.delete(
                                table, selection, selectionArgs);
                break;
            case GROUP_TAG_ID:
                table = "group_tags_table";
                String groupTagId = uri.getLastPathSegment();
                // Same id-plus-selection pattern as groups above.
                if (TextUtils.isEmpty(selection)) {
                    idInSelection = "_id" + "=" + groupTagId;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, null)
                            : db.delete(
                                    table, idInSelection, null);
                } else {
                    idInSelection = "_id" + "=" + groupTagId + " and " + selection;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, selectionArgs)
                            : db.delete(
                                    table, idInSelection, selectionArgs);
                }
                break;
            case GROUP_TAGS:
                table = "group_tags_table";
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        table, selection, selectionArgs)
                        : db.delete(
                                table, selection, selectionArgs);
                break;
            case GROUP_DISCIPLINE_ID:
                table = "group_disciplines_table";
                String groupDisciplineId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    idInSelection = "_id" + "=" + groupDisciplineId;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, null)
                            : db.delete(
                                    table, idInSelection, null);
                } else {
                    idInSelection = "_id" + "=" + groupDisciplineId + " and " + selection;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, selectionArgs)
                            : db.delete(
                                    table, idInSelection, selectionArgs);
                }
                break;
            case GROUP_DISCIPLINES:
                table = "group_disciplines_table";
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        table, selection, selectionArgs)
                        : db.delete(
                                table, selection, selectionArgs);
                break;
            case DOCUMENT_TAGS:
                // Document tags go through a helper that flags the affected documents, deletes the
                // tags and then refreshes their index entries.
                rowsDeleted = deleteDocumentTags(db, selection, selectionArgs);
                break;
            case DOCUMENT_TAG_ID:
                table = "document_tags_table";
                String documentTagId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    idInSelection = "_id" + "=" + documentTagId;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, null)
                            : db.delete(
                                    table, idInSelection, null);
                } else {
                    idInSelection = "_id" + "=" + documentTagId + " and " + selection;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, selectionArgs)
                            : db.delete(
                                    table, idInSelection, selectionArgs);
                }
                break;
            case EDITOR_ID:
                table = "editors_table";
                String editorId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    idInSelection = "_id" + "=" + editorId;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, null)
                            : db.delete(
                                    table, idInSelection, null);
                } else {
                    idInSelection = "_id" + "=" + editorId + " and " + selection;
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            table, idInSelection, selectionArgs)
                            : db.delete(
                                    table, idInSelection, selectionArgs);
                }
                break;
            case EDITORS:
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "editors_table", selection, selectionArgs)
                        : db.delete(
                                "editors_table", selection, selectionArgs);
                break;
            case DOCUMENT_IDENTIFIERS:
                // Identifiers go through a helper that sets the identifiers-changed bit on the
                // affected documents before deleting.
                rowsDeleted = deleteDocumentIdentifiers(db, selection, selectionArgs);
                break;
            case PROFILES:
                rowsDeleted = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.delete(db,
                        "profiles_table", selection, selectionArgs)
                        : db.delete(
                                "profiles_table", selection, selectionArgs);
                break;
            case ALL_DB:
                // The reset reports 0 rows so that delete() skips its own notify. resetDatabase
                // sends its own notifications.
                resetDatabase();
                rowsDeleted = 0;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Zero-row deletes, including clear_all, send no notification from here.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Deletes a folder by id. A folder whose state FolderSyncStateHelper reports as created-dirty
     * is deleted outright. Otherwise its state is replaced by the deleted mask, and its direct
     * child folders and its document links are deleted outright. If no state is found the result
     * is 0. An IllegalArgumentException, which includes a NumberFormatException from parseLong, is
     * logged and returns 0; because setTransactionSuccessful was not reached, any writes roll
     * back.
     */
    public final int deleteFolder(SQLiteDatabase db, Uri uri) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long id = Long.parseLong(uri.getLastPathSegment());
            Long syncState = FolderSyncStateHelper.getSyncState(db, uri);

            if (syncState != null) {
                if (FolderSyncStateHelper.isCreatedDirty(syncState)) {
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            "folders_table", "_folder_id" + "=?", new String[]{String.valueOf(id)})
                            : db.delete(
                                    "folders_table", "_folder_id" + "=?", new String[]{String.valueOf(id)});
                } else {
                    ContentValues values = new ContentValues();
                    // put replaces the whole state with the deleted mask, so any pending update
                    // bits on the folder are dropped.
                    values.put("folder_sync_state", FolderSyncStateHelper.SYNC_STATE_MASK_DELETED);

                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.update(db, "folders_table", values,
                            "_folder_id" + "=?", new String[]{String.valueOf(id)})
                            : db.update(
                                    "folders_table", values, "_folder_id" + "=?", new String[]{String.valueOf(id)});

                    // Only direct children, the rows whose parent_local_id equals this id, are
                    // removed; deeper levels are not walked.
                    if (db instanceof SQLiteDatabase) {
                        SQLiteInstrumentation.delete(db,
                                "folders_table", "parent_local_id" + "=?", new String[]{String.valueOf(id)});
                    } else {
                        db.delete(
                                "folders_table", "parent_local_id" + "=?", new String[]{String.valueOf(id)});
                    }

                    // Document links to this folder are deleted outright, not marked.
                    if (db instanceof SQLiteDatabase) {
                        SQLiteInstrumentation.delete(db,
                                "folder_to_document_table", "fk_folder_local_id" + "=?", new String[]{String.valueOf(id)});
                    } else {
                        db.delete(
                                "folder_to_document_table", "fk_folder_local_id" + "=?", new String[]{String.valueOf(id)});
                    }


                    // delete() notifies only the folder URI, so observers of folder links are told
                    // here; this notice goes out before endTransaction runs.
                    getContext().getContentResolver().notifyChange(FOLDER_TO_DOCUMENT_CONTENT_URI, null);
                }
            } else {
                rowsDeleted = 0;
            }

            db.setTransactionSuccessful();
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Could not delete: " + uri + " as does not exist in the db", e);
            rowsDeleted = 0;
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Same created-versus-marked choice as deleteFolder, with no removal of related rows.
     */
    public final int deleteFile(SQLiteDatabase db, Uri uri) {

        int rowsDeleted;
        try {
            db.beginTransaction();

            long id = Long.parseLong(uri.getLastPathSegment());
            Long syncState = FileSyncStateHelper.getSyncState(db, uri);

            if (syncState != null) {
                if (FileSyncStateHelper.isCreatedDirty(syncState)) {
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            "files_table", "_file_id" + "=?", new String[]{String.valueOf(id)})
                            : db.delete(
                                    "files_table", "_file_id" + "=?", new String[]{String.valueOf(id)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("file_sync_state", FileSyncStateHelper.SYNC_STATE_MASK_DELETED);

                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.update(db, "files_table", values,
                            "_file_id" + "=?", new String[]{String.valueOf(id)})
                            : db.update(
                                    "files_table", values, "_file_id" + "=?", new String[]{String.valueOf(id)});
                }
            } else {
                rowsDeleted = 0;
            }

            db.setTransactionSuccessful();
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Could not delete: " + uri + " as does not exist in the db", e);
            rowsDeleted = 0;
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Like deleteFile but keyed on _id: the annotation's doc_sync_state is replaced by the deleted
     * mask, and its annotation boxes are not touched.
     */
    public final int deleteAnnotation(SQLiteDatabase db, Uri uri) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long id = Long.parseLong(uri.getLastPathSegment());
            Long syncState = AnnotationSyncStateHelper.getSyncState(db, uri);

            if (syncState != null) {
                if (AnnotationSyncStateHelper.isCreatedDirty(syncState)) {
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            "annotations_table", "_id" + "=?", new String[]{String.valueOf(id)})
                            : db.delete(
                                    "annotations_table", "_id" + "=?", new String[]{String.valueOf(id)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("doc_sync_state", AnnotationSyncStateHelper.SYNC_STATE_MASK_DELETED);

                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.update(db, "annotations_table", values,
                            "_id" + "=?", new String[]{String.valueOf(id)})
                            : db.update(
                                    "annotations_table", values, "_id" + "=?", new String[]{String.valueOf(id)});
                }
            } else {
                rowsDeleted = 0;
            }

            db.setTransactionSuccessful();
        } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Could not delete: " + uri + " as does not exist in the db", e);
            rowsDeleted = 0;
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Unlike the other delete helpers, this ORs the deleted mask into the existing state, so
     * earlier update bits are kept; a state holding the title bit keeps it next to the deleted
     * bit. There is no catch clause, so an exception propagates after the transaction rolls back.
     * The full-text entry is removed even when no state was found.
     */
    public final int deleteDocument(Uri uri, SQLiteDatabase db) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long id = Long.parseLong(uri.getLastPathSegment());
            Long syncState = DocumentSyncStateHelper.getSyncState(db, uri);
            rowsDeleted = 0;

            if (syncState != null) {
                if (DocumentSyncStateHelper.isCreatedDirty(syncState)) {
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db,
                            "documents_table", "_document_id" + "=?", new String[]{String.valueOf(id)})
                            : db.delete(
                                    "documents_table", "_document_id" + "=?", new String[]{String.valueOf(id)});

                } else {
                    ContentValues values = new ContentValues();
                    syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_DELETED;
                    values.put("doc_sync_state", syncState);

                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.update(db, "documents_table", values,
                            "_document_id" + "=?", new String[]{String.valueOf(id)})
                            : db.update(
                                    "documents_table", values, "_document_id" + "=?", new String[]{String.valueOf(id)});
                }

            }

            // Runs for every id that reaches this point, including ids whose state lookup returned
            // null.
            ftsTableUpdater.deleteDocument(id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Finds the folder link from the caller's selection, not from a URI. One decision, based on
     * the single state the helper returns, is applied to every row the selection matches: all are
     * deleted outright or all are marked deleted.
     */
    public final int deleteDocumentFromFolder(String whereClause, String[] whereArgs, SQLiteDatabase db) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            Long syncState = DocumentsInFolderSyncStateHelper.getSyncState(db, whereClause, whereArgs);

            if (syncState != null) {
                if (DocumentsInFolderSyncStateHelper.isCreatedDirty(syncState)) {
                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.delete(db, "folder_to_document_table", whereClause, whereArgs)
                            : db.delete("folder_to_document_table", whereClause, whereArgs);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("folder_to_document_sync_state", DocumentsInFolderSyncStateHelper.SYNC_STATE_MASK_DELETED);

                    rowsDeleted = db instanceof SQLiteDatabase
                            ? SQLiteInstrumentation.update(db,
                            "folder_to_document_table", values, whereClause, whereArgs)
                            : db.update(
                                    "folder_to_document_table", values, whereClause, whereArgs);
                }
            } else {
                rowsDeleted = 0;
            }

            db.setTransactionSuccessful();
        } catch (IllegalArgumentException e) {
            // The message reads whereArgs[0] and whereArgs[1], so this path expects at least two
            // selection arguments.
            Log.w(LOG_TAG, "Could not delete document from folder with args: "
                    + whereArgs[0] + ", " + whereArgs[1] + " as does not exist in the db", e);
            rowsDeleted = 0;
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Document ids are gathered before the delete, because afterwards the join in
     * getDocumentIdsForWebsites would find no matching website rows; each of those documents then
     * gets the websites-changed bit.
     */
    public final int deleteDocumentWebsites(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long[] documentIds = getDocumentIdsForWebsites(db, whereClause, whereArgs);
            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_WEBSITES, documentIds);

            rowsDeleted = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.delete(db,
                    "document_websites_table", whereClause, whereArgs)
                    : db.delete(
                            "document_websites_table", whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Same order as for websites: collect the ids, flag them, delete the tags, then refresh the
     * index for the ids gathered before the delete.
     */
    public final int deleteDocumentTags(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long[] documentIds = getDocumentIdsForTags(db, whereClause, whereArgs);
            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TAGS, documentIds);

            rowsDeleted = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.delete(db,
                    "document_tags_table", whereClause, whereArgs)
                    : db.delete(
                            "document_tags_table", whereClause, whereArgs);
            ftsTableUpdater.updateDocuments(documentIds);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Ids are collected and flagged before the identifier rows are deleted, for the same reason as
     * with websites.
     */
    public final int deleteDocumentIdentifiers(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        int rowsDeleted;
        try {
            db.beginTransaction();

            long[] documentIds = getDocumentIdsForIdentifiers(db, whereClause, whereArgs);
            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_IDENTIFIERS, documentIds);

            rowsDeleted = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.delete(db,
                    "document_identifiers_table", whereClause, whereArgs)
                    : db.delete(
                            "document_identifiers_table", whereClause, whereArgs);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkNotMainThread(uri);

        int updatedRows;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case DOCUMENT_ID:
                updatedRows = updateDocument(uri, values, db);
                break;

            case FILES:
                updatedRows = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.update(db,
                        "files_table", values, selection, selectionArgs)
                        : db.update(
                                "files_table", values, selection, selectionArgs);
                break;
            case FILE_ID:
                updatedRows = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.update(db,
                        "files_table", values, "_file_id" + " =? ", new String[]{uri.getLastPathSegment()})
                        : db.update(
                                "files_table", values, "_file_id" + " =? ", new String[]{uri.getLastPathSegment()});
                break;
            case FOLDER_ID:
                updatedRows = updateFolder(uri, values, db);
                break;
            case ANNOTATION_ID:
                updatedRows = updateAnnotation(uri, values, db);
                break;

            case ANNOTATION_BOXES:
                updatedRows = updateAnnotationBoxes(selection, selectionArgs, values, db);
                break;
            case PROFILE_ME:
                // Only the user's own profile can be updated; PROFILES and PROFILE_ID are
                // rejected.
                updatedRows = updateProfile(values, db);
                break;
            case GROUP_ID:
                updatedRows = updateGroup(uri, values, db);
                break;
            case DOCUMENT_IDENTIFIERS:
                updatedRows = updateDocumentIdentifiers(selection, selectionArgs, values, db);
                break;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return updatedRows;
    }

    /**
     * Updates one document by id and records which fields changed in doc_sync_state. If no state
     * is found, updatedRows stays 0 but the transaction still commits. The index entry is
     * refreshed after the write, inside the same transaction.
     */
    public final int updateDocument(Uri uri, ContentValues values, SQLiteDatabase db) {
        int updatedRows = 0;
        try {
            db.beginTransaction();

            Long syncState = DocumentSyncStateHelper.getSyncState(db, uri);

            if (syncState != null) {
                // new documents are already marked as dirty
                if (!DocumentSyncStateHelper.isCreatedDirty(syncState)) {
                    // Only the columns listed below may be updated. Any other key, including
                    // doc_sync_state itself, throws IllegalArgumentException before anything is
                    // written, and the transaction rolls back. Text and state fields set their bit. The
                    // flag-like fields toggle theirs, so two changes of starred between syncs
                    // leave the starred bit clear.
                    for (String columnName : values.keySet()) {
                        if ("title".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TITLE;
                        } else if ("abstract".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_ABSTRACT;
                        } else if ("type".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TYPE;
                        } else if ("source".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_SOURCE;
                        } else if ("year".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_YEAR;
                        } else if ("volume".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_VOLUME;
                        } else if ("issue".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_ISSUE;
                        } else if ("pages".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_PAGES;
                        } else if ("authors".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_AUTHORS;
                        } else if ("starred".equals(columnName)) {
                            syncState = toggleSyncFlag(syncState, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_STARRED);
                        } else if ("trashed".equals(columnName)) {
                            syncState = toggleSyncFlag(syncState, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TRASHED);
                        } else if ("authored".equals(columnName)) {
                            syncState = toggleSyncFlag(syncState, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_AUTHORED);
                        } else if ("notes".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_NOTES;
                        } else if ("read".equals(columnName)) {
                            syncState = toggleSyncFlag(syncState, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_READ);
                        } else if ("metadata_state".equals(columnName)) {
                            syncState = syncState | DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_METADATA;
                        } else {
                            throw new IllegalArgumentException("Cannot mark as updated the column " + columnName);
                        }
                    }
                } else {
                    // A document that is still created-dirty keeps its other bits: only trashed
                    // toggles, and all other columns go through without the column check.
                    if (values.keySet().contains("trashed")) {
                        syncState = toggleSyncFlag(syncState, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TRASHED);
                    }
                }

                // The computed state is added after the loop, so doc_sync_state never reaches the
                // column check. The caller's values object gains this key.
                values.put("doc_sync_state", syncState);

                // The id is parsed once here and used both for the update and for the index
                // refresh.
                long docId = Long.parseLong(uri.getLastPathSegment());
                updatedRows = db instanceof SQLiteDatabase
                        ? SQLiteInstrumentation.update(db,
                        "documents_table", values, "_document_id"
                                + "=?", new String[]{String.valueOf(docId)})
                        : db.update(
                                "documents_table", values, "_document_id"
                                        + "=?", new String[]{String.valueOf(docId)});

                ftsTableUpdater.updateDocuments(docId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    // sets the flag if it is not yet dirty, otherwise clears it again
    public final long toggleSyncFlag(long state, long flag) {
        // With state 4 and flag 1, if isDirty reports the flag clear, the result is 4 | 1 = 5.
        // Applied again to 5 with the flag reported set, 5 & ~1 gives 4.
        return !DocumentSyncStateHelper.isDirty(state, flag) ?
                state | flag
                : state & ~flag;
    }

    /**
     * Builds change bits from the column names, where only text and color are allowed, and lets
     * AnnotationSyncStateHelper merge them with the stored state. Any other column throws before
     * anything is written. A null merge result returns 0 from inside the try; finally then ends
     * the transaction without success, so nothing is written.
     */
    public final int updateAnnotation(Uri uri, ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        try {
            db.beginTransaction();

            long syncState = 0;
            for (String columnName : values.keySet()) {
                if ("text".equals(columnName)) {
                    syncState = syncState | AnnotationSyncStateHelper.SYNC_STATE_MASK_UPDATED_TEXT;
                } else if ("color".equals(columnName)) {
                    syncState = syncState | AnnotationSyncStateHelper.SYNC_STATE_MASK_UPDATED_COLOR;
                } else {
                    throw new IllegalArgumentException("Cannot mark as updated the column " + columnName);
                }
            }

            Long updatedState = AnnotationSyncStateHelper.getUpdatedState(uri, db, syncState);

            if (updatedState == null) {
                return 0;
            }

            values.put("doc_sync_state", updatedState);

            long id = Long.parseLong(uri.getLastPathSegment());

            updatedRows = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.update(db,
                    "annotations_table", values,
                    "_id" + "=?", new String[]{String.valueOf(id)})
                    : db.update(
                            "annotations_table", values,
                            "_id" + "=?", new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    /**
     * Ids are looked up after the update, with the same selection, so they reflect the rows as
     * they are now; each matching document then gets the identifiers-changed bit.
     */
    public final int updateDocumentIdentifiers(String whereClause, String[] whereArgs, ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        try {
            db.beginTransaction();

            updatedRows = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.update(db,
                    "document_identifiers_table", values, whereClause, whereArgs)
                    : db.update(
                            "document_identifiers_table", values, whereClause, whereArgs);

            long docIds[] = getDocumentIdsForIdentifiers(db, whereClause, whereArgs);
            addDocumentSyncFlags(db, DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_IDENTIFIERS, docIds);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    /**
     * Boxes have no state column of their own. Instead, the annotations that own them get the
     * boxes-changed bit; they are found by running the selection again after the update.
     */
    public final int updateAnnotationBoxes(String selection, String[] selectionArgs, ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        try {
            db.beginTransaction();

            updatedRows = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.update(db,
                    "annotation_boxes_table", values, selection, selectionArgs)
                    : db.update(
                            "annotation_boxes_table", values, selection, selectionArgs);

            long annotationIds[] = queryAnnotationIdsForBoxes(db, selection, selectionArgs);
            addAnnotationSyncFlags(db, AnnotationSyncStateHelper.SYNC_STATE_MASK_UPDATED_BOXES, annotationIds);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    /**
     * Returns one id per matching box, so an annotation with three matching boxes appears three
     * times; addAnnotationSyncFlags ORs the same bit each time, which leaves the result unchanged.
     * An empty cursor gives an empty array, since moveToFirst fails and isAfterLast is then true.
     */
    public final long[] queryAnnotationIdsForBoxes(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        long[] annotationIds;
        try {
            String[] projection = new String[]{"fk_annotation_id"};
            cursor = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.query(db,
                    "annotation_boxes_table", projection, selection, selectionArgs, null, null, null)
                    : db.query(
                            "annotation_boxes_table", projection, selection, selectionArgs, null, null, null);

            annotationIds = new long[cursor.getCount()];

            int i = 0;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int annotationIdIndex = cursor.getColumnIndex("fk_annotation_id");
                annotationIds[i] = cursor.getLong(annotationIdIndex);
                i++;
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return annotationIds;
    }

    /**
     * Checks every key first, then adds derived keys: display_name when a name part changes, nulls
     * for photo_url and standard_photo_url when original_photo_url changes, and the merged
     * profile_sync_state. Adding them after the loop keeps them from failing the column check. A
     * null merged state returns 0, and finally rolls the transaction back.
     */
    public final int updateProfile(ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        try {
            db.beginTransaction();

            long syncState = 0;
            for (String columnName : values.keySet()) {
                if ("first_name".equals(columnName)) {
                    syncState = syncState | MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_FIRST_NAME;
                } else if ("last_name".equals(columnName)) {
                    syncState = syncState | MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_LAST_NAME;
                } else if ("title".equals(columnName)) {
                    syncState = syncState | MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_TITLE;
                } else if ("academic_status".equals(columnName)) {
                    syncState = syncState | MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_ACADEMIC_STATUS;
                } else if ("original_photo_url".equals(columnName)) {
                    syncState = syncState | MeProfileSyncStateHelper.SYNC_STATE_MASK_UPDATED_PHOTO;
                } else {
                    throw new IllegalArgumentException("Cannot mark as updated the column " + columnName);
                }
            }

            if (values.containsKey("first_name") || values.containsKey("last_name")) {
                //update display name
                String firstName = values.getAsString("first_name");
                String lastName = values.getAsString("last_name");
                // Only one name part needs to be given; getDisplayName takes the other from the
                // stored row.
                String displayName = getDisplayName(db, firstName, lastName);
                values.put("display_name", displayName);
            }

            if (values.containsKey("original_photo_url")) {
                values.put("photo_url", (String) null);
                values.put("standard_photo_url", (String) null);
            }

            Long updatedState = MeProfileSyncStateHelper.getUpdatedState(db, syncState);

            if (updatedState == null) {
                return 0;
            }

            values.put("profile_sync_state", updatedState);

            // The me = 1 row is the only target, whatever the URI carries.
            updatedRows = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.update(db,
                    "profiles_table", values,
                    "me" + "=?", new String[]{"1"})
                    : db.update(
                            "profiles_table", values,
                            "me" + "=?", new String[]{"1"});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    /**
     * A null or empty part is filled from the user's own row (me = 1), and the two parts are
     * joined with a space. For example, first name "Jane" passed, last name null and stored last
     * name "Doe" give "Jane Doe". With an empty table moveToFirst fails, and getString throws.
     */
    public final String getDisplayName(SQLiteDatabase db, String firstName, String lastName) {
        String displayName;
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"first_name", "last_name"};
            cursor = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.query(db,
                    "profiles_table", projection, "me" + "=?", new String[]{"1"}, null, null, null)
                    : db.query(
                            "profiles_table", projection, "me" + "=?", new String[]{"1"}, null, null, null);

            cursor.moveToFirst();

            String name = TextUtils.isEmpty(firstName) ?
                    cursor.getString(cursor.getColumnIndex("first_name"))
                    : firstName;

            String last = TextUtils.isEmpty(lastName) ?
                    cursor.getString(cursor.getColumnIndex("last_name"))
                    : lastName;

            // A null stored part is concatenated as the text "null"; for example, first name Jane
            // with no stored last name gives "Jane null".
            displayName = name + " " + last;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * A plain update by id, with no transaction and no sync-state bits, so groups are not tracked
     * for sync here.
     */
    public final int updateGroup(Uri uri, ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        String[] args = new String[]{String.valueOf(uri.getLastPathSegment())};
        updatedRows = db instanceof SQLiteDatabase
                ? SQLiteInstrumentation.update(db,
                "groups_table", values, "_id" + "=?", args)
                : db.update(
                        "groups_table", values, "_id" + "=?", args);
        return updatedRows;
    }

    /**
     * Only name may change. The merged state returned by FolderSyncStateHelper.getUpdatedState is
     * written next to it as returned, in the same update.
     */
    public final int updateFolder(Uri uri, ContentValues values, SQLiteDatabase db) {
        int updatedRows;
        try {
            db.beginTransaction();

            long syncState = 0;
            for (String columnName : values.keySet()) {
                if ("name".equals(columnName)) {
                    syncState = syncState | FolderSyncStateHelper.SYNC_STATE_MASK_UPDATED_NAME;
                } else {
                    throw new IllegalArgumentException("Cannot mark as updated the column " + columnName);
                }
            }

            values.put("folder_sync_state", FolderSyncStateHelper.getUpdatedState(uri, db, syncState));

            long id = Long.parseLong(uri.getLastPathSegment());
            updatedRows = db instanceof SQLiteDatabase
                    ? SQLiteInstrumentation.update(db, "folders_table", values, "_folder_id" + "=?", new String[]{String.valueOf(id)})
                    : db.update("folders_table", values, "_folder_id" + "=?", new String[]{String.valueOf(id)});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updatedRows;
    }

    /**
     * Runs a one-column query over the given join and copies the ids into an array sized from
     * getCount. Duplicates are kept, so a document with two matching tags appears twice. An empty
     * result leaves the loop unentered and returns an empty array.
     */
    public final long[] queryDocumentIds(SQLiteDatabase db, String tables, String whereClause, String[] whereArgs) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(tables);

        Cursor cursor = null;
        long[] documentIds;
        try {
            String[] projection = new String[]{"documents_table" + "." + "_document_id"};
            cursor = qb.query(db, projection, whereClause, whereArgs, null, null, null);

            documentIds = new long[cursor.getCount()];

            int i = 0;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int documentIdIndex = cursor.getColumnIndex("_document_id");
                documentIds[i] = cursor.getLong(documentIdIndex);
                i++;
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return documentIds;
    }

    /**
     * Find the ids of the documents whose tags match the given selection
     */
    public final long[] getDocumentIdsForTags(SQLiteDatabase db, String groupWhereClause, String[] groupWhereArgs) {
        // Both tables are in the join, so the caller's where clause may name columns of either
        // one.
        return queryDocumentIds(db,
                "document_tags_table LEFT JOIN documents_table"
                        + " ON document_tags_table.fk_document_local_id"
                        + " = documents_table._document_id",
                groupWhereClause,
                groupWhereArgs);
    }

    /**
     * Find the ids of the documents whose identifiers match the given selection
     */
    public final long[] getDocumentIdsForIdentifiers(SQLiteDatabase db, String groupWhereClause, String[] groupWhereArgs) {
        return queryDocumentIds(db,
                "document_identifiers_table"
                        + " LEFT JOIN documents_table"
                        + " ON document_identifiers_table.fk_document_id"
                        + " = documents_table._document_id",
                groupWhereClause,
                groupWhereArgs);
    }

    /**
     * Find the ids of the documents whose websites match the given selection
     */
    public final long[] getDocumentIdsForWebsites(SQLiteDatabase db, String groupWhereClause, String[] groupWhereArgs) {
        return queryDocumentIds(db,
                "document_websites_table LEFT JOIN documents_table"
                        + " ON document_websites_table.fk_document_local_id"
                        + " = documents_table._document_id",
                groupWhereClause,
                groupWhereArgs);
    }

    /**
     * ORs syncFlag into each listed document's doc_sync_state, with one lookup and one update per
     * id. Documents that are not found or are created-dirty are skipped. Because OR is idempotent,
     * repeated ids do no harm: flag 2 on state 8 gives 10, and a second pass still gives 10. The
     * varargs form accepts a single id or the array from queryDocumentIds; an empty array does
     * nothing.
     */
    public final void addDocumentSyncFlags(SQLiteDatabase db, long syncFlag, long... documentIds) {
        for (long documentId : documentIds) {
            Uri documentUri = ContentUris.withAppendedId(DOCUMENTS_CONTENT_URI, documentId);
            Long syncState = DocumentSyncStateHelper.getSyncState(db, documentUri);
            if (syncState == null || DocumentSyncStateHelper.isCreatedDirty(syncState)) {
                continue;
            }
            syncState = syncState | syncFlag;

            ContentValues cv = new ContentValues(1);
            cv.put("doc_sync_state", syncState);

            String[] args = new String[]{String.valueOf(documentId)};

            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.update(db,
                        "documents_table", cv, "_document_id" + "=?", args);
            } else {
                db.update(
                        "documents_table", cv, "_document_id" + "=?", args);
            }
        }
    }

    /**
     * Same as addDocumentSyncFlags, but for annotations, whose state column is also named
     * doc_sync_state.
     */
    public final void addAnnotationSyncFlags(SQLiteDatabase db, long syncFlag, long... annotationIds) {
        for (long annotationId : annotationIds) {
            Uri annotationUri = ContentUris.withAppendedId(ANNOTATIONS_CONTENT_URI, annotationId);
            Long syncState = AnnotationSyncStateHelper.getSyncState(db, annotationUri);
            if (syncState == null || AnnotationSyncStateHelper.isCreatedDirty(syncState)) {
                continue;
            }
            syncState = syncState | syncFlag;

            ContentValues cv = new ContentValues(1);
            cv.put("doc_sync_state", syncState);

            String[] args = new String[]{String.valueOf(annotationId)};

            if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.update(db,
                        "annotations_table", cv, "_id" + "=?", args);
            } else {
                db.update(
                        "annotations_table", cv, "_id" + "=?", args);
            }
        }
    }

    /**
     * Only warns; the call goes on to run on whatever thread made it. Calls from another process
     * arrive on a binder thread, so they never trigger the warning.
     */
    public final void checkNotMainThread(Uri uri) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Log.w(LOG_TAG, "Accessing db in UI thread!: " + uri);
        }
    }

    /**
     * Resets the database through EvmetorSQLOpenHelper.getInstance, then notifies the documents,
     * files, groups, folders and folder link URIs. Cursors on other URIs, such as annotations or
     * profiles, get no change notice from here.
     */
    public final void resetDatabase(){
        EvmetorSQLOpenHelper.getInstance(getContext()).resetDatabase();
        getContext().getContentResolver().notifyChange(DOCUMENTS_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(FILES_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(GROUPS_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(FOLDERS_CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(FOLDER_TO_DOCUMENT_CONTENT_URI, null);
    }

}
