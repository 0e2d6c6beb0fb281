/*
 * Defines the single events table: its name, the column-name constants other code uses to address
 * it, and the create statement that the open helper runs once when the database file is new.
 */
package com.evmetor.events.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class EventsTable {

    public static final String TABLE_NAME = "events_table";

    public static final String COLUMN_LOCAL_ID = "event_local_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TIME_STAMP = "time_stamp";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_PROFILE_UUID = "profile_uuid";
    public static final String COLUMN_SESSION_ID = "session_id";
    public static final String COLUMN_SEQUENCE_NUMBER = "sequence_number";
    public static final String COLUMN_SENT_AT = "sent_at";
    public static final String COLUMN_PROPERTIES = "properties";
    public static final String COLUMN_CAMPAIGNS = "campaigns";

    /**
     * Columns are declared in the same order as the constants. Only name and time_stamp are NOT
     * NULL, so an insert lacking either of them fails, while every other column accepts null.
     */
    public static void onCreate( SQLiteDatabase database ) {
        // AUTOINCREMENT makes SQLite hand out strictly increasing local ids that are not reused
        // after a row is deleted.
        SQLiteInstrumentation.execSQL( database, "create table " + TABLE_NAME + "("
                + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NAME + " TEXT NOT NULL, "
                + COLUMN_TIME_STAMP + " INTEGER NOT NULL,"
                + COLUMN_VERSION + " INTEGER NULL,"
                + COLUMN_PROFILE_ID + " INTEGER NULL,"
                + COLUMN_PROFILE_UUID + " TEXT NULL,"
                + COLUMN_SESSION_ID + " TEXT NULL,"
                + COLUMN_SEQUENCE_NUMBER + " INTEGER NULL,"
                + COLUMN_SENT_AT + " INTEGER NULL,"
                + COLUMN_PROPERTIES + " TEXT NULL,"
                + COLUMN_CAMPAIGNS + " TEXT NULL"
                + ");" );
    }
}
