/*
 * Describes how document lists are sorted: each subclass gives its Type and SQL ORDER BY text,
 * while this base holds the direction, equality, hashing and Parcel support. Parceling writes only
 * the type ordinal and the direction. CREATOR rebuilds an object of the right subclass through
 * create, so any fields beyond those two do not survive a round trip.
 */
package com.evmetor.content.cursorProvider;

import android.os.Parcel;
import android.os.Parcelable;

import com.evmetor.content.cursorProvider.documents.sort_order.CreationDateSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentReadUnreadSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.DocumentTitleSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.FirstAuthorSurnameSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.InsertionSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.PublicationYearSortOrder;
import com.evmetor.content.cursorProvider.documents.sort_order.RecentlyReadSortOrder;

public abstract class SortOrder implements Parcelable {

    public boolean ascending;

    public SortOrder(boolean ascending) {
        this.ascending = ascending;
    }

    public final boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public abstract Type getType();

    public abstract String getSqlSortOrder();

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written first and read first by createFromParcel; reordering or inserting
        // Type constants changes what values that are already parceled mean.
        dest.writeInt(getType().ordinal());
        dest.writeInt(isAscending() ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof SortOrder)) {
            return false;
        }

        SortOrder sortOrder = (SortOrder) o;

        // Compares only type and direction, so two objects of different classes that report the
        // same Type and direction are equal.
        return getType() == sortOrder.getType() && isAscending() == sortOrder.isAscending();
    }

    @Override
    public int hashCode() {
        // Descending adds 1 to the ordinal times 1000: DOC_PUBLICATION_YEAR, ordinal 2, gives 2000
        // ascending and 2001 descending.
        return getType().ordinal() * 1000 + (isAscending() ? 0 : 1);
    }

    public static final Parcelable.Creator<SortOrder> CREATOR
            = new Parcelable.Creator<SortOrder>() {
        public SortOrder createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the type ordinal is read before the
            // direction, matching writeToParcel; a value above zero means ascending.
            return create(Type.values()[in.readInt()], in.readInt() > 0 ? true : false);
        }

        public SortOrder[] newArray(int size) {
            return new SortOrder[size];
        }
    };

    public static SortOrder create(Type type, boolean ascending) {

        SortOrder result;

        // DOC_INSERTION is built without the ascending flag; DOC_SEARCH has no case, so it reaches
        // the default, which throws IllegalArgumentException.
        switch (type) {
            case DOC_TITLE:
                result = new DocumentTitleSortOrder(ascending);
                break;
            case DOC_FIRST_AUTHOR_SURNAME:
                result = new FirstAuthorSurnameSortOrder(ascending);
                break;
            case DOC_PUBLICATION_YEAR:
                result = new PublicationYearSortOrder(ascending);
                break;
            case DOC_CREATION_DATE:
                result = new CreationDateSortOrder(ascending);
                break;
            case DOC_RECENTLY_READ:
                result = new RecentlyReadSortOrder(ascending);
                break;
            case DOC_INSERTION:
                result= new InsertionSortOrder();
                break;
            case DOC_READ_UNREAD:
                result = new DocumentReadUnreadSortOrder(ascending);
                break;
            default:
                throw new IllegalArgumentException("Cannot recreate " +  SortOrder.class.getSimpleName());
        }

        return result;
    }

    public static enum Type {

        /**
         * Constant order matters, because ordinals are stored in parcels and feed hashCode.
         */
        DOC_TITLE("Title sort order "),
        DOC_FIRST_AUTHOR_SURNAME("Author sort order "),
        DOC_PUBLICATION_YEAR("Publication year sort order "),
        DOC_CREATION_DATE("Creation date sort order "),
        DOC_RECENTLY_READ("Recently read sort order "),
        DOC_INSERTION("Insertion sort order "),
        DOC_READ_UNREAD("Read unread sort order "),
        DOC_SEARCH("Search sort order ");

        public final String label;

        private Type(String label) {
            this.label = label;
        }

        public String getName() {
            return label;
        }
    }
}
