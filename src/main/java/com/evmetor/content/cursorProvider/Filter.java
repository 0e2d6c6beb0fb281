/*
 * One query condition: a selection fragment and the arguments bound, in order, to its
 * placeholders.
 */
package com.evmetor.content.cursorProvider;

import android.content.Context;

public abstract class Filter {

    public abstract String getSelection(Context context);

    public abstract String[] getSelectionArgs();
}
