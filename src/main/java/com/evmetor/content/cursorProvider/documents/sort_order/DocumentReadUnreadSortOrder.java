package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class DocumentReadUnreadSortOrder extends SortOrder {
	public final DocumentTitleSortOrder tieBreakSortOrder = new DocumentTitleSortOrder(true);

	public DocumentReadUnreadSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		// The direction is inverted: ascending sorts read DESC. The title tie break stays
		// ascending either way.
		return "documents_table.read COLLATE NOCASE " + (isAscending() ? "DESC" : "ASC")
				+ ", "
				// append "tie break" sort order on document title which 
				// will be used when read statuses are equal
				+ tieBreakSortOrder.getSqlSortOrder();
	}

	@Override
	public Type getType() {
		return Type.DOC_READ_UNREAD;
	}
}
