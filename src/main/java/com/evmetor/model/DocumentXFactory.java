/*
 * Turns the current row of a database Cursor into a DocumentX, reading each scalar column only if
 * the projection includes it. Absent columns give null strings, a group id of 0 and false flags.
 * Authors, tags, urls and identifiers are not read and stay as the Builder's empty collections. A
 * missing or empty description becomes "Journal article", and the metadata state keeps the Builder
 * default unless the column holds a known value.
 */
package com.evmetor.model;

import android.database.Cursor;
import android.text.TextUtils;

public class DocumentXFactory {

    /**
     * Returns true if Cursor contains a column 'colName'.
     * @param cursor Cursor that might contain column 'colName'.
     * @param colName Name of the column.
     * @return True if 'cursor' contains 'colName'
     */
    private boolean hasColumn(Cursor cursor, String colName) {
        // getColumnIndex returns -1 for an absent column.
        return cursor.getColumnIndex(colName) >= 0;
    }

    public DocumentX createDocumentX(Cursor cursor) {
        Long localId = hasColumn(cursor, "_document_id") ? cursor.getLong(cursor.getColumnIndex("_document_id")) : null;
        String remoteId = hasColumn(cursor, "document_remote_id") ? cursor.getString(cursor.getColumnIndex("document_remote_id")) : null;
        // 0 stands for no group when fk_group_id is not projected.
        long groupLocalId = hasColumn(cursor, "fk_group_id") ? cursor.getLong(cursor.getColumnIndex("fk_group_id")) : 0;
        String title = hasColumn(cursor, "title") ? cursor.getString(cursor.getColumnIndex("title")) : null;
        String type = hasColumn(cursor, "type") ? cursor.getString(cursor.getColumnIndex("type")) : null;
        Integer year = hasColumn(cursor, "year") ? cursor.getInt(cursor.getColumnIndex("year")) : null;
        if (year != null && year == 0) {
            year = null; // a stored year of 0 means no year
        }
        String source = hasColumn(cursor, "source") ? cursor.getString(cursor.getColumnIndex("source")) : null;
        String abstractStr = hasColumn(cursor, "abstract") ? cursor.getString(cursor.getColumnIndex("abstract")) : null;
        String volume = hasColumn(cursor, "volume") ? cursor.getString(cursor.getColumnIndex("volume")) : null;
        String pages = hasColumn(cursor, "pages") ? cursor.getString(cursor.getColumnIndex("pages")) : null;
        String notes = hasColumn(cursor, "notes") ? cursor.getString(cursor.getColumnIndex("notes")) : null;
        String issue = hasColumn(cursor, "issue") ? cursor.getString(cursor.getColumnIndex("issue")) : null;
        // Flags are stored as integers, and only values above 0 count as true; 0, negative values
        // and a missing column give false.
        boolean starred = hasColumn(cursor, "starred") && cursor.getInt(cursor.getColumnIndex("starred")) > 0;
        boolean authored = hasColumn(cursor, "authored") && cursor.getInt(cursor.getColumnIndex("authored")) > 0;
        boolean read = hasColumn(cursor, "read") && cursor.getInt(cursor.getColumnIndex("read")) > 0;
        String typeDescription = hasColumn(cursor, "description") ? cursor.getString(cursor.getColumnIndex("description")) : null;
        // isEmpty covers both a null (column missing) and an empty string.
        if (TextUtils.isEmpty(typeDescription)) {
            typeDescription = "Journal article";
        }
        boolean trashed = hasColumn(cursor, "trashed") && cursor.getInt(cursor.getColumnIndex("trashed")) > 0;
        // fromValue yields null for a null or unrecognised value.
        DocumentX.MetadataState state = hasColumn(cursor, "metadata_state") ? DocumentX.MetadataState.fromValue(cursor.getString(cursor.getColumnIndex("metadata_state"))) : null;

        DocumentX.Builder builder = new DocumentX.Builder()
                .setLocalId(localId)
                .setRemoteId(remoteId)
                .setGroupLocalId(groupLocalId)
                .setTitle(title)
                .setType(type)
                .setTypeDescription(typeDescription)
                .setYear(year)
                .setSource(source)
                .setAbstract(abstractStr)
                .setVolume(volume)
                .setPages(pages)
                .setNotes(notes)
                .setIssue(issue)
                .setStarred(starred)
                .setAuthored(authored)
                .setRead(read)
                .setTrashed(trashed);
        // Only a recognised state replaces the Builder's CONFIRMED default, so an unknown value
        // reads as CONFIRMED here, unlike in the parcel path.
        if (state != null) {
            builder.setMetadataState(state);
        }
        return builder.build();
    }
}
