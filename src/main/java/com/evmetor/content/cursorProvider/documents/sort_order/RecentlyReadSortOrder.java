/*
 * Orders documents by read_position_date in the chosen direction, then by ascending title, and
 * ends the returned text with LIMIT 20.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class RecentlyReadSortOrder extends SortOrder {
	public static final int CONTENTS_FILE_DESCRIPTOR = 4;

	public final SortOrder tieBreakSortOrder = new DocumentTitleSortOrder(true);
	
	public RecentlyReadSortOrder(boolean ascending) {
		super(ascending);
	}

	@Override
	public String getSqlSortOrder() {
		// Because LIMIT 20 is part of the sort string, a query that places it last in its ORDER BY
		// returns at most 20 rows.
		return "read_position_date "
                + (isAscending() ? "ASC" : "DESC")
				+ ", "
				+ tieBreakSortOrder.getSqlSortOrder()
				+ " LIMIT 20";
	}

	@Override
	public Type getType() {
		return Type.DOC_RECENTLY_READ;
	}
}
