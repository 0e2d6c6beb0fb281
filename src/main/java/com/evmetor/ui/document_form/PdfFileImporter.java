package com.evmetor.ui.document_form;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.sync.DocumentFileNameGenerator;
import com.evmetor.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Copies a pdf file provided in document form screen to the evmetor local storage. It also inserts the file metadata
 * in evmetor local database
 */
public class PdfFileImporter {
    private final Context context;
    private final DocumentFileNameGenerator fileNameGenerator;

    public PdfFileImporter(Context context){
        this.context = context;
        // getWritableDatabase may create or upgrade the database, so constructing this does disk
        // work.
        this.fileNameGenerator = new DocumentFileNameGenerator(EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase());
    }

    /**
     * Inserts the file metadata in evmetor local database and copies the file provided to evmetor local storage
     * in a form suitable for its retrieval tied to the provided document record.
     *
     * @param documentUri Uri of the document record to which the file will be tied.
     * @param fileUri Uri of the file to be inserted to evmetor local database.
     * @return Uri addressing the file record in evmetor local database
     * @throws DuplicatedFileForDocumentException if there is already a file in the local database with the same hash and tied to the same document
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public Uri insertFileMetadataLocally(Uri documentUri, Uri fileUri)
            throws DuplicatedFileForDocumentException, IOException, NoSuchAlgorithmException {

        // The document Uri must end in the numeric local id; otherwise parseLong throws
        // NumberFormatException.
        long documentId = Long.parseLong(documentUri.getLastPathSegment());
        String pdfMimetype = "application/pdf";
        // Each read consumes its stream, so hashing, sizing and copying each open the file anew.
        String sha1Hash = FileUtils.getStreamSha1(context.getContentResolver().openInputStream(fileUri));
        int fileSize = FileUtils.getStreamSize(context.getContentResolver().openInputStream(fileUri));

        // Checked before copying, so a rejected duplicate leaves no copied file and no record.
        checkNotDuplicate(documentId, sha1Hash);

        String finalFileName = fileNameGenerator.createPhysicalFileNamesFile(documentId, pdfMimetype);

        // copy file
        File pdfFolder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        File pdfFile = new File(pdfFolder, finalFileName);
        // Copied before the record is inserted, so if copying throws, no row refers to the file.
        FileUtils.copyInputStreamToFile(context.getContentResolver().openInputStream(fileUri), pdfFile);

        Uri fileUriInDB = insertFileRecord(documentId, pdfMimetype, sha1Hash, fileSize, finalFileName);

        return fileUriInDB;
    }

    private void checkNotDuplicate(long documentId, String sha1Hash) throws DuplicatedFileForDocumentException {
        Cursor cursor = null;
        try {
            // Only the row count is used, so no columns are requested.
            cursor = context.getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI,
                    new String[]{},
                    "fk_document_local_id =? AND file_hash =?",
                    new String[]{String.valueOf(documentId), sha1Hash},
                    null);
            if(cursor.getCount() > 0){
                throw new DuplicatedFileForDocumentException(documentId, sha1Hash);
            }
        } finally {
            if(cursor != null) cursor.close();
        }
    }

    private Uri insertFileRecord(long documentId, String pdfMimetype, String sha1Hash, int fileSize, String finalFileName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("file_size", fileSize);
        contentValues.put("mime_type", pdfMimetype);
        contentValues.put("file_hash", sha1Hash);
        contentValues.put("fk_document_local_id", documentId);
        contentValues.put("file_system_name", finalFileName);
        contentValues.put("download_progress", 101);
        // file_name holds the hash code of the generated file name as a decimal string.
        contentValues.put("file_name", String.valueOf(finalFileName.hashCode()));
        return context.getContentResolver().insert(EvmetorContentProvider.FILES_CONTENT_URI, contentValues);
    }

    public static class DuplicatedFileForDocumentException extends Exception{
        public DuplicatedFileForDocumentException(long documentId, String sha1Hash) {
            super("The file with hash " + sha1Hash + " already exists for the document with id " + documentId);
        }
    }
}
