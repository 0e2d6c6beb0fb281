/*
 * Defines and maintains the schema of the app's single SQLite file by delegating each table's DDL
 * to static per-table classes. The framework calls onCreate for a fresh file and onUpgrade when
 * the stored version is below 85. Each runs every table hook inside one transaction. onOpen turns
 * foreign keys on for each writable connection. resetDatabase and resetWidgetTables wipe data in
 * the same way: foreign keys off, each table dropped and recreated through its class's clear, then
 * foreign keys back on. SQL goes through SQLiteInstrumentation so the monitoring agent records
 * each call.
 */
package com.evmetor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class EvmetorSQLOpenHelper extends SQLiteOpenHelper {

    public static final String TAG_DB_PREFIX = "db";
    /**
     * Evaluates to "db.EvmetorSQLOpenHelper", so log output can be filtered by the shared "db"
     * prefix.
     */
    public static final String TAG = TAG_DB_PREFIX + "." + EvmetorSQLOpenHelper.class.getSimpleName();

    /**
     * Set only by getInstance; once set, later calls reuse it and ignore the context they pass.
     */
    public static EvmetorSQLOpenHelper instance;

    /**
     * Lazily creates one shared helper, so every caller opens the same "evmetor.db" file (the
     * application and a loader thread ask for it at the same time).
     */
    public static synchronized EvmetorSQLOpenHelper getInstance(Context context) {
        // The check runs under the class lock, so two threads racing here still end up with one
        // helper and one connection pool.
        if (instance == null) {
            instance = new EvmetorSQLOpenHelper(context);
        }
        return instance;
    }

    public EvmetorSQLOpenHelper(Context context) {
        // 85 is the version compared with the one stored in the file. Raising it makes the
        // framework call onUpgrade with the old number, so each table's onUpgrade must then handle
        // the new threshold.
        super(context, "evmetor.db", null, 85);
    }

    public void resetDatabase() {
        // getWritableDatabase may run onCreate or onUpgrade before returning, so the first call
        // can take noticeably longer.
        resetDatabase(getWritableDatabase());
    }

    public void resetWidgetDatabase() {
        resetWidgetTables(getWritableDatabase());
    }

    /**
     * Clears only the feed and suggestion tables and leaves library data in place; each clear
     * drops and recreates its table empty.
     */
    public final void resetWidgetTables(SQLiteDatabase db) {
        Log.i(TAG, "Resetting database " + db.toString());
        // Turn off foreign keys while we reset
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("PRAGMA foreign_keys=OFF;");
        } else {
            SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys=OFF;");
        }
        //Reset the widget database tables
        FeedItemsTable.clear(db);
        SuggestItemsTable.clear(db);
        // Turn foreign keys back on
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys=ON;");
        }
        Log.i(TAG, "Widget successfully reset");
    }


    /**
     * Full wipe: after it, every table rebuilt by a clear call below exists again, empty, with the
     * current schema.
     */
    public void resetDatabase(SQLiteDatabase db) {
        Log.i(TAG, "Resetting database " + db.toString());

        // Turn off foreign keys as we drop tables
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("PRAGMA foreign_keys=OFF;");
        } else {
            SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys=OFF;");
        }

        // Reset the autoincrement counters of all tables
        if (!(db instanceof SQLiteDatabase)) {
            // Deleting all rows of sqlite_sequence resets every AUTOINCREMENT counter, so rows
            // inserted after the reset get ids starting from 1 instead of continuing from the old
            // values.
            db.delete("sqlite_sequence", null, null);
        } else {
            SQLiteInstrumentation.delete(db, "sqlite_sequence", null, null);
        }

        // Drop these tables if present
        String[] syncTables = new String[]{"identifiers_table", "websites_table",
                "discplines_table",
                "authors_table"};
        for (String tableName : syncTables) {
            // IF EXISTS keeps the drop from failing on files where the table is absent.
            String dropTablesSql = "DROP TABLE IF EXISTS " + tableName;
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(dropTablesSql);
            } else {
                SQLiteInstrumentation.execSQL(db, dropTablesSql);
            }
        }

        //Reset the database tables
        LibraryFtsTable.clear(db);
        DocumentsTable.clear(db);
        FilesTable.clear(db);
        ReadPositionTable.clear(db);
        EditorsTable.clear(db);
        IdentifiersToDocumentTable.clear(db);
        DocumentTypesTable.clear(db);
        IdentifierTypesTable.clear(db);
        FoldersTable.clear(db);
        FolderToDocumentTable.clear(db);
        GroupsTable.clear(db);
        GroupTagsTable.clear(db);
        GroupDisciplinesTable.clear(db);
        DocumentWebsitesTable.clear(db);
        DocumentTagsTable.clear(db);
        ProfilesTable.clear(db);
        AnnotationsTable.clear(db);
        AnnotationPositionTable.clear(db);
        LastSyncTimestampsTable.clear(db);
        ApplicationFeaturesTable.clear(db);
        RecentSearchesTable.clear(db);
        FeedItemsTable.clear(db);
        SuggestItemsTable.clear(db);

        // Turn foreign keys back on
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        } else {
            SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys=ON;");
        }

        Log.i(TAG, "Database successfully reset");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "Creating database...");

        // Create each table
        db.beginTransaction();

        DocumentsTable.onCreate(db);
        FilesTable.onCreate(db);
        ReadPositionTable.onCreate(db);
        EditorsTable.onCreate(db);
        IdentifiersToDocumentTable.onCreate(db);
        DocumentTypesTable.onCreate(db);
        IdentifierTypesTable.onCreate(db);
        FoldersTable.onCreate(db);
        FolderToDocumentTable.onCreate(db);
        GroupsTable.onCreate(db);
        GroupTagsTable.onCreate(db);
        GroupDisciplinesTable.onCreate(db);
        DocumentWebsitesTable.onCreate(db);
        DocumentTagsTable.onCreate(db);
        LibraryFtsTable.onCreate(db);
        ProfilesTable.onCreate(db);
        AnnotationsTable.onCreate(db);
        AnnotationPositionTable.onCreate(db);
        LastSyncTimestampsTable.onCreate(db);
        ApplicationFeaturesTable.onCreate(db);
        RecentSearchesTable.onCreate(db);

        // Marks the nested block as successful; without this, endTransaction would roll the whole
        // creation back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite starts each connection with foreign keys off. Without this, the ON DELETE CASCADE
        // in read_position_table would not fire. Read-only connections are left as they are.
        super.onOpen(db);

        // Turn on foreign keys
        if (!db.isReadOnly()) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("PRAGMA foreign_keys=ON;");
            } else {
                SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys=ON;");
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion);

        // Upgrade each table
        db.beginTransaction();

        DocumentsTable.onUpgrade(db, oldVersion, newVersion);
        FilesTable.onUpgrade(db, oldVersion, newVersion);
        ReadPositionTable.onUpgrade(db, oldVersion, newVersion);
        EditorsTable.onUpgrade(db, oldVersion, newVersion);
        IdentifiersToDocumentTable.onUpgrade(db, oldVersion, newVersion);
        DocumentTypesTable.onUpgrade(db, oldVersion, newVersion);
        IdentifierTypesTable.onUpgrade(db, oldVersion, newVersion);
        FoldersTable.onUpgrade(db, oldVersion, newVersion);
        FolderToDocumentTable.onUpgrade(db, oldVersion, newVersion);
        GroupsTable.onUpgrade(db, oldVersion, newVersion);
        GroupTagsTable.onUpgrade(db, oldVersion, newVersion);
        GroupDisciplinesTable.onUpgrade(db, oldVersion, newVersion);
        DocumentWebsitesTable.onUpgrade(db, oldVersion, newVersion);
        DocumentTagsTable.onUpgrade(db, oldVersion, newVersion);
        LibraryFtsTable.onUpgrade(db, oldVersion, newVersion);
        ProfilesTable.onUpgrade(db, oldVersion, newVersion);
        AnnotationsTable.onUpgrade(db, oldVersion, newVersion);
        AnnotationPositionTable.onUpgrade(db, oldVersion, newVersion);
        LastSyncTimestampsTable.onUpgrade(db, oldVersion, newVersion);
        ApplicationFeaturesTable.onUpgrade(db, oldVersion, newVersion);
        RecentSearchesTable.onUpgrade(db, oldVersion, newVersion);
        FeedItemsTable.onUpgrade(db, oldVersion, newVersion);
        SuggestItemsTable.onUpgrade(db, oldVersion, newVersion);

        db.setTransactionSuccessful();
        db.endTransaction();

        Log.i(TAG, "Database successfully upgraded");
    }
}
