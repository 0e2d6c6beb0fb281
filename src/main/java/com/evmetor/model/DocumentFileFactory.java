/*
 * Builds a DocumentFile from the current row of an Android Cursor, reading each column only when
 * the query returned it and otherwise using 0 or null; the projection lists the columns a query
 * over the files table should select.
 */
package com.evmetor.model;

import android.database.Cursor;

public class DocumentFileFactory {
    public static final String[] DOCUMENT_FILE_PROJECTION = {
            "files_table._file_id",
            "fk_document_local_id",
            "file_remote_id",
            "file_name",
            "mime_type",
            "file_size",
            "file_system_name",
            "file_hash",
            "download_progress",
    };
    /**
     * Present when Cursor.getColumnIndex finds the name, since it returns -1 otherwise.
     */
    public final boolean hasColumn(Cursor cursor, final String key) {
        return cursor.getColumnIndex(key) >= 0;
    }
    /**
     * Unlike the annotation factory there is no empty-cursor check, so the cursor must already sit
     * on a row.
     */
    public DocumentFile createDocumentFile(Cursor cursor) {
        long id = hasColumn(cursor, "_file_id") ? cursor.getLong(cursor.getColumnIndex("_file_id")) : 0;
        String remoteId = hasColumn(cursor, "file_remote_id") ? cursor.getString(cursor.getColumnIndex("file_remote_id")) : null;
        String mimeType = hasColumn(cursor, "mime_type") ? cursor.getString(cursor.getColumnIndex("mime_type")) : null;
        String fileName = hasColumn(cursor, "file_name") ? cursor.getString(cursor.getColumnIndex("file_name")) : null;
        String fileHash = hasColumn(cursor, "file_hash") ? cursor.getString(cursor.getColumnIndex("file_hash")) : null;
        int fileSize = hasColumn(cursor, "file_size") ? cursor.getInt(cursor.getColumnIndex("file_size")) : 0;
        String physicalName = hasColumn(cursor, "file_system_name") ? cursor.getString(cursor.getColumnIndex("file_system_name")) : null;
        // download_progress is read as text and parsed below: a null or absent value leaves the
        // state null, "42" becomes 42, and non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        final String downloadProgress = hasColumn(cursor, "download_progress") ? cursor.getString(cursor.getColumnIndex("download_progress")) : null;
        // A missing document link falls back to 0L.
        final long documentId = hasColumn(cursor, "fk_document_local_id") ? cursor.getLong(cursor.getColumnIndex("fk_document_local_id")) : 0L;

        return DocumentFile.getBuilder()
                .setLocalId(id)
                .setRemoteId(remoteId)
                .setMimeType(mimeType)
                .setFileName(fileName)
                .setFileHash(fileHash)
                .setFileSize(fileSize)
                .setPhysicalName(physicalName)
                .setDownloadState(downloadProgress != null ? Integer.parseInt(downloadProgress) : null)
                .setDocumentLocalId(documentId)
                .build();
    }
}
