/*
 * Provider that returns a new NullCursor, built without a projection, on every call instead of
 * running a query.
 */
package com.evmetor.content.cursorProvider;

import android.content.Context;
import android.database.Cursor;

import com.evmetor.content.NullCursor;

public class NullCursorProvider extends CursorProvider {

    @Override
    public Cursor get(Context context) {
        return new NullCursor();
    }
}
