/*
 * Loads the sorted tag strings of one document. load passes resources and resolver to
 * loadTagsForDocument, which selects tag rows whose fk_document_local_id equals the last path
 * segment of the URI and hands the cursor to TagsListFactory to build the list. Changes to the
 * document URI or to any document tag reload it.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.TagsListFactory;

import java.util.List;

public class TagsForDocumentsLoader extends CustomAsyncTaskLoader<List<String>> {

    public final Uri uri;

    public TagsForDocumentsLoader(Context context, Uri uri) {
        super(context);

        this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, true, observer);
    }

    @Override
    public void releaseResources(List<String> data) {

    }

    @Override
    public List<String> load() {
        return loadTagsForDocument(getContext().getResources(), getContext().getContentResolver(), uri);
    }

    public static List<String> loadTagsForDocument(Resources resources, ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI,
                    new String[]{
                            "tag",
                    },
                    "fk_document_local_id=?",
                    new String[]{String.valueOf(uri.getLastPathSegment())},
                    "tag ASC"
            );
            // The factory reads the still-open cursor, so it must finish before the finally block
            // closes it.
            return new TagsListFactory().createTagsList(cursor, resources);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
