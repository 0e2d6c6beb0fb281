/*
 * Defines the table of box coordinates and page numbers attached to annotations, and runs its
 * schema statements. onCreate makes the table, whose rows reference the annotations table's local
 * id with a cascading delete, then indexes that column. onUpgrade rebuilds the table or only adds
 * the index, depending on the stored version, and clear drops and recreates it with all rows lost.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class AnnotationPositionTable {

	public static final String TABLE_NAME = "annotation_boxes_table";

	public static final String COLUMN_LOCAL_ID = "_id";
	public static final String COLUMN_ANNOTATION_LOCAL_ID = "fk_annotation_id";
	public static final String COLUMN_TOP_LEFT_X = "top_left_x";
	public static final String COLUMN_TOP_LEFT_Y = "top_left_y";
	public static final String COLUMN_BOTTOM_RIGHT_X = "bottom_right_x";
	public static final String COLUMN_BOTTOM_RIGHT_Y = "bottom_right_y";
	public static final String COLUMN_PAGE = "page";

	public static void onCreate(SQLiteDatabase db) {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("create table ");
		stringBuilder.append(TABLE_NAME);
		stringBuilder.append("(");
		stringBuilder.append(COLUMN_LOCAL_ID + " integer primary key autoincrement, ");
		stringBuilder.append(COLUMN_ANNOTATION_LOCAL_ID + " text not null, ");
		stringBuilder.append(COLUMN_TOP_LEFT_X + " integer not null, ");
		stringBuilder.append(COLUMN_TOP_LEFT_Y + " integer not null, ");
		stringBuilder.append(COLUMN_BOTTOM_RIGHT_X + " real not null, ");
		stringBuilder.append(COLUMN_BOTTOM_RIGHT_Y + " real not null, ");
		stringBuilder.append(COLUMN_PAGE + " integer not null, ");
		// The cascade removes boxes when their annotation row is deleted, provided the connection
		// has foreign-key enforcement on.
		stringBuilder.append("FOREIGN KEY (" + COLUMN_ANNOTATION_LOCAL_ID + ") ");
		stringBuilder.append("REFERENCES " + AnnotationsTable.TABLE_NAME + " (" + AnnotationsTable.COLUMN_LOCAL_ID + ") ");
		stringBuilder.append("ON DELETE CASCADE ");
		stringBuilder.append(");");

        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, stringBuilder.toString());
        } else {
            db.execSQL(stringBuilder.toString());
        }


		// add index
        String databaseCreate;
        StringBuilder indexStringBuilder = new StringBuilder();
        // Lets lookups of all boxes for one annotation use an index instead of a table scan; the
        // statement has no IF NOT EXISTS, so it fails if the index already exists.
        indexStringBuilder.append("CREATE INDEX ");
        indexStringBuilder.append("annotation_boxes_index");
        indexStringBuilder.append(" ");
        indexStringBuilder.append("ON");
        indexStringBuilder.append(" ");
        indexStringBuilder.append(TABLE_NAME);
        indexStringBuilder.append("( ");
        indexStringBuilder.append(COLUMN_ANNOTATION_LOCAL_ID);
        indexStringBuilder.append(");");

        databaseCreate = indexStringBuilder.toString();

        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, databaseCreate);
        } else {
            db.execSQL(databaseCreate);
        }
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Databases older than 71 are rebuilt empty; returning here matters, since clear already
		// created the index and the block below would try to create it again and fail.
		if (oldVersion < 71) {
			clear(db);
			return;
		}

		// Versions 71 through 74 keep their rows and only gain the index, e.g. oldVersion 73 runs
		// this block, while 75 or later runs nothing.
		if (oldVersion < 75) {
			String addIndex;
			StringBuilder indexStringBuilder = new StringBuilder();

			indexStringBuilder.append("CREATE INDEX ");
			indexStringBuilder.append("annotation_boxes_index");
			indexStringBuilder.append(" ");
			indexStringBuilder.append("ON");
			indexStringBuilder.append(" ");
			indexStringBuilder.append(TABLE_NAME);
			indexStringBuilder.append("( ");
			indexStringBuilder.append(COLUMN_ANNOTATION_LOCAL_ID);
			indexStringBuilder.append(");");

			addIndex = indexStringBuilder.toString();

			if (db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL(db, addIndex);
            } else {
                db.execSQL(addIndex);
            }
		}

	}

	/**
	 * SQLite drops a table's indexes along with it, so the following onCreate can recreate both
	 * without a name clash.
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
