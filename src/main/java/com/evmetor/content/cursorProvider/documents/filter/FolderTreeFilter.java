/*
 * Builds a selection that keeps documents whose fk_folder_local_id is a root folder or one of its
 * descendants, down to a set number of levels. getSelection passes the context's ContentResolver
 * to appendFolderIdClause. That method gets the ids from collectFolderIds, which starts the
 * recursive collectFolderTree at rootFolderId with the stored depth. The ids are written into the
 * SQL text, so no selection arguments are used.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.evmetor.content.cursorProvider.Filter;
import com.evmetor.database.EvmetorContentProvider;

import java.util.LinkedList;
import java.util.List;

public class FolderTreeFilter extends Filter {
	public final long rootFolderId;
	public final int depth;
	
	public FolderTreeFilter(long rootFolderId, int depth) {
		super();
		this.rootFolderId = rootFolderId;
		this.depth = depth;
	}

	public final void appendFolderIdClause(StringBuilder sb, ContentResolver contentResolver) {
		sb.append("fk_folder_local_id");
	    sb.append(" IN ");
	    sb.append("(");
	    // Every call re-runs the folder queries, so the clause reflects the folders stored at that
	    // moment.
	    List<Long> ids = collectFolderIds(contentResolver, rootFolderId);
	    final int size = ids.size();
	    for (int i = 0; i < size; i++) {
	        // Each id is quoted as a string literal and joined with commas. With depth 0 the list
	        // holds only the root, giving e.g. fk_folder_local_id IN ('5').
	        sb.append("'");
	        sb.append(String.valueOf(ids.get(i)));
	        sb.append("'");
	        if (i < size - 1) {
	            sb.append(", ");
	        }
	    }
	    sb.append(")");
	}
	
	public final List<Long> collectFolderIds(ContentResolver contentResolver, long rootId) {
		List<Long> result = new LinkedList<>();
		collectFolderTree(contentResolver, result, rootId, this.depth);
		return result;
	}
	
	public final void collectFolderTree(ContentResolver contentResolver, List<Long> result, long folderId,
								   int depth) {

	    // A folder is added before its children, so the root is first. For example, depth 2 from
	    // folder 5 adds 5, then its children, then their children, and goes no deeper.
	    result.add(folderId);
	    // descend into child folders while levels remain
	    if (depth > 0) {
	        final String fields[] = { "_folder_id" };
	        Cursor foldersCursor = contentResolver.query(EvmetorContentProvider.FOLDERS_CONTENT_URI, fields, "parent_local_id = ?", new String[]{String.valueOf(folderId)}, null);
	        // Children are visited depth-first in cursor order. This cursor is closed only after
	        // every child subtree has been collected.
	        if (foldersCursor.moveToFirst()) {
	            do {
	                collectFolderTree(contentResolver, result, foldersCursor.getLong(foldersCursor.getColumnIndex("_folder_id")), depth - 1);
	            } while (foldersCursor.moveToNext());
	        }
	        foldersCursor.close();
	    }
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

	@Override
	public String getSelection(Context context) {
		StringBuilder sb = new StringBuilder();
		appendFolderIdClause(sb, context.getContentResolver());
		return sb.toString();
	}

}
