/*
 * Orders documents by ascending _document_id whatever direction is wanted, because the constructor
 * always passes true.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import com.evmetor.content.cursorProvider.SortOrder;

public class InsertionSortOrder extends SortOrder {

	public InsertionSortOrder() {
		super(true);
	}

	@Override
	public Type getType() {
		return Type.DOC_INSERTION;
	}

	@Override
	public String getSqlSortOrder() {
		return "documents_table._document_id COLLATE NOCASE ASC";
	}

}
