/*
 * Runs a full-text search over library documents and returns the matches ranked by where the terms
 * hit. SearchFilter turns the user's words into an FTS MATCH selection. setProjection adds columns
 * computed from the FTS offsets() output, and SearchSortOrder orders and limits rows by those
 * columns in SQL. getCursor then copies the rows into a MatrixCursor re-sorted by a score computed
 * from each row's offsets string, and closes the original cursor.
 */
package com.evmetor.content.cursorProvider.documents;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evmetor.content.cursorProvider.Filter;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.util.ArrayBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ScoredRow;

public class DocumentSearchCursorProvider
    extends SqlQueryCursorProvider {

    /**
     * Created with an empty query, so until setSearchQuery gets text its selection is "0" and the
     * search returns no rows.
     */
    private SearchFilter searchFilter = new SearchFilter();

    public DocumentSearchCursorProvider() {
        addFilters(searchFilter);
        this.setSortOrder(new SearchSortOrder(true));
    }

    @Override
    public Uri getContentUri() {
        return EvmetorContentProvider.LIBRARY_FTS_CONTENT_URI;
    }

    @Override
    public Cursor getCursor(Context context) {
        Cursor superCursor = super.getCursor(context);

        Cursor returnedCursor;
        if (searchFilter != null) {
            returnedCursor = sortCursorByOffsets(superCursor);
            // The MatrixCursor copy has no notification URI of its own; setting the FTS URI lets
            // observers registered on the returned cursor hear of changes to the indexed
            // documents.
            returnedCursor.setNotificationUri(context.getContentResolver(), getContentUri());
        } else {
            returnedCursor = superCursor;
        }

        return returnedCursor;
    }

    @Override
    public void setProjection(String[] projection) {
        if (searchFilter != null) {
            // offsets_length counts the spaces in the offsets string, so it grows with the number
            // of matches (four numbers per match). first_column is the string's first two
            // characters, which begin with the matching column number. SearchSortOrder sorts on
            // both, and the "offsets" column is read back by sortCursorByOffsets.
            projection = new ArrayBuilder<String>()
                    .append(projection)
                    .append("(length(offsets(documents_fts_table))) - length(replace(offsets(documents_fts_table),' ' ,'')) as offsets_length")
                    .append("substr(offsets(documents_fts_table), 1, 2) as first_column")
                    .append("offsets(documents_fts_table) as offsets")
                    .toArray(String.class);
        }

        super.setProjection(projection);
    }

    /**
     * Returns a new Cursor sorted by the offsets.
     */
    private Cursor sortCursorByOffsets(Cursor cursor) {
        // Every value is copied with getString, so the result holds strings or nulls whatever the
        // source column type; an input with no rows yields an empty cursor with the same columns.
        MatrixCursor sortedCursor = new MatrixCursor(cursor.getColumnNames());

        int numColumns = cursor.getColumnCount();
        int offsetColumnIndex = cursor.getColumnIndex("offsets");
        if (cursor.moveToFirst()) {
            List<ScoredRow> offsetSortedRows = new ArrayList<ScoredRow>();
            do {
                Object[] row = new Object[numColumns];
                for (int i = 0; i < numColumns; ++i) {
                    row[i] = cursor.getString(i);
                }

                offsetSortedRows.add(new ScoredRow(row, computeOffsetsScore(cursor.getString(offsetColumnIndex))));
            } while (cursor.moveToNext());

            // Order comes from ScoredRow's comparison of the scores computed by
            // computeOffsetsScore.
            Collections.sort(offsetSortedRows);
            for (int i = 0; i < offsetSortedRows.size(); ++i) {
                sortedCursor.addRow(offsetSortedRows.get(i).values);
            }
        }

        // The input cursor is closed whether or not it had rows, so callers must use only the
        // returned copy.
        cursor.close();

        return sortedCursor;
    }


    /**
     * Each match adds twice (10 minus its column number), but a match directly after a column-3
     * match adds nothing for its column. Each column-0 match also adds 11 minus its byte offset
     * capped at 10. For "3 0 5 4 0 1 2 3": the first match scores 2*7 = 14 and sets titleFound;
     * the second is column 0, adds 0 for its column and 10-2+1 = 9; total 23.
     */
    private int computeOffsetsScore(String offsetsString) {
        int score = 0;

        // Offsets are separated by spaces, with each group of four containing:
        // - Column: number of matching column
        // - Term: number of matching term (ignored)
        // - Offset: offset in bytes within column
        // - Length of match in bytes (ignored)
        String[] offsets = offsetsString.split(" ");

        boolean titleFound = false;
        int userOffsetScore = 0;
        for (int i = 0; i < offsets.length; i += 4) {
            int offsetColumnIndex = Integer.valueOf(offsets[i]);
            final int offsetColumnValue = 10 - offsetColumnIndex;

            int offsetPosition = Integer.valueOf(offsets[i + 2]);
            // Capping at 10 keeps the column-0 bonus between 1 and 11 for offsets of zero or more.
            offsetPosition = offsetPosition > 10 ? 10 : offsetPosition;

            if (offsetColumnIndex == 0) {
                userOffsetScore += 10 - offsetPosition + 1;
            }

            int colScore = titleFound ?  0 : offsetColumnValue;
            score += (colScore * 2);

            titleFound = offsetColumnIndex == 3;
        }

        score += userOffsetScore;

        return score;
    }

    public CharSequence getSearchQuery() {
        return searchFilter != null ? searchFilter.getSearchQuery() : null;
    }

    public void setSearchQuery(String searchQuery) {
        if (searchFilter != null) {
            searchFilter.setSearchQuery(searchQuery);
        }
    }

    /**
     * This filter allows to obtain an SQL clause to search documents using the
     * Full Text Search functionality.
     */
    public static class SearchFilter
            extends Filter {

        /**
         * Written into SearchSortOrder's SQL, capping the rows the query returns at this many.
         */
        public static final int SEARCH_RESULTS_LIMIT = 100;

        private String query;
        private String searchQuery;
        private String selection;
        private String[] selectionArgs;

        /**
         * Builds a new SearchFilter with an empty query
         */
        public SearchFilter() {
            this("");
        }

        public SearchFilter(String query) {
            setSearchQuery(query);
        }

        @Override
        public String getSelection(Context context) {
            return selection;
        }

        @Override
        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        @Override
        public String toString() {
            return "SearchFilter{" + ", getCursor='" + query + '\'' + '}';
        }

        public CharSequence getSearchQuery() {
            return searchQuery;
        }

        public synchronized void setSearchQuery(String searchQuery) {
            this.query = searchQuery;

            if (TextUtils.isEmpty(searchQuery)) {
                // The selection "0" is false for every row, so an empty query returns no documents
                // rather than all of them.
                selection = "0";
                selectionArgs = null;
            } else {
                this.searchQuery = searchQuery;
                selection = "documents_fts_table MATCH ?";
                // The match expression is bound as an argument, not spliced into the selection
                // text.
                selectionArgs = new String[] { buildMatchQuery(this.searchQuery) };
            }
        }

        /**
         * For "foo-bar" the punctuation pass gives "foo bar", and each word adds six prefix
         * clauses: "source:foo* OR tags:foo* OR ... OR year:bar*", twelve clauses in all. Input
         * with no letters, digits or separators left yields an empty string.
         */
        private String buildMatchQuery(String query) {
            // Remove any punctuation.
            query = query.replaceAll("[^\\p{L}\\p{Z}0-9]", " ");

            // Search for each query word at the start of a token. Construct a query string with parameterized format strings and values.
            StringBuilder queryFormat = new StringBuilder();
            ArrayBuilder<String> queryArgs = new ArrayBuilder<String>();

            String[] splitQueries = query.split(" ");
            for (String splitQuery : splitQueries) {
                // Consecutive spaces, including those left where punctuation was removed, split
                // into empty strings that are skipped here.
                if (TextUtils.isEmpty(splitQuery)) {
                    continue;
                }

                // Each %s is later filled from queryArgs in append order, so every clause and its
                // word are added together; the punctuation pass leaves no % in the words.
                appendClause(queryFormat, queryArgs, "source:%s*", splitQuery);
                appendClause(queryFormat, queryArgs, "tags:%s*", splitQuery);
                appendClause(queryFormat, queryArgs, "title:%s*", splitQuery);
                appendClause(queryFormat, queryArgs, "authors:%s*", splitQuery);
                appendClause(queryFormat, queryArgs, "abstract:%s*", splitQuery);
                appendClause(queryFormat, queryArgs, "year:%s*", splitQuery);
            }

            // Replace each occurrence of %s in the query string with the corresponding query word
            return String.format(queryFormat.toString(), (Object[]) queryArgs.toArray(String.class));
        }

        private void appendClause(StringBuilder queryStrBuilder, ArrayBuilder<String> queryArgsBuilder, String clause, String queryWord) {
            // " OR " goes only between clauses, so the expression never begins with it.
            if (queryStrBuilder.length() != 0) {
                queryStrBuilder.append(" OR ");
            }

            queryStrBuilder.append(clause);
            queryArgsBuilder.append(queryWord);
        }
    }

    public static class SearchSortOrder extends com.evmetor.content.cursorProvider.SortOrder {

        public SearchSortOrder(boolean ascending) {
            super(ascending);
        }

        @Override
        public String getSqlSortOrder() {
            // Sorts on the computed columns added in setProjection, so they must be in the
            // projection; the row limit rides at the end of the ORDER BY text.
            return "offsets_length desc, first_column asc LIMIT + " + SearchFilter.SEARCH_RESULTS_LIMIT;
        }

        @Override
        public Type getType() {
            return Type.DOC_SEARCH;
        }
    }
}
