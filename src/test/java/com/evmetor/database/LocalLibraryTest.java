package com.evmetor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evmetor.content.cursorProvider.documents.DocumentsCursorProvider;
import com.evmetor.model.DocumentX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local library as the app's interactors and list screens use it, through the registered provider. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {

    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();

    @After
    public void closeDatabase() {
        // the helper is a process-wide singleton holding the first context
        EvmetorSQLOpenHelper.instance.close();
        EvmetorSQLOpenHelper.instance = null;
    }

    /** as DocumentInsertInteractor.insertDocument */
    Uri insertDocument(String title) {
        ContentValues values = new ContentValues();
        values.put("fk_group_id", 0L);
        values.put("title", title);
        values.put("created", System.currentTimeMillis());
        values.put("metadata_state", DocumentX.MetadataState.CONFIRMED.toValue());
        return resolver.insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, values);
    }

    /** a document as the sync stores it: no local change pending */
    Uri insertSyncedDocument(String title) {
        Uri uri = insertDocument(title);
        db().execSQL("UPDATE documents_table SET doc_sync_state = 0 WHERE _document_id = ?",
                new Object[]{ContentUris.parseId(uri)});
        return uri;
    }

    SQLiteDatabase db() {
        return EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase();
    }

    long syncState(Uri documentUri) {
        try (Cursor c = resolver.query(documentUri, new String[]{"doc_sync_state"}, null, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** ids of the library list, as the list screens query it */
    List<Long> libraryList(DocumentsCursorProvider provider) {
        provider.setProjection(new String[]{"_document_id", "title"});
        List<Long> ids = new ArrayList<>();
        try (Cursor c = provider.get(context)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, args, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void databaseIsCreatedAtVersion85WithItsTables() {
        assertEquals(0, column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", null).size());
        SQLiteDatabase db = db();
        assertEquals(85, db.getVersion());
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"documents_table", "files_table", "read_position_table", "editors_table",
                "document_identifiers_table", "document_types_table", "identifier_types_table", "folders_table",
                "folder_to_document_table", "groups_table", "group_tags_table", "group_disciplines_table",
                "document_websites_table", "document_tags_table", "documents_fts_table", "profiles_table",
                "annotations_table", "annotation_boxes_table", "last_sync_timestamps_table",
                "application_features_table", "recent_searches_table"}) {
            assertTrue(table, tables.contains(table));
        }
        assertEquals("Library docs", column(EvmetorContentProvider.GROUPS_CONTENT_URI, "name", "_id = 0").get(0));
    }
}
