/*
 * Loads the tags of all documents through the same TagsListFactory path used for a single
 * document. load calls loadTags, which queries the whole tags table in tag order with the
 * factory's projection and builds the list from the cursor before closing it. Any change under the
 * document tags URI triggers a reload.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.TagsListFactory;

import java.util.List;

public class TagsLoader extends CustomAsyncTaskLoader<List<String>> {

    public TagsLoader(Context context) {
        super(context);
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, true, observer);
    }

    @Override
    public void releaseResources(List<String> data) {

    }

    @Override
    public List<String> load() {
        return loadTags(getContext().getContentResolver(), getContext().getResources());
    }

    public static List<String> loadTags(ContentResolver contentResolver, Resources resources) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI,
                    TagsListFactory.PROJECTION,
                    null,
                    null,
                    "tag ASC"
            );
            return new TagsListFactory().createTagsList(cursor, resources);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
