/*
 * Loads one Group from a content URI in the background: load passes the context and URI to the
 * static loadGroup, which queries with the group projection and builds a Group from the first row,
 * and any change under the same URI triggers a reload through the registered observer.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.model.GroupFactory;
import com.evmetor.sdk.model.Group;

public class GroupLoader extends CustomAsyncTaskLoader<Group> {

    public final Uri uri;

    public GroupLoader(Context context, Uri uri) {
        super(context);

       this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
    }

    @Override
    public void releaseResources(Group data) {

    }

    @Override
    public Group load() {
       return loadGroup(getContext(), uri);
    }

    public static Group loadGroup(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Group group = null;
        Cursor groupCursor = contentResolver.query(uri, GroupFactory.GROUP_PROJECTION, null, null, null);
        // With no rows the result stays null; if several rows match, only the first is turned into
        // a Group.
        if(groupCursor.moveToNext()) {
            group = GroupFactory.createGroup(groupCursor);
        }
        groupCursor.close();
        return group;
    }
}
