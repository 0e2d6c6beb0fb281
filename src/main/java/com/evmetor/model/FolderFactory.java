/*
 * Maps the current cursor row to an SDK Folder, taking the id from folder_remote_id and the name
 * from name.
 */
package com.evmetor.model;

import android.database.Cursor;

import com.evmetor.sdk.model.Folder;

public class FolderFactory {
    public static Folder createFolder(Cursor c) {
        String id =    c.getString(c.getColumnIndex("folder_remote_id"));
        String name =  c.getString(c.getColumnIndex("name"));

        return new Folder.Builder()
                .setId(id)
                .setName(name)
                .build();
    }
}
