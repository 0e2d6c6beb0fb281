/*
 * Builds a unique file name for a document's stored file from its first author's last name, its
 * year and its title, plus an extension taken from the MIME type. createPhysicalFileNamesFile
 * reads those three fields from documents_table through getDocumentInfo. It then calls
 * buildFileName with a rising counter until isFileNameTaken finds no files_table row with that
 * name. buildFileName joins the parts that are present with " - ", replaces characters unsafe in
 * file names, and cuts the front so the whole name stays within 128 characters.
 */
package com.evmetor.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

@Instrumented
public class DocumentFileNameGenerator {

    public final SQLiteDatabase database;

    public DocumentFileNameGenerator(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Example: author "Smith", year 2001, title "A/B", MIME type "application/pdf" and count 1
     * give "Smith - 2001 - A_B(1).pdf". If all three parts are null, only the suffix remains, such
     * as ".pdf".
     */
    public final String buildFileName(String mimeType, String title, final Integer year, final String
            firstAuthorLastName, int count) {
        String nameSuffix = buildNameSuffix(mimeType, count);
        StringBuilder builder = new StringBuilder();
        if (firstAuthorLastName != null) {
            builder.append(sanitizeFileName(firstAuthorLastName)).append(" - ");
        }
        if (year != null) {
            builder.append(year).append(" - ");
        }
        if (title != null) {
            builder.append(sanitizeFileName(title));
        }
        // Truncate the prename so that prename plus suffix fit in 128 characters
        String prename = builder.toString();
        // Only the front part is cut and the suffix is kept whole, so the counter and the
        // extension are never lost. A 200-character title with suffix ".pdf" keeps its first 124
        // characters.
        String preNamePart = prename.substring(0, Math.min(prename
                .length(), 128 - nameSuffix.length()));
        return preNamePart + nameSuffix;
    }

    /**
     * An increment of 0 adds no counter, so the first candidate is the plain name; increment 2
     * with "text/plain" gives "(2).txt".
     */
    public final String buildNameSuffix(String containedMimeType, int increment) {
        StringBuilder builder = new StringBuilder();
        if (increment > 0) {
            builder.append("(").append(increment).append(")");
        }
        String ext = extensionForMimeType(containedMimeType);
        builder.append(".").append(ext);
        return builder.toString();
    }

    public final String extensionForMimeType(String mimetype) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        if (extension == null) {
            try {
                // When the platform map has no entry, the subtype after the slash is used, so
                // "application/x-foo" gives "x-foo". A string with no slash has indexOf -1 and is
                // kept whole.
                extension = mimetype.substring(mimetype.indexOf('/') + 1, mimetype.length());
            } catch (RuntimeException e) {
                // ignore
            }
        }
        return (extension != null) ? extension : mimetype;
    }

    /**
     * Returns a suggested physical file name for the provided type of file and document with the
     * localDocumentID.
     */
    public String createPhysicalFileNamesFile(long localDocumentId, String mimeType) {
        String ret;
        Object[] documentInfo = getDocumentInfo(localDocumentId);
        String title = (String) documentInfo[0];
        Integer year = (Integer) documentInfo[1];
        String firstAuthorLastName = (String) documentInfo[2];
        int count = 0;
        // count starts at 0 and is post-incremented, so the candidates run name.ext, name(1).ext,
        // name(2).ext and so on until one is not found in files_table.
        do {
            ret = buildFileName(mimeType, title, year, firstAuthorLastName, count++);
        } while (isFileNameTaken(ret));
        return ret;
    }

    public final boolean isFileNameTaken(String fileName) {
        boolean hasData;
        Cursor cursor = null;
        try {
            // No columns are needed, because only the number of matching rows decides the answer.
            String columns[] = {};
            String where = "files_table.file_system_name=?";
            String args[] = new String[]{fileName};
            SQLiteDatabase database = this.database;
            if (database instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.query(database, "files_table", columns, where, args, null, null, null);
            } else {
                cursor = database.query("files_table", columns, where, args, null, null, null);
            }
            hasData = cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return hasData;
    }

    /**
     * Returns title, year and first author last name in that fixed order, which
     * createPhysicalFileNamesFile relies on when it casts by position. Each entry is null when
     * there is no matching row or no value.
     */
    public final Object[] getDocumentInfo(long localDocumentId) {
        Cursor cursor = null;
        String title = null;
        Integer year = null;
        String firstAuthorLastName = null;

        // Get document details to use in file name
        try {

            String columns[] = {
                    "year",
                    "title",
                    "authors",};
            String where = "_document_id =?";
            String[] args = new String[]{String.valueOf(localDocumentId)};
            SQLiteDatabase database = this.database;
            if (database instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.query(database, "documents_table", columns, where, args, null, null, null);
            } else {
                cursor = database.query("documents_table", columns, where, args, null, null, null);
            }

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                title = cursor.getString(cursor.getColumnIndex("title"));
                int year_int = cursor.getInt(cursor.getColumnIndex("year"));
                // A year read as 0 counts as missing, so the name gets no year part.
                year = (year_int != 0) ? year_int : null;
                String author_string = cursor.getString(cursor.getColumnIndex("authors"));
                // Only the first parsed author is used. An empty list leaves the last name null,
                // so the name starts with the year or the title.
                List<Person> authors = PersonFactory.parsePersonsListString(author_string);
                if (!authors.isEmpty()) {
                    firstAuthorLastName = authors.get(0).lastName;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return new Object[]{title, year, firstAuthorLastName};
    }

    /**
     * Each of these ten characters becomes an underscore, so "What?: A/B" becomes "What__ A_B".
     * Callers pass only non-null strings.
     */
    public final String sanitizeFileName(String input) {
        return input.replace("/", "_").replace("\\", "_").replace("?", "_")
                .replace("%", "_").replace("*", "_").replace("|", "_")
                .replace("\"", "_").replace("<", "_").replace(">", "_").replace(":", "_");
    }


}
