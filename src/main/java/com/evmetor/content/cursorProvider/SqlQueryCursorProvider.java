/*
 * Base for providers that run one ContentResolver query against a URI chosen by a subclass. The
 * query combines the shared projection, a list of filters joined with AND, and an optional sort
 * order. All query inputs are captured together under the object lock before querying, so setters
 * called from other threads cannot leave the selection and its arguments mismatched.
 */
package com.evmetor.content.cursorProvider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.content.NullCursor;
import com.evmetor.util.ArrayBuilder;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SqlQueryCursorProvider extends CursorProvider {

    public abstract Uri getContentUri();

    public SortOrder sortOrder;

    public final List<Filter> filters = new ArrayList<Filter>();

    public synchronized void addFilters(Filter... filter) {
        Collections.addAll(filters, filter);
    }

    @Override
    public final Cursor get(Context context) {

        final Uri uri;
        final String[] projection;
        final String[] selectionArgs;
        final String selection;
        final String sortOrder;

        synchronized (this) {
            uri = getContentUri();
            projection = getProjection();
            // Args and selection both walk filters in list order, so the n-th placeholder lines up
            // with the n-th argument.
            selectionArgs = buildSelectionArgs(filters);
            selection = buildSelection(context, filters);
            sortOrder = this.sortOrder != null ? this.sortOrder.getSqlSortOrder() : null;
        }

        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RuntimeException e) {
            // Debuggable builds rethrow; other builds record the failure with New Relic and hand
            // back a NullCursor carrying the requested projection instead of failing.
            if (PlatformUtils.isAppDebbugable(context)) {
                throw e;
            } else {
                NewRelic.recordHandledException(e);
                return new NullCursor(projection);
            }
        }
    }

    public final String[] buildSelectionArgs(List<Filter> filters) {
        ArrayBuilder<String> builder = new ArrayBuilder<String>();
        for (Filter filter : filters) {
            builder.append(filter.getSelectionArgs());
        }

        return builder.toArray(String.class);
    }

    public final String buildSelection(Context context, List<Filter> filters) {
        final StringBuilder selection = new StringBuilder();

        int count = filters.size();

        for (int i = 0; i < count; i++) {

            // Filters A and B give "A AND B"; a single filter gives its fragment alone, and with
            // no filters nothing is appended.
            if (i > 0) {
                selection.append(" AND ");
            }

            selection.append(filters.get(i).getSelection(context));
        }

        return selection.toString();
    }

    public synchronized SortOrder getSortOrder() {
        return sortOrder;
    }

    public synchronized void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
