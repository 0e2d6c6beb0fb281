/*
 * Defines the groups table and seeds it with a fixed row for the user's own library, which the
 * other group-keyed tables can reference by local id. onCreate creates the table, inserts that
 * row, then indexes the remote id. clear drops the table and reruns onCreate, so the library row
 * is restored after every wipe. onUpgrade only wipes, and only for schemas older than 71.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.evmetor.sdk.model.Group;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class GroupsTable {
    public static final String TABLE_NAME = "groups_table";
    /**
     * Both ids of the library row are zero. The insert writes the long 0 into the text remote id
     * column, where text affinity stores it as '0', matching this constant.
     */
    public static final String USER_LIBRARY_REMOTE_GROUP_ID = "0";
    public static final long USER_LIBRARY_LOCAL_GROUP_ID = 0;

    public static final String COLUMN_LOCAL_ID = "_id";
    public static final String COLUMN_REMOTE_ID = "group_id";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_OWNING_PROFILE_ID = "owning_profile_id";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ACCESS_LEVEL = "access_level";
    public static final String COLUMN_ROLE = "role";
    public static final String COLUMN_WEBPAGE = "webpage";
    public static final String COLUMN_PHOTO_SQUARE_URL = "photo_url";

    /**
     * User library group
     */
    public static final String USER_LIBRARY_INSERT_QUERY = "INSERT INTO " + TABLE_NAME +"(" + COLUMN_LOCAL_ID +", "+ COLUMN_REMOTE_ID + ", " + COLUMN_NAME + ", " + COLUMN_DESCRIPTION + ", " + COLUMN_ACCESS_LEVEL + ", " +COLUMN_ROLE+") " +
            "VALUES (" + USER_LIBRARY_LOCAL_GROUP_ID + ", "+ USER_LIBRARY_LOCAL_GROUP_ID+","+" 'Library docs'," + " 'User Library group'," + " '" + Group.AccessLevel.PRIVATE.toValue() + "'," + " '" + Group.Role.OWNER.toValue() + "')";

    public static void onCreate(SQLiteDatabase database) {
        // The access level check accepts only the three listed strings or null, so the library
        // insert succeeds only while Group.AccessLevel.PRIVATE.toValue() yields one of them.
        // Remote ids are unique, so each remote group maps to a single local row.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_LOCAL_ID+" integer primary key autoincrement, "+
                COLUMN_REMOTE_ID + " text not null, "+
                COLUMN_CREATED + " text,"+

                COLUMN_OWNING_PROFILE_ID + " text null, "+
                COLUMN_LINK + " text null, "+

                COLUMN_ROLE + " text null,"+
                COLUMN_ACCESS_LEVEL + " text null check (" + COLUMN_ACCESS_LEVEL + " in ('public','private','invite_only')), " +
                COLUMN_NAME + " text not null, "+
                COLUMN_DESCRIPTION + " text not null, "+
                COLUMN_WEBPAGE + " text null, "+
                COLUMN_PHOTO_SQUARE_URL + " text null, "+
                "unique ("+COLUMN_REMOTE_ID+"));";


        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }

        // The library row is inserted with the explicit local id 0, so AUTOINCREMENT hands later
        // groups ids above it and the row keeps the id that USER_LIBRARY_LOCAL_GROUP_ID names.
        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, USER_LIBRARY_INSERT_QUERY);
        } else {
            database.execSQL(USER_LIBRARY_INSERT_QUERY);
        }


        String createIndex = " CREATE INDEX groups_remote_id_index ON " + TABLE_NAME + "( "+ COLUMN_REMOTE_ID+");";


        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createIndex);
        } else {
            database.execSQL(createIndex);
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        /*
        Upgrading from below version 71 is not supported. The table is simply wiped.
         */
        if (oldVersion < 71) {
            // Dropping and recreating here also re-inserts the library row; schemas at 71 or newer
            // are left untouched.
            clear(database);
        }

    }

    public static void clear(SQLiteDatabase database) {
        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(database);
    }
}
