/*
 * Stores the chosen sort order in SharedPreferences as its type's ordinal plus a direction flag.
 * On load it rebuilds the order through SortOrder.create.
 */
package com.evmetor.content.cursorProvider.documents.sort_order;

import android.content.SharedPreferences;

import com.evmetor.content.cursorProvider.SortOrder;

public class SortOrderPersistor {

	public final SharedPreferences preferences;

	public SortOrderPersistor(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	public SortOrder loadSelectedSortOrder() {
		final int sortOrderTypeOrdinal = preferences.getInt("sortOrderTypeOrdinal", -1);
		final boolean isAscending;
		// A missing ordinal, which reads as the default -1, yields null without the direction
		// being read.
		if (sortOrderTypeOrdinal == -1) {
			return null;
		}
		isAscending = preferences.getBoolean("sortOrderIsAscendingCode", false);

		// Relies on Type's declaration order matching the order at save time; an ordinal outside
		// values() throws ArrayIndexOutOfBoundsException.
		SortOrder.Type sortType = SortOrder.Type.values()[sortOrderTypeOrdinal];
		return SortOrder.create(sortType, isAscending);
	}

	public void saveSelectedSortOrder(SortOrder sortOrder) {
		preferences.edit()
				.putInt("sortOrderTypeOrdinal", sortOrder.getType().ordinal())
				.putBoolean("sortOrderIsAscendingCode", sortOrder.isAscending())
				.apply();
	}
}
