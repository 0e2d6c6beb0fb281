/*
 * Orders documents by the authors column, ignoring case, then by ascending title when the authors
 * match. For example, ascending gives authors COLLATE NOCASE ASC, documents_table.title COLLATE
 * NOCASE ASC.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class FirstAuthorSurnameSortOrder extends SortOrder {
	public final SortOrder tieBreakSortOrder = new DocumentTitleSortOrder(true);
	
	public FirstAuthorSurnameSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		return "authors COLLATE NOCASE " + (isAscending() ? "ASC" : "DESC") 
			+ ", "
			+ tieBreakSortOrder.getSqlSortOrder();
	}

	@Override
	public Type getType() {
		return Type.DOC_FIRST_AUTHOR_SURNAME;
	}

}
