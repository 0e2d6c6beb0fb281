/*
 * Holds a set of feature names in one text primary-key column, so each name appears at most once.
 * onUpgrade creates the table for databases older than 77 without touching others, and clear
 * empties it by dropping and recreating.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class ApplicationFeaturesTable {

    public static final String TABLE_NAME = "application_features_table";
    public static final String COLUMN_NAME = "name";

    public static void onCreate(SQLiteDatabase db) {
        if (db instanceof SQLiteDatabase) {
            // Lacks IF NOT EXISTS, so it fails if the table is already there; for that reason
            // clear drops the table first.
            SQLiteInstrumentation.execSQL(db, "create table " + TABLE_NAME +
                    "(" + COLUMN_NAME + " text primary key" + ");");
        } else {
            db.execSQL("create table " + TABLE_NAME +
                    "(" + COLUMN_NAME + " text primary key" + ");");
        }
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 77) {
            onCreate(db);
        }
    }

    public static void clear(SQLiteDatabase db) {
        if (db instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(db);
    }
}
