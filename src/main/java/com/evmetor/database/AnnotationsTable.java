/*
 * Defines the annotations table and runs its schema statements. onCreate executes the fixed
 * CREATE_TABLE_SQL, then builds one index on the owning document's local id and one on the remote
 * id. onUpgrade rebuilds the table empty for databases older than 71 and only adds the two indexes
 * for 71 through 74; clear drops and recreates it. The position table points at this table's local
 * id, and AnnotationSyncStateHelper reads and merges its sync-state column.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.evmetor.sdk.model.Annotation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class AnnotationsTable {

	public static final String TABLE_NAME = "annotations_table";

	public static final String COLUMN_LOCAL_ID = "_id";
	public static final String COLUMN_REMOTE_ID = "annotation_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_PREVIOUS_ID = "previous_id";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_PROFILE_ID = "fk_profile_id";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_LAST_MODIFIED = "last_modified";
	public static final String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_local_id";
	public static final String COLUMN_PRIVACY_LEVEL = "privacy_level";
	public static final String COLUMN_FILE_HASH = "file_hash";
	public static final String COLUMN_SYNC_STATE = "doc_sync_state";

	/**
	 * Type names are taken from the Annotation.Type enum and embedded in the check constraint
	 * below.
	 */
	public static final String ANNOTATION_TYPE_STICKY_NOTE = Annotation.Type.STICKY_NOTE.name;
	public static final String ANNOTATION_TYPE_HIGHLIGHT = Annotation.Type.HIGHLIGHT.name;

	/**
	 * Still listed in the check constraint, so rows of this type remain insertable.
	 */
	@Deprecated
	public static final String ANNOTATION_TYPE_NOTE = Annotation.Type.DOCUMENT_NOTE.name;

	/**
	 * Built once at class load, embedding the enum names and SYNC_STATE_CLEAN, so new rows start
	 * with sync state 0 and a renamed enum value only reaches tables created afterwards. Type and
	 * privacy level are limited by check constraints to the listed names. The unique remote id
	 * still admits many rows with a null remote id, since SQLite treats NULLs as distinct.
	 * Deleting a document row cascades to its annotations when foreign keys are enforced.
	 */
	public static final String CREATE_TABLE_SQL = "create table "+ TABLE_NAME+ "("
			+ COLUMN_LOCAL_ID + " integer primary key autoincrement, "
			+ COLUMN_REMOTE_ID + " text null, "
			+ COLUMN_PREVIOUS_ID + " text null, "
			+ COLUMN_TYPE + " text null check ("+COLUMN_TYPE+" in ('"+ANNOTATION_TYPE_STICKY_NOTE+"','"+ANNOTATION_TYPE_HIGHLIGHT+"','"+ANNOTATION_TYPE_NOTE+"')), "
			+ COLUMN_TEXT + " integer null, "
			+ COLUMN_COLOR+" integer null, "
			+ COLUMN_PROFILE_ID + " text null, "
            + COLUMN_CREATED + " integer not null,"
			+ COLUMN_LAST_MODIFIED + " integer null, "
			+ COLUMN_PRIVACY_LEVEL + " text not null check ("+COLUMN_PRIVACY_LEVEL+" in ('"+ Annotation.PrivacyLevel.PRIVATE.name+"', '"+ Annotation.PrivacyLevel.GROUP.name+"', '"+ Annotation.PrivacyLevel.PUBLIC.name+"')), "
            + COLUMN_FILE_HASH+ " text null, "
			+ COLUMN_DOCUMENT_LOCAL_ID + " integer not null, "
			+ COLUMN_SYNC_STATE + " integer default " + AnnotationSyncStateHelper.SYNC_STATE_CLEAN + ", "
            + "unique (" + COLUMN_REMOTE_ID + "),"
			+ "FOREIGN KEY (" + COLUMN_DOCUMENT_LOCAL_ID + ") REFERENCES documents_table (_document_id) ON DELETE CASCADE "
			+ ");";

	public static void onCreate(SQLiteDatabase db) {

        final String databaseCreate = CREATE_TABLE_SQL;

        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, databaseCreate);
        } else {
            db.execSQL(databaseCreate);
        }

		// add index
		String addIndex;
		// Speeds fetching all annotations of one document; without IF NOT EXISTS, running it twice
		// on the same database fails.
		StringBuilder indexStringBuilder = new StringBuilder();

		indexStringBuilder.append("CREATE INDEX ");
		indexStringBuilder.append("annotations_index");
		indexStringBuilder.append(" ");
		indexStringBuilder.append("ON");
		indexStringBuilder.append(" ");
		indexStringBuilder.append(TABLE_NAME);
		indexStringBuilder.append("( ");
		indexStringBuilder.append( COLUMN_DOCUMENT_LOCAL_ID);
		indexStringBuilder.append(");");

		addIndex = indexStringBuilder.toString();

        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, addIndex);
        } else {
            db.execSQL(addIndex);
        }

		String addRemoteIdIndex;
		// A second index, on the remote id, built the same way.
		StringBuilder remoteIdIndexBuilder = new StringBuilder();

		remoteIdIndexBuilder.append(" CREATE INDEX ");
		remoteIdIndexBuilder.append("annotations_remote_id_index");
		remoteIdIndexBuilder.append(" ");
		remoteIdIndexBuilder.append("ON");
		remoteIdIndexBuilder.append(" ");
		remoteIdIndexBuilder.append(TABLE_NAME);
		remoteIdIndexBuilder.append("( ");
		remoteIdIndexBuilder.append(COLUMN_REMOTE_ID);
		remoteIdIndexBuilder.append(");");

		addRemoteIdIndex = remoteIdIndexBuilder.toString();

        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, addRemoteIdIndex);
        } else {
            db.execSQL(addRemoteIdIndex);
        }
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Older than 71: drop and rebuild empty, then return, because the rebuilt table already
		// has both indexes and the block below would fail recreating them.
		if (oldVersion < 71) {
			clear(db);
			return;
		}

		// Versions 71 through 74 keep their rows and gain the two indexes; e.g. oldVersion 74 runs
		// this block, while 75 runs nothing.
		if (oldVersion < 75) {
			String addIndex;
			StringBuilder indexStringBuilder = new StringBuilder();

			indexStringBuilder.append("CREATE INDEX ");
			indexStringBuilder.append("annotations_index");
			indexStringBuilder.append(" ");
			indexStringBuilder.append("ON");
			indexStringBuilder.append(" ");
			indexStringBuilder.append(TABLE_NAME);
			indexStringBuilder.append("( ");
			indexStringBuilder.append(COLUMN_DOCUMENT_LOCAL_ID);
			indexStringBuilder.append(");");

			addIndex = indexStringBuilder.toString();

			if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, addIndex);
            } else {
                db.execSQL(addIndex);
            }

			String addRemoteIdIndex;
			StringBuilder remoteIdIndexBuilder = new StringBuilder();

			remoteIdIndexBuilder.append(" CREATE INDEX ");
			remoteIdIndexBuilder.append("annotations_remote_id_index");
			remoteIdIndexBuilder.append(" ");
			remoteIdIndexBuilder.append("ON");
			remoteIdIndexBuilder.append(" ");
			remoteIdIndexBuilder.append(TABLE_NAME);
			remoteIdIndexBuilder.append("( ");
			remoteIdIndexBuilder.append(COLUMN_REMOTE_ID);
			remoteIdIndexBuilder.append(");");

			addRemoteIdIndex = remoteIdIndexBuilder.toString();

			if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, addRemoteIdIndex);
            } else {
                db.execSQL(addRemoteIdIndex);
            }
		}

	}

	/**
	 * Loses every annotation row; SQLite drops the indexes with the table, so onCreate can
	 * recreate them.
	 */
	public static void clear(SQLiteDatabase db) {
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
		onCreate(db);
	}

}
