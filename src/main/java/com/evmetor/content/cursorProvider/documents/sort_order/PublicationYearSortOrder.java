/*
 * Orders documents by year with NOCASE collation in the chosen direction. Ascending title breaks
 * ties between documents with the same year value.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class PublicationYearSortOrder extends SortOrder {
	public final SortOrder tieBreakSortOrder = new DocumentTitleSortOrder(true);
	
	public PublicationYearSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		return "year COLLATE NOCASE " + (isAscending() ? "ASC" : "DESC") 
                + ", "
                + tieBreakSortOrder.getSqlSortOrder();
	}

	@Override
	public Type getType() {
		return Type.DOC_PUBLICATION_YEAR;
	}

}
