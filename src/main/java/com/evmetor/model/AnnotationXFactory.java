/*
 * Builds an AnnotationX from the current row of an Android Cursor, reading each column only if the
 * query returned it and falling back to 0 or null otherwise; the projection names the columns a
 * query should select.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.sdk.model.Annotation;
import com.evmetor.util.AnnotationColorUtils;

import java.util.Date;

public class AnnotationXFactory {
    public static final String[] ANNOTATIONX_PROJECTION = {
            "_id",
            "annotation_id",
            "file_hash",
            "type",
            "text",
            "last_modified",
            "fk_profile_id",
            "color"
    };
    /**
     * Cursor.getColumnIndex returns -1 for an absent column, so any non-negative index means the
     * column is present.
     */
    public final boolean hasColumn(Cursor cursor, final String key) {
        return cursor.getColumnIndex(key) >= 0;
    }
    public AnnotationX createAnnotationX(Cursor cursor) {
        // An empty cursor gives null rather than an annotation.
        if (cursor.getCount() == 0) {
            return null;
        }

        long localId = hasColumn(cursor, "_id")
                ? cursor.getLong(cursor.getColumnIndex("_id"))
                : 0;
        
        String remoteId = hasColumn(cursor, "annotation_id")
                ? cursor.getString(cursor.getColumnIndex("annotation_id"))
                : null;
        
        Annotation.Type type = hasColumn(cursor, "type")
                ? Annotation.Type.fromName(cursor.getString(cursor.getColumnIndex("type")))
                : null;

        String text = hasColumn(cursor, "text")
                ? cursor.getString(cursor.getColumnIndex("text"))
                : null;

        // The stored long is taken as milliseconds since the epoch, as Date's constructor expects.
        Date lastModified = hasColumn(cursor, "last_modified")
                ? new Date(cursor.getLong(cursor.getColumnIndex("last_modified")))
                : null;
        
        String fileHash = hasColumn(cursor, "file_hash")
                ? cursor.getString(cursor.getColumnIndex("file_hash"))
                : null;

        Integer color = hasColumn(cursor, "color")
                ? AnnotationColorUtils.getValidAnnotationColor(cursor.getInt(cursor.getColumnIndex("color")))
                : null;

        // Author, document id and positions are not filled here and stay null; author and
        // positions can be set on the result later.
        return AnnotationX.getBuilder()
                .setLocalId(localId)
                .setRemoteId(remoteId)
                .setType(type)
                .setText(text)
                .setLastModified(lastModified)
                .setFileHash(fileHash)
                .setColor(color)
                .build();
    }
}
