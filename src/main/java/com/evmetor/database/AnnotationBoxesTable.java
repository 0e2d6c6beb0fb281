/*
 * Creates, upgrades and resets the SQLite table of page-positioned rectangles that belong to
 * annotations, each row linked to a row of annotations_table and removed with it by the cascading
 * foreign key. onCreate builds the table and its index on the annotation key, clear drops and
 * rebuilds both, and onUpgrade picks between those paths from the old schema version.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

public class AnnotationBoxesTable {

	public static final String TABLE_NAME = "annotation_boxes_table";
	public static final String COLUMN_LOCAL_ID = "_id";
	public static final String COLUMN_ANNOTATION_LOCAL_ID = "fk_annotation_id";
	public static final String COLUMN_TOP_LEFT_X = "top_left_x";
	public static final String COLUMN_TOP_LEFT_Y = "top_left_y";
	public static final String COLUMN_BOTTOM_RIGHT_X = "bottom_right_x";
	public static final String COLUMN_BOTTOM_RIGHT_Y = "bottom_right_y";
	public static final String COLUMN_PAGE = "page";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL("create table " + TABLE_NAME +
				"(" + COLUMN_LOCAL_ID + " integer primary key autoincrement, " +
				COLUMN_ANNOTATION_LOCAL_ID + " text not null, " +
				COLUMN_TOP_LEFT_X + " integer not null, " +
				COLUMN_TOP_LEFT_Y + " integer not null, " +
				COLUMN_BOTTOM_RIGHT_X + " real not null, " +
				COLUMN_BOTTOM_RIGHT_Y + " real not null, " +
				COLUMN_PAGE + " integer not null" +
				", FOREIGN KEY (" + COLUMN_ANNOTATION_LOCAL_ID + ") REFERENCES annotations_table (_id) ON DELETE CASCADE " +
				");");
		// Indexes the annotation key so the rows of one annotation can be found without scanning
		// the whole table.
		database.execSQL("CREATE INDEX annotation_boxes_index ON " + TABLE_NAME + "( " + COLUMN_ANNOTATION_LOCAL_ID + ");");
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Below 71 the table is dropped and rebuilt, losing its rows; from 71 to 74 only the index
		// is added; at 75 or above nothing changes.
		if (oldVersion < 71) {
			clear(database);
		} else if (oldVersion < 75) {
			database.execSQL("CREATE INDEX annotation_boxes_index ON " + TABLE_NAME + "( " + COLUMN_ANNOTATION_LOCAL_ID + ");");
		}
	}

	public static void clear(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
}
