/*
 * Exercises the local database through the content resolver and the app's registered provider,
 * with some direct SQL on the helper's writable database. Tests insert rows shaped like the
 * interactors' ContentValues and read them back by column, or through DocumentsCursorProvider as
 * the list screens do. EvmetorSQLOpenHelper.instance is a static singleton, so closeDatabase
 * closes and clears it after each test; the next test then gets a new helper on its own
 * application context. Documents and folders hold sync-state bit flags, which the tests check with
 * the masks from DocumentSyncStateHelper and FolderSyncStateHelper.
 */
package com.evmetor.database;

import static org.junit.Assert.assertEquals;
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

    /**
     * The Robolectric application of the current test; the field is set again for each test
     * instance.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = context.getContentResolver();

    @After
    public void closeDatabase() {
        // the helper is a process-wide singleton holding the first context
        EvmetorSQLOpenHelper.instance.close();
        // Clearing the field makes getInstance build a new helper, instead of reusing one that is
        // closed and tied to an earlier context.
        EvmetorSQLOpenHelper.instance = null;
    }

    /** as DocumentInsertInteractor.insertDocument */
    Uri insertDocument(String title) {
        // fk_group_id 0 puts the document in the personal library, the group row with _id 0. The
        // returned URI ends in the new local id, which ContentUris.parseId reads.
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
        // Writes 0 straight into the table to clear every pending-change flag the insert set, so
        // any flags seen later come only from the edits a test makes.
        db().execSQL("UPDATE documents_table SET doc_sync_state = 0 WHERE _document_id = ?",
                new Object[]{ContentUris.parseId(uri)});
        return uri;
    }

    SQLiteDatabase db() {
        // After closeDatabase, the first call here creates the helper and the database again.
        return EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase();
    }

    long syncState(Uri documentUri) {
        try (Cursor c = resolver.query(documentUri, new String[]{"doc_sync_state"}, null, null, null)) {
            // The result of moveToFirst is not checked, so a missing row makes getLong throw.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** ids of the library list, as the list screens query it */
    List<Long> libraryList(DocumentsCursorProvider provider) {
        // The projection has to be set before get(); column 0 is then _document_id, which becomes
        // the returned list.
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
        // Sorting by the queried column gives a stable order for list comparisons.
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, args, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void databaseIsCreatedAtVersion85WithItsTables() {
        // This first query through the provider creates the database; the documents table starts
        // empty.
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
        // The group row with _id 0, named "Library docs", is the personal library that fk_group_id
        // = 0 refers to.
        assertEquals("Library docs", column(EvmetorContentProvider.GROUPS_CONTENT_URI, "name", "_id = 0").get(0));
    }

    @Test
    public void documentIsInsertedEditedTrashedRestoredAndDeleted() {
        Uri doc = insertDocument("Draft");
        long id = ContentUris.parseId(doc);
        ContentValues edit = new ContentValues();
        edit.put("title", "Final");
        edit.put("notes", "read again");
        edit.put("starred", 1);
        resolver.update(doc, edit, null, null);
        ContentValues identifier = new ContentValues();
        identifier.put("fk_document_id", id);
        identifier.put("identifier_key", "doi");
        identifier.put("identifier_value", "10.1/x");
        // The identifier and tag rows point at the document through its local id, in columns named
        // differently for each table.
        resolver.insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, identifier);
        ContentValues tag = new ContentValues();
        tag.put("fk_document_local_id", id);
        tag.put("tag", "algae");
        resolver.insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, tag);

        assertEquals("Final", column(doc, "title", null).get(0));
        assertEquals("read again", column(doc, "notes", null).get(0));
        assertEquals("1", column(doc, "starred", null).get(0));
        assertEquals("10.1/x", column(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, "identifier_value",
                "fk_document_id=?", String.valueOf(id)).get(0));
        assertEquals("algae", column(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, "tag",
                "fk_document_local_id=?", String.valueOf(id)).get(0));

        DocumentsCursorProvider library = new DocumentsCursorProvider(null, null, null, false, null, false, null, null, null, null, null);
        // The two providers differ only in their sixth argument; true gives the trash list.
        DocumentsCursorProvider trash = new DocumentsCursorProvider(null, null, null, false, null, true, null, null, null, null, null);
        ContentValues trashed = new ContentValues();
        trashed.put("trashed", 1);
        resolver.update(doc, trashed, null, null);
        // Trashing hides the document from the library list and shows it in the trash. Setting
        // trashed back to 0 reverses this.
        assertEquals(List.of(), libraryList(library));
        assertEquals(List.of(id), libraryList(trash));
        trashed.put("trashed", 0);
        resolver.update(doc, trashed, null, null);
        assertEquals(List.of(id), libraryList(library));

        // Deleting by the document URI removes the row altogether, so no title is left.
        resolver.delete(doc, null, null);
        assertEquals(List.of(), column(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "title", null));
    }

    @Test
    public void foldersAreCreatedRenamedNestedAndDeletedWithTheirDocuments() {
        // A null parent makes Papers a top-level folder; Algae is then nested inside it.
        Uri parent = insertFolder("Papers", null);
        Uri child = insertFolder("Algae", ContentUris.parseId(parent));
        long doc = ContentUris.parseId(insertDocument("Photosynthesis"));
        ContentValues link = new ContentValues();
        link.put("fk_document_local_id", doc);
        link.put("fk_folder_local_id", ContentUris.parseId(child));
        resolver.insert(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, link);
        ContentValues rename = new ContentValues();
        rename.put("name", "Seaweed");
        resolver.update(child, rename, null, null);

        assertEquals(List.of("Seaweed"), column(EvmetorContentProvider.FOLDERS_CONTENT_URI, "name",
                "parent_local_id=?", String.valueOf(ContentUris.parseId(parent))));
        // Queried at the parent with the fourth argument true, the list contains the document
        // filed only in the child folder, so nested folders are included.
        DocumentsCursorProvider parentTree = new DocumentsCursorProvider(null, 0L, ContentUris.parseId(parent), true, null, false, null, null, null, null, null);
        assertEquals(List.of(doc), libraryList(parentTree));
        ContentValues trashed = new ContentValues();
        trashed.put("trashed", 1);
        resolver.update(ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, doc), trashed, null, null);
        // Trashed documents drop out of the folder list and return when they are restored.
        assertEquals(List.of(), libraryList(parentTree));
        trashed.put("trashed", 0);
        resolver.update(ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, doc), trashed, null, null);
        assertEquals(List.of(doc), libraryList(parentTree));

        // Removing the link row alone takes the document out of the folder list.
        resolver.delete(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, "fk_document_local_id=? AND fk_folder_local_id=?",
                new String[]{String.valueOf(doc), String.valueOf(ContentUris.parseId(child))});
        assertEquals(List.of(), libraryList(parentTree));
        // After deleting the parent, no folder names remain, so the child goes with it.
        resolver.delete(parent, null, null);
        assertEquals(List.of(), column(EvmetorContentProvider.FOLDERS_CONTENT_URI, "name", null));
    }

    @Test
    public void foldersRebuiltByTheUpgradeToUniqueNamesKeepTheirPendingChanges() {
        SQLiteDatabase db = db();
        // Foreign-key checks are turned off so that the folders table can be dropped and
        // recreated; they are turned back on after the upgrade.
        db.execSQL("PRAGMA foreign_keys=OFF");
        db.execSQL("DROP TABLE folders_table");
        // the folders of an install before version 76: siblings could share a name
        db.execSQL("CREATE TABLE folders_table (_folder_id integer primary key autoincrement, name text not null, "
                + "folder_remote_id text null, parent_local_id integer null, group_local_id integer not null, added text null, "
                + "folder_sync_state integer default 0)");
        // Rows 2 and 3 are sibling folders both named Algae under Papers. Row 4 has no remote id
        // and sync state 1.
        db.execSQL("INSERT INTO folders_table (_folder_id, name, folder_remote_id, parent_local_id, group_local_id, folder_sync_state) VALUES "
                + "(1, 'Papers', 'f1', NULL, 0, 0), (2, 'Algae', 'f2', 1, 0, 0), (3, 'Algae', 'f3', 1, 0, 0), (4, 'Drafts', NULL, 1, 0, 1)");

        // Runs only the folders step of the upgrade, from 75 to 85, over the rows above.
        FoldersTable.onUpgrade(db, 75, 85);
        db.execSQL("PRAGMA foreign_keys=ON");

        List<String> folders = new ArrayList<>();
        // Ordering by _folder_id keeps each row's place. Row 2 keeps its name, while row 3 becomes
        // "Algae (1)" with its name change flagged.
        try (Cursor c = db.rawQuery("SELECT name, folder_sync_state FROM folders_table ORDER BY _folder_id", null)) {
            while (c.moveToNext()) {
                folders.add(c.getString(0) + ":" + c.getLong(1));
            }
        }
        // the clash's new name is to be pushed, the folder made offline still to be created
        assertEquals(List.of("Papers:0", "Algae:0", "Algae (1):" + FolderSyncStateHelper.SYNC_STATE_MASK_UPDATED_NAME,
                "Drafts:" + FolderSyncStateHelper.SYNC_STATE_MASK_CREATED), folders);
    }

    /** as FolderInsertInteractor.insertFolder */
    Uri insertFolder(String name, Long parentLocalId) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("group_local_id", 0L);
        if (parentLocalId != null) {
            values.put("parent_local_id", parentLocalId);
        }
        return resolver.insert(EvmetorContentProvider.FOLDERS_CONTENT_URI, values);
    }

    @Test
    public void fileAnnotationsAndReadPositionOfADocumentAreStored() {
        long doc = ContentUris.parseId(insertDocument("Photosynthesis"));
        // as FileInsertFromLocalFileInteractor
        ContentValues file = new ContentValues();
        // A download_progress of 101 for a file already on disk is the same value SyncServiceTest
        // expects after a completed download.
        file.put("file_size", 1234L);
        file.put("mime_type", "application/pdf");
        file.put("file_hash", "abc123");
        file.put("fk_document_local_id", doc);
        file.put("file_system_name", "abc123.pdf");
        file.put("download_progress", 101);
        file.put("file_name", "paper.pdf");
        Uri fileUri = resolver.insert(EvmetorContentProvider.FILES_CONTENT_URI, file);
        assertEquals(List.of("abc123.pdf"), column(EvmetorContentProvider.FILES_CONTENT_URI, "file_system_name",
                "fk_document_local_id=?", String.valueOf(doc)));

        // as ReadPositionInsertInteractor: a newer position replaces the older one
        for (int page : new int[]{3, 7}) {
            // Two positions are inserted for the same file, but only page 7 remains, so the newer
            // insert replaces the row instead of adding one.
            ContentValues position = new ContentValues();
            // The file's local id is taken as the last segment of the URI returned by its insert.
            position.put("fk_read_position_file_local_id", fileUri.getLastPathSegment());
            position.put("read_position_page", page);
            position.put("read_position_vertical", 0);
            position.put("read_position_date", System.currentTimeMillis());
            resolver.insert(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, position);
        }
        assertEquals(List.of("7"), column(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, "read_position_page", null));

        // as PdfAnnotationInsertInteractor, PdfAnnotationUpdateInteractor and PdfAnnotationDeleteInteractor
        ContentValues annotation = new ContentValues();
        annotation.put("type", "highlight");
        annotation.put("created", System.currentTimeMillis());
        annotation.put("privacy_level", "private");
        annotation.put("file_hash", "abc123");
        annotation.put("fk_document_local_id", doc);
        annotation.put("text", "key result");
        Uri annotationUri = resolver.insert(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotation);
        ContentValues box = new ContentValues();
        // Links the box to the annotation through the annotation's local id.
        box.put("fk_annotation_id", annotationUri.getLastPathSegment());
        box.put("top_left_x", 1.0);
        box.put("top_left_y", 2.0);
        box.put("bottom_right_x", 3.0);
        box.put("bottom_right_y", 4.0);
        box.put("page", 1);
        resolver.insert(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, box);
        ContentValues text = new ContentValues();
        text.put("text", "main result");
        resolver.update(annotationUri, text, null, null);
        assertEquals(List.of("main result"), column(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, "text", null));
        // A single box row exists, and it points at the annotation.
        assertEquals(List.of(annotationUri.getLastPathSegment()), column(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, "fk_annotation_id", null));
        // Deleting through the annotation URI leaves no annotation text; only the annotations
        // table is checked afterwards.
        resolver.delete(annotationUri, null, null);
        assertEquals(List.of(), column(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, "text", null));
    }

    @Test
    public void aRecentSearchIsRecordedOnce() {
        // The same query is inserted twice with dates 1000 and 2000, and only one row remains,
        // holding the later date.
        for (long date : new long[]{1000L, 2000L}) {
            ContentValues search = new ContentValues();
            search.put("date", date);
            search.put("query", "algae");
            search.put("type", "string");
            resolver.insert(EvmetorContentProvider.RECENT_SEARCHES_CONTENT_URI, search);
        }
        assertEquals(List.of("2000"), column(EvmetorContentProvider.RECENT_SEARCHES_CONTENT_URI, "date", "query=?", "algae"));
    }

    @Test
    public void aDeletedDocumentLeavesTheLibraryAlsoWhenItIsInAFolder() {
        // Starts from a synced document filed in a folder, so the delete below runs on a document
        // that has a folder link.
        Uri doc = insertSyncedDocument("Photosynthesis");
        ContentValues link = new ContentValues();
        link.put("fk_document_local_id", ContentUris.parseId(doc));
        link.put("fk_folder_local_id", ContentUris.parseId(insertFolder("Papers", null)));
        resolver.insert(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, link);
        resolver.delete(doc, null, null);
        // The no-argument provider is the default library list, and the deleted document must be
        // absent from it.
        assertEquals(List.of(), libraryList(new DocumentsCursorProvider()));
    }

    @Test
    public void searchFindsANewDocumentWithoutTagsByAWordOfItsTitle() {
        long id = ContentUris.parseId(insertDocument("Photosynthesis in algae"));
        insertDocument("Ocean currents");
        // Searching for "algae" matches a word inside the title of a document that has no tags,
        // and leaves out "Ocean currents".
        assertEquals(List.of(id), libraryList(new DocumentsCursorProvider("algae")));
    }

    @Test
    public void editFlagsForSyncSurviveASecondEdit() {
        // Starting from sync state 0 means each bit checked below was set by the edits that
        // follow.
        Uri doc = insertSyncedDocument("Photosynthesis");
        // Two updates write notes, title and metadata_state; the second must not clear the flags
        // set by the first.
        for (String notes : new String[]{"first", "second"}) {
            ContentValues values = new ContentValues();
            values.put("notes", notes);
            values.put("metadata_state", DocumentX.MetadataState.CONFIRMED.toValue());
            values.put("title", notes);
            resolver.update(doc, values, null, null);
        }
        ContentValues tag = new ContentValues();
        tag.put("fk_document_local_id", ContentUris.parseId(doc));
        tag.put("tag", "algae");
        resolver.insert(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, tag);
        ContentValues identifier = new ContentValues();
        identifier.put("fk_document_id", ContentUris.parseId(doc));
        identifier.put("identifier_key", "doi");
        identifier.put("identifier_value", "10.1/x");
        resolver.insert(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, identifier);
        // Each mask is checked with an AND, so the other bits in the state have no effect on the
        // assertions.
        long state = syncState(doc);
        assertEquals(DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TAGS, state & DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TAGS);
        assertEquals(DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_IDENTIFIERS, state & DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_IDENTIFIERS);
        assertEquals(DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_NOTES, state & DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_NOTES);
        assertEquals(DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_METADATA, state & DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_METADATA);
        assertEquals(DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TITLE, state & DocumentSyncStateHelper.SYNC_STATE_MASK_UPDATED_TITLE);
    }

    @Test
    public void theUsersDisplayNameKeepsTheirOwnLastName() {
        // another user's profile is stored first, as with annotation authors
        insertProfile("other", "Ann", "Other", false);
        // The own profile is inserted after another user's profile, whose last name differs.
        insertProfile("me", "Jane", "Doe", true);
        ContentValues values = new ContentValues();
        values.put("first_name", "Janet");
        // Only first_name is changed; the display name must be rebuilt with this profile's own
        // last name, not the other profile's.
        resolver.update(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, values, null, null);
        assertEquals(List.of("Janet Doe"), column(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, "display_name", null));
    }

    void insertProfile(String profileId, String firstName, String lastName, boolean me) {
        // The me flag selects both the stored value (1 or 0) and the target URI. display_name is
        // the first and last names joined by a space.
        ContentValues values = new ContentValues();
        values.put("profile_id", profileId);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("display_name", firstName + " " + lastName);
        values.put("me", me ? 1 : 0);
        resolver.insert(me ? EvmetorContentProvider.PROFILE_ME_CONTENT_URI : EvmetorContentProvider.PROFILES_CONTENT_URI, values);
    }
}
