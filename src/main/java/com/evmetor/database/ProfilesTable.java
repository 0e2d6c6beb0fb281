/*
 * Defines the profiles table schema and how to create it, migrate it and drop-and-recreate it for
 * the open helper. onCreate runs createTableSql plus an index on profile_id, and clear drops the
 * table and calls onCreate. onUpgrade either rebuilds the table for very old files or adds the
 * index and columns that later versions introduced. DELETED_PROFILE is a fixed placeholder profile
 * built once at class load.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Profile;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;

@Instrumented
public class ProfilesTable {

    public static final String TABLE_NAME = "profiles_table";
    public static final String COLUMN_LOCAL_ID = "_id";
    public static final String COLUMN_PROFILE_ID = "profile_id";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_CURRENT_EMPLOYMENT_INSTITUTION_NAME = "current_employment_institution_name";
    public static final String COLUMN_CURRENT_EDUCATION_INSTITUTION_NAME = "current_education_institution_name";
    public static final String COLUMN_ACADEMIC_STATUS = "academic_status";
    public static final String COLUMN_DISPLAY_NAME = "display_name";
    public static final String COLUMN_PHOTO_SQUARE48_URL = "photo_url";
    public static final String COLUMN_PHOTO_SQUARE256_URL = "standard_photo_url";
    public static final String COLUMN_PHOTO_ORIGINAL_URL = "original_photo_url";
    /**
     * Stored as text with default 0 yet part of the unique key. The same profile_id can therefore
     * appear in more than one row, once for each distinct value of this column.
     */
    public static final String COLUMN_IS_ME = "me";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_BIOGRAPHY = "biography";
    public static final String COLUMN_MARKETING = "marketing";
    public static final String COLUMN_INSTITUTION_DETAILS_NAME = "institution";
    public static final String COLUMN_RESEARCH_INTERESTS = "research_interests";
    public static final String COLUMN_VERIFIED = "verified";
    public static final String COLUMN_USER_TYPE = "user_type";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_SYNC_STATE = "profile_sync_state";

    /**
     * Shared by createTableSql and the version-82 ALTER, so both paths give the column the same
     * default, SYNC_STATE_CLEAN. Existing rows receive that default when the column is added.
     */
    public static final String syncStateColumnDef = COLUMN_SYNC_STATE + " integer default " + MeProfileSyncStateHelper.SYNC_STATE_CLEAN;

    /**
     * profile_id is required. user_type must be one of the six listed values, or the write fails
     * with a constraint error; a null user_type passes the check. A second row with the same
     * profile_id and me pair is rejected by the unique key.
     */
    public static final String createTableSql = "create table " + TABLE_NAME + "("
            + COLUMN_LOCAL_ID + " integer primary key autoincrement, "
            + COLUMN_PROFILE_ID + " text not null, "
            + COLUMN_FIRST_NAME + " text null, "
            + COLUMN_LAST_NAME + " text null, "
            + COLUMN_DISPLAY_NAME + " text null, "
            + COLUMN_EMAIL + " text null, "
            + COLUMN_LINK + " text null, "
            + COLUMN_INSTITUTION_DETAILS_NAME + " text null, "
            + COLUMN_CURRENT_EMPLOYMENT_INSTITUTION_NAME + " text null , "
            + COLUMN_CURRENT_EDUCATION_INSTITUTION_NAME + " text null , "
            + COLUMN_RESEARCH_INTERESTS + " text null, "
            + COLUMN_ACADEMIC_STATUS + " text null, "
            + COLUMN_PHOTO_ORIGINAL_URL + " text null ,"
            + COLUMN_PHOTO_SQUARE256_URL + " text null , "
            + COLUMN_PHOTO_SQUARE48_URL + " text null, "
            + COLUMN_VERIFIED + " integer null, "
            + COLUMN_MARKETING + " integer null, "
            + COLUMN_USER_TYPE + " text null check ("
            + COLUMN_USER_TYPE + " in ('normal','devpartner','advisor','lead','staff','admin')), "
            + COLUMN_CREATED + " text null, "
            + COLUMN_TITLE + " text null, "
            + COLUMN_BIOGRAPHY + " text null, "
            + COLUMN_IS_ME + " text default 0, "
            + syncStateColumnDef + ", unique (" + COLUMN_PROFILE_ID + ", " + COLUMN_IS_ME + "))"
            + ";";

    /**
     * CREATE INDEX has no IF NOT EXISTS, so this must run only on a file without the table; clear
     * meets that because dropping a table drops its indexes too.
     */
    public static void onCreate(SQLiteDatabase db) {

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(createTableSql);
        } else{
            SQLiteInstrumentation.execSQL(db, createTableSql);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(" CREATE INDEX profiles_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_PROFILE_ID + ");");
        } else{
            SQLiteInstrumentation.execSQL(db, " CREATE INDEX profiles_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_PROFILE_ID + ");");
        }
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Recreate the table for very old versions
        if (oldVersion < 71) {
            clear(db);
            return;
        }

        //Build the index for the remote ID
        if (oldVersion < 75) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(" CREATE INDEX profiles_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_PROFILE_ID + ");");
            } else{
                SQLiteInstrumentation.execSQL(db, " CREATE INDEX profiles_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_PROFILE_ID + ");");
            }
        }
        // For files from 71 to 81. A file at 80 skips the index, built when it passed 75, and runs
        // only these ALTERs. ADD COLUMN appends at the end, so upgraded tables order these columns
        // differently from fresh ones; read columns by name.
        if (oldVersion < 82) {
            String createProfileSyncStateColumnSql = " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + syncStateColumnDef + ";";
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(createProfileSyncStateColumnSql);
            } else{
                SQLiteInstrumentation.execSQL(db, createProfileSyncStateColumnSql);
            }

            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CURRENT_EMPLOYMENT_INSTITUTION_NAME + " text null ;");
            } else{
                SQLiteInstrumentation.execSQL(db, " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CURRENT_EMPLOYMENT_INSTITUTION_NAME + " text null ;");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CURRENT_EDUCATION_INSTITUTION_NAME + " text null ;");
            } else{
                SQLiteInstrumentation.execSQL(db, " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CURRENT_EDUCATION_INSTITUTION_NAME + " text null ;");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHOTO_ORIGINAL_URL + " text null ;");
            } else{
                SQLiteInstrumentation.execSQL(db, " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHOTO_ORIGINAL_URL + " text null ;");
            }
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHOTO_SQUARE256_URL + " text null ;");
            } else{
                SQLiteInstrumentation.execSQL(db, " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHOTO_SQUARE256_URL + " text null ;");
            }
        }
    }

    /**
     * Drops all profile rows and the index, then rebuilds the table with the current schema.
     */
    public static void clear(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } else{
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(db);
    }

    /**
     * Shared static placeholder profile with the display name "User Deleted" and one photo. The
     * photo's URL points at an app resource, and its width and height are both
     * ProfilePhotoSelector.SQUARE_48_SIZE.
     */
    public static final Profile DELETED_PROFILE = new Profile.Builder()
        .setDisplayName("User Deleted")
        .setPhotos(new ArrayList<>(Arrays.asList(new Profile.Photo.Builder()
                        .setUrl("android.resource://com.evmetor/2131231014")
                        .setHeight(ProfilePhotoSelector.SQUARE_48_SIZE)
                        .setWidth(ProfilePhotoSelector.SQUARE_48_SIZE)
                        .build()
                )
        ))
        .build();

}
