/*
 * Orders documents by created in the chosen direction, then by ascending title to break ties. For
 * example, descending yields created DESC, documents_table.title COLLATE NOCASE ASC.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class CreationDateSortOrder extends SortOrder {
	public final SortOrder tieBreakSortOrder = new DocumentTitleSortOrder(true);
	
	public CreationDateSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		return "created "
			+ (isAscending() ? "ASC" : "DESC")
			+ ", "
			+ tieBreakSortOrder.getSqlSortOrder();
	}

	@Override
	public Type getType() {
		return Type.DOC_CREATION_DATE;
	}

}
