/*
 * Loads a document's identifier key/value pairs into a sorted map. load hands the context's
 * resolver and resources to the static loadIdentifiersForDocument, which selects identifier rows
 * by the document ID taken from the URI, cuts each value to a configured maximum length and
 * collects the pairs. Observers on both the document URI and the whole identifiers table reload
 * the map when either changes.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.util.PlatformUtils;

import java.util.SortedMap;
import java.util.TreeMap;

public class IdentifiersToDocumentLoader extends CustomAsyncTaskLoader<SortedMap<String, String>> {

    public final Uri uri;

    public IdentifiersToDocumentLoader(Context context, Uri uri) {
        super(context);

        this.uri = uri;
    }

    public static SortedMap<String, String> loadIdentifiersForDocument(ContentResolver contentResolver, Resources resources, Uri uri) {
        Cursor identifiersCursor = null;
        try {
            identifiersCursor = contentResolver.query(
                    EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI,
                    new String[]{
                            "identifier_key",
                            "identifier_value",
                    },
                    "fk_document_id=?",
                    new String[]{uri.getLastPathSegment()},
                    "identifier_key COLLATE NOCASE ASC"
            );

            // The TreeMap orders keys case-sensitively, so the case-insensitive order from the
            // query is not kept; a repeated key keeps the value of its last row.
            SortedMap<String, String> identifiers = new TreeMap<>();

            if (identifiersCursor.moveToFirst()) {
                // The length limit is only read when at least one row exists, so an empty result
                // costs no resource lookup.
                int maxIdentifiersLength = resources.getInteger(R.integer.document_max_length_doc_identifier);

                do {
                    String key = identifiersCursor.getString(identifiersCursor.getColumnIndex("identifier_key"));
                    String value = PlatformUtils.limitStringLengthAndClean(identifiersCursor.getString(
                                    identifiersCursor.getColumnIndex("identifier_value")),
                            maxIdentifiersLength);

                    identifiers.put(key, value);
                } while (identifiersCursor.moveToNext());
            }

            return identifiers;
        } finally {
            // Closing in finally releases the cursor even if reading a row throws; the null check
            // covers a query that threw before assignment.
            if (identifiersCursor != null) {
                identifiersCursor.close();
            }
        }
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI, true, observer);
    }

    @Override
    public void releaseResources(SortedMap<String, String> data) {

    }

    @Override
    public SortedMap<String, String> load() {
        return loadIdentifiersForDocument(getContext().getContentResolver(), getContext().getResources(), uri);
    }
}
