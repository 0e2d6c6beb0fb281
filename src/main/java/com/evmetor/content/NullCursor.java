/*
 * A MatrixCursor with no rows, for callers that need a cursor rather than null.
 */
package com.evmetor.content;

import android.database.MatrixCursor;

/**
 * An empty cursor, with the given columns or none.
 */
public class NullCursor extends MatrixCursor {

    public NullCursor() {
        this(new String[0]);
    }

    public NullCursor(String[] projection) {
        // A null projection becomes zero columns; the initial capacity is 0 rows.
        super(projection != null ? projection : new String[0], 0);
    }
}
