/*
 * Defines the main documents table: its column names, CREATE statement, two indexes and the steps
 * that bring an older schema up to date. onCreate runs the prebuilt statement and then
 * createIndexes, and clear drops the table and calls onCreate. onUpgrade rebuilds below version
 * 71; otherwise it adds indexes, the metadata-state column and the notes column as needed, then
 * copies notes in from the annotations table. The sync-state column defaults to
 * DocumentSyncStateHelper.SYNC_STATE_CLEAN, and the type column defaults to the type seeded by
 * DocumentTypesTable.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.evmetor.model.DocumentX;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentsTable {

    /**
     * Used both in the CREATE statement and in the version 81 ALTER TABLE. NOT NULL comes with a
     * default, which SQLite needs in order to add such a column to a table that already has rows;
     * those rows take the confirmation-pending value, and the CHECK limits the column to the five
     * listed states.
     */
    public static String metadataStateColumn = DocumentsTable.COLUMN_METADATA_STATE + " TEXT NOT NULL DEFAULT '"
            + DocumentX.MetadataState.CONFIRMATION_PENDING.toValue()
            + "' CHECK ("+ DocumentsTable.COLUMN_METADATA_STATE + " IN ('"
            + DocumentX.MetadataState.METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING.toValue() + "', '"
            + DocumentX.MetadataState.CONFIRMATION_PENDING.toValue() + "' ,'"
            + DocumentX.MetadataState.CONFIRMED.toValue() + "', '"
            + DocumentX.MetadataState.EXTRACTION_FAILED.toValue() + "', '"
            + DocumentX.MetadataState.PDF_DOWNLOAD_FAILED.toValue() + "'" + "))";

    /**
     * Nullable with no default, so ALTER TABLE can add it and existing rows start as NULL until
     * migrateNotesFromAnnotations fills them.
     */
    public static String notesColumn = DocumentsTable.COLUMN_NOTES + " TEXT NULL";

    public static final String TABLE_NAME = "documents_table";
    public static final String COLUMN_ABSTRACT = "abstract";
    public static final String COLUMN_AUTHORED = "authored";
    public static final String COLUMN_AUTHORS = "authors";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_DAY = "day";
    public static final String COLUMN_EDITION = "edition";
    public static final String COLUMN_FILE_ATTACHED = "file_attached";
    public static final String COLUMN_GROUP_LOCAL_ID = "fk_group_id";
    public static final String COLUMN_HIDDEN = "hidden";
    public static final String COLUMN_INSTITUTION = "institution";
    public static final String COLUMN_ISSUE = "issue";
    public static final String COLUMN_LAST_MODIFIED = "last_modified";
    /**
     * Primary key, which the tag and website tables reference as their foreign key and
     * DocumentSyncStateHelper.getSyncState selects on.
     */
    public static final String COLUMN_LOCAL_ID = "_document_id";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_PAGES = "pages";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_PUBLISHER = "publisher";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_REMOTE_ID = "document_remote_id";
    public static final String COLUMN_REVISION = "revision";
    public static final String COLUMN_SERIES = "series";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_STARRED = "starred";
    public static final String COLUMN_SYNC_STATE = "doc_sync_state";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TRASHED = "trashed";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VOLUME = "volume";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_METADATA_STATE = "metadata_state";

    /**
     * Built once when the class loads. It must stay declared after metadataStateColumn and
     * notesColumn, because static fields initialize in textual order and an earlier position would
     * splice in null for both.
     */
    public static final String createTableStatement = createDocumentsTableStatement();

    // Migration to move notes from annotation table to documents.
    public static void migrateNotesFromAnnotations(SQLiteDatabase database) {
        String annotationTable = "annotations_table";
        String annotationColumTable = "text";
        String parentColumnTable = "fk_document_local_id";
        String annotationColumnType = "type";

        // The UPDATE has no WHERE, so every document row gets the subquery's result: the text of
        // an annotation whose fk_document_local_id equals the document's _document_id and whose
        // type is note, or NULL when there is none. Inside the subquery, type is looked up in
        // annotations_table before the outer documents_table. Any notes already stored are
        // overwritten; onUpgrade calls this only in the step that adds the column.
        String migrateDocumentNoteIdColumn = "UPDATE " + TABLE_NAME +
                                    " SET "+ COLUMN_NOTES +
                                    " = (" +
                                        " SELECT " + annotationColumTable +
                                        " FROM " + annotationTable +
                                        " WHERE " + COLUMN_LOCAL_ID + " = " + parentColumnTable +
                                        " AND " + annotationColumnType + " = 'note'" +
                                    ")";

        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL(migrateDocumentNoteIdColumn);
        } else {
            SQLiteInstrumentation.execSQL(database, migrateDocumentNoteIdColumn);
        }
    }

    public static void clear(SQLiteDatabase database) {
        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(database);
    }

    /**
     * Example: from version 78 the index step is skipped, then metadata_state and notes are added
     * and notes are migrated; from 72 the indexes come first and the same later steps follow.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 71) {
            clear(database);
            // The rebuilt table already has the metadata-state and notes columns, so returning
            // here keeps the ALTER TABLE steps below from adding them a second time.
            return;
        } else if (oldVersion < 75) {
            createIndexes(database);
        }

        // The checks from here on are separate ifs, not else-ifs, so an old database passes
        // through every later step in order.
        if(oldVersion < 81){
            String addMetadataStateColumn = " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + metadataStateColumn + ";";
            if ( !( database instanceof SQLiteDatabase ) ) {
                database.execSQL(addMetadataStateColumn);
            } else {
                SQLiteInstrumentation.execSQL(database, addMetadataStateColumn);
            }
        }

        if(oldVersion < 83) {
            String addNotesColoumn = " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + notesColumn + ";";
            if ( !( database instanceof SQLiteDatabase ) ) {
                database.execSQL(addNotesColoumn);
            } else {
                SQLiteInstrumentation.execSQL(database, addNotesColoumn);
            }

            // Must come after the ALTER above, since the UPDATE writes the new notes column.
            migrateNotesFromAnnotations(database);
        }
    }

    public static void onCreate(SQLiteDatabase database) {
        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL(createTableStatement);
        } else {
            SQLiteInstrumentation.execSQL(database, createTableStatement);
        }
        createIndexes(database);
    }

    /**
     * Group id is a required foreign key to groups_table with ON DELETE CASCADE. Remote id is
     * UNIQUE but nullable, which in SQLite lets any number of local-only documents hold NULL
     * there.
     */
    private static String createDocumentsTableStatement() {
        return "create table " + TABLE_NAME + "(" +

                COLUMN_LOCAL_ID + " integer primary key autoincrement, " +

                COLUMN_REMOTE_ID + " text null, " +

                COLUMN_LAST_MODIFIED + " text null, " +

                COLUMN_GROUP_LOCAL_ID + " integer not null, " +

                COLUMN_PROFILE_ID + " text null," +

                COLUMN_READ + " integer null , " +

                COLUMN_STARRED + " integer null , " +

                COLUMN_AUTHORED + " integer null , " +

                COLUMN_HIDDEN + " integer null , " +

                COLUMN_TYPE + " text default '" + DocumentTypesTable.DOC_TYPE_DEFAULT_NAME + "'," +

                COLUMN_MONTH + " integer null," +

                COLUMN_YEAR + " integer null," +

                COLUMN_DAY + " integer null," +

                COLUMN_SOURCE + " text null," +

                COLUMN_TITLE + " text null," +

                COLUMN_REVISION + " text null," +

                COLUMN_CREATED + " INTEGER," +

                COLUMN_ABSTRACT + " text null," +

                COLUMN_PAGES + " text null," +

                COLUMN_VOLUME + " text null," +

                COLUMN_ISSUE + " text null," +

                COLUMN_PUBLISHER + " text null," +

                COLUMN_CITY + " text null," +

                COLUMN_EDITION + " text null," +

                COLUMN_INSTITUTION + " text null," +

                COLUMN_SERIES + " text null," +

                COLUMN_CHAPTER + " text null," +

                COLUMN_FILE_ATTACHED + " integer null, " +

                COLUMN_TRASHED + " integer default 0, " +

                COLUMN_AUTHORS + " text, " +

                COLUMN_SYNC_STATE + " integer default " + DocumentSyncStateHelper.SYNC_STATE_CLEAN + ", " +

                metadataStateColumn + ", " +

                notesColumn + ", " +

                "FOREIGN KEY (" + COLUMN_GROUP_LOCAL_ID + ") REFERENCES "
                + "groups_table" + " (" + "_id" + ") ON DELETE CASCADE, " +

                "UNIQUE (" + COLUMN_REMOTE_ID + ")" +

                ");";
    }

    /**
     * Adds lookup indexes on the group id and the remote id; onCreate calls it, and onUpgrade
     * calls it for old versions 71 to 74.
     */
    private static void createIndexes(SQLiteDatabase database) {
        String createGroupIndex = " CREATE INDEX documents_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");";

        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL(createGroupIndex);
        } else {
            SQLiteInstrumentation.execSQL(database, createGroupIndex);
        }

        String createRemoteIdIndex = " CREATE INDEX documents_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");";
        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL(createRemoteIdIndex);
        } else {
            SQLiteInstrumentation.execSQL(database, createRemoteIdIndex);
        }
    }
}
