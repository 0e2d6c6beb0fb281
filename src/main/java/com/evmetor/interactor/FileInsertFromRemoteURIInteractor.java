/*
 * Imports a file readable through a content URI as a file of an existing document.
 * doExecuteBlocking takes the document id from the document URI, then hashes and measures the
 * source. It rejects a source that is empty, too large, or already attached to that document by
 * hash, then copies it into the current files folder under a generated name. The row insert and
 * remote push are delegated to the owned FileInsertFromLocalFileInteractor, whose returned URI
 * becomes the result. Every check runs before the copy, so a rejected source is never written to
 * disk.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.DocumentFileNameGenerator;
import com.evmetor.util.FileUtils;

import java.io.File;

public class FileInsertFromRemoteURIInteractor extends Interactor<FileInsertFromRemoteURIInteractor.Params, Uri> {

    /**
     * 262,144,000 bytes (1024*256*1000); a file of exactly this size is already rejected because
     * the check uses >=.
     */
    public static final int MAX_FILE_SIZE = 1024*256*1000;

    public static class Params {

        public final Uri documentUri;
        public final String contentTicket;
        public final Uri fileUri;

        public Params(Uri documentUri, String contentTicket, Uri fileUri) {
            this.documentUri = documentUri;
            this.contentTicket = contentTicket;
            this.fileUri = fileUri;
        }

    }

    /**
     * All three exceptions extend IllegalArgumentException, so they are unchecked and surface as
     * ordinary failures of doExecuteBlocking.
     */
    public static class FileTooBigException extends IllegalArgumentException {

        public FileTooBigException(Uri uri) {
            super("The file with uri " + uri + " is to big ");
        }
    }

    public static class EmptyFileException extends IllegalArgumentException {

        public EmptyFileException(Uri uri) {
            super("The file with uri " + uri + " is zero-length ");
        }
    }

    public static class DuplicatedFileForDocumentException extends IllegalArgumentException {

        public DuplicatedFileForDocumentException(long documentLocalId, String fileHashHex) {
            super("The file with hash " + fileHashHex + " already exists for the document with id " + documentLocalId);
        }
    }

    public static class CallbackAdapter implements Callback<Uri> {
        @Override public void onSuccess(Uri value) {}
        @Override public void onFailure(Exception exception) {}
    }

    public final FileInsertFromLocalFileInteractor localInteractor;
    public final DocumentFileNameGenerator fileNameGenerator;

    public FileInsertFromRemoteURIInteractor(final Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        localInteractor = new FileInsertFromLocalFileInteractor(context, requestsFactory);
        fileNameGenerator = new DocumentFileNameGenerator(EvmetorSQLOpenHelper.getInstance(context).getWritableDatabase());
    }

    /**
     * Throws when any files row already links this document id to this SHA-1 hex; the empty
     * projection is enough because only the row count is read.
     */
    public void checkNotDuplicate(long documentLocalId, String fileHashHex) throws DuplicatedFileForDocumentException {
        Cursor duplicatedFileCursor = null;
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            duplicatedFileCursor = contentResolver.query(
                    EvmetorContentProvider.FILES_CONTENT_URI, new String[0],
                    "fk_document_local_id =? AND file_hash =?",
                    new String[] { String.valueOf(documentLocalId), fileHashHex }, null);
            if (duplicatedFileCursor.getCount() > 0 ) {
                throw new DuplicatedFileForDocumentException(documentLocalId, fileHashHex);
            }
        } finally {
            // Runs whether or not the duplicate exception was thrown, so the cursor is closed on
            // both paths.
            if (duplicatedFileCursor != null) duplicatedFileCursor.close();
        }
    }

    @Override public Uri doExecuteBlocking(Params params) throws Exception {
        // The document URI must end in a numeric id, e.g. a path ending in /42 gives 42; otherwise
        // Long.parseLong throws NumberFormatException.
        long documentLocalId = Long.parseLong(params.documentUri.getLastPathSegment());

        // Each read opens a new stream because the previous one has been consumed; the source is
        // read twice here and a third time for the copy.
        String fileHashSum = FileUtils.getStreamSha1(getContext().getContentResolver().openInputStream(params.fileUri));
        int fileSize = FileUtils.getStreamSize(getContext().getContentResolver().openInputStream(params.fileUri));
        //check if the size is too big
        if(fileSize >= MAX_FILE_SIZE){
            throw new FileTooBigException(params.fileUri);
        }

        if (fileSize == 0) {
            throw new EmptyFileException(params.fileUri);
        }

        checkNotDuplicate(documentLocalId, fileHashSum);

        // The name is generated for the document with a fixed PDF MIME type, which is also the
        // type stored in the row.
        String fileSystemName = fileNameGenerator.createPhysicalFileNamesFile(
                documentLocalId, "application/pdf");

        FileUtils.copyInputStreamToFile(getContext().getContentResolver().openInputStream(params.fileUri),
                new File(EvmetorApplication.getConfigurationManager().getCurrentFilesFolder(), fileSystemName));

        return localInteractor.executeBlocking(
                new FileInsertFromLocalFileInteractor.Params(documentLocalId,
                        "application/pdf", fileHashSum, fileSize,
                        fileSystemName, params.contentTicket));
    }

}
