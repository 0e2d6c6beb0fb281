/*
 * Orders documents by title, ignoring case, in the chosen direction. The other sort orders here
 * reuse it in ascending order as their tie-breaker.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class DocumentTitleSortOrder extends SortOrder {
	public DocumentTitleSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		return "documents_table.title COLLATE NOCASE " + (isAscending() ? "ASC" : "DESC");
	}

	@Override
	public Type getType() {
		return Type.DOC_TITLE;
	}

}
