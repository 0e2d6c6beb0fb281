/*
 * Opens the SQLite database named by DATABASE_NAME at schema version 1. It shares one helper
 * through getInstance and passes table creation to EventsTable when the database file is first
 * created.
 */
package com.evmetor.events.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventsSQLiteOpenHelper extends SQLiteOpenHelper {

    public static EventsSQLiteOpenHelper instance;

    private static final String DATABASE_NAME = "events.db";
    private static final int DATABASE_VERSION = 1;

    public EventsSQLiteOpenHelper( Context context ) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    /**
     * Creates the helper on the first call and returns that same object on every later call,
     * ignoring the context passed then.
     */
    public static EventsSQLiteOpenHelper getInstance( Context context ) {
        if ( instance == null ) {
            instance = new EventsSQLiteOpenHelper( context );
        }
        return instance;
    }

    @Override
    public void onCreate( SQLiteDatabase database ) {
        EventsTable.onCreate( database );
    }

    @Override
    public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion ) {
    }
}
