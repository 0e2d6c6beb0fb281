package unnamed;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.evmetor.util.ArrayBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds full-text search queries over the documents FTS table, matching each search term as a
 * prefix, and ranks the results by their match offsets.
 */
public class FullTextSearchHelper {

    public final SQLiteQueryBuilder queryBuilder;

    public FullTextSearchHelper() {
        queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("documents_fts_table");
    }

    public static class RankedRow implements Comparable<Object> {
        //DB stored values
        public Object[] values;
        public int rank;

        public RankedRow(Object[] values, int rank) {
            this.values = values;
            this.rank = rank;
        }

        @Override
        public int compareTo(Object another) {
            // Reversed subtraction, so higher rank sorts first.
            return ((RankedRow) another).rank - this.rank;
        }
    }

    /**
     * Each clause's %s and its arg are appended together, so their order lines up for the final
     * String.format.
     */
    public final void appendClause(StringBuilder stringBuilder, ArrayBuilder<String> argValuesBuilder, String clause, String arg) {
        // If we added some condition we need to add an OR operator
        if (stringBuilder.length() != 0) {
            stringBuilder.append(" OR ");
        }
        stringBuilder.append(clause);
        argValuesBuilder.append(arg);
    }

    public String search(String[] projection, String query) {
        return searchOrdered(projection, query, "offsets_length DESC, first_column  ASC");
    }

    /**
     * offsets() yields four space-separated integers per match. offsets_length counts the spaces,
     * so rows with more matches sort first; first_column is the first two characters of that text.
     */
    public String searchOrdered(String[] projection, String query, String orderBy) {
        // modify the query to handle the columns that are being ranked on
        final String[] ftsProjection = new ArrayBuilder<String>()
                .append(projection)
                .append("offsets(documents_fts_table) as offsets")
                .append("(length(offsets(documents_fts_table))) - length(replace(offsets(documents_fts_table),' ' ,'')) as offsets_length")
                .append("substr(offsets(documents_fts_table), 1, 2) as first_column")
                .toArray(String.class);
        // buildMatchExpression keeps only letters, separators and digits, so no quote reaches this
        // literal.
        final String where = "documents_fts_table MATCH '" + buildMatchExpression(query) + "'";
        final String limit = String.valueOf(100);
        return queryBuilder.buildQuery(ftsProjection, where, null, null, orderBy, limit);
    }

    /**
     * Sort the cursor by order of most relevances
     * @param c the unordered cursor (with a column of "offsets"); it is closed by this method
     * @return a new cursor with the rows of the provided one, ordered by the rank computed from the offsets column
     */
    public Cursor sortByOffsets(Cursor c) {
        MatrixCursor matrixCursor = new MatrixCursor(c.getColumnNames());
        int numberOfColumns = c.getColumnCount();
        int colum_Offsets = c.getColumnIndex("offsets");
        if (c.moveToFirst()) {
            List<RankedRow> rankedRows = new ArrayList<RankedRow>();
            do {
                Object[] values = new Object[numberOfColumns];
                for (int j = 0; j < numberOfColumns; j++) {
                    // Every column is copied as a string, so the new cursor loses the original
                    // column types.
                    values[j] = c.getString(j);
                }
                int rank = computeRank(c.getString(colum_Offsets));
                rankedRows.add(new RankedRow(values, rank));
            } while (c.moveToNext());
            // The sort is stable, so rows with equal rank keep their query order.
            Collections.sort(rankedRows);
            for (int i = 0; i < rankedRows.size(); i++) {
                matrixCursor.addRow(rankedRows.get(i).values);
            }
        }
        // The source cursor is closed even when it has no rows.
        c.close();
        return matrixCursor;
    }

    /**
     * Each match adds (10 - column) * 2, unless it follows a column 3 match; column 0 matches also
     * add 11 - min(offset, 10). Example "0 0 3 5 2 1 0 4": 8 + 20 + 16 = 44.
     */
    public final int computeRank(String offsets) {
        String[] offsetValues = offsets.split(" ");
        int rank = 0;
        int match_first_pos_rank = 0;
        boolean previousMatchOnColumnThree = false;
        // Steps over groups of four (column, term, byte offset, size); offsets must hold whole
        // groups.
        for (int i = 0; i < offsetValues.length; i += 4) {
            int matchedColumn = Integer.valueOf(offsetValues[i]); // index of the matched column
            // Lower column indexes rank higher
            int columnRank = 10 - matchedColumn;
            int first_match_pos_column = Integer.valueOf(offsetValues[i + 2]);
            if (first_match_pos_column > 10) {
                first_match_pos_column = 10;
            }

            //first word matching
            match_first_pos_rank += matchedColumn == 0 ? 10 - first_match_pos_column + 1 : 0;
            // A match directly following a match on column 3 adds no column rank
            if (previousMatchOnColumnThree) {
                columnRank = 0;
            }
            rank += columnRank * 2;
            previousMatchOnColumnThree = matchedColumn == 3;
        }

        //total rank;
        return match_first_pos_rank + rank;
    }

    /**
     * Example: "foo-bar" becomes "source:foo* OR tags:foo* OR ... OR year:bar*"; an empty query
     * gives an empty string.
     */
    public final String buildMatchExpression(String query) {
        //match any character that is not a Unicode Letter or Unicode Separator or digit
        final String FILTER_DIGITS_CHARS = "[^\\p{L}\\p{Z}0-9]";
        final String SPACE = " ";
        String formattedQuery = query;
        //Clean up the query
        formattedQuery = formattedQuery.replaceAll(FILTER_DIGITS_CHARS, SPACE);
        ArrayBuilder<String> argValuesBuilder = new ArrayBuilder<>();
        //Split the query
        final StringBuilder whereFilterBuilder = new StringBuilder();
        // Runs of separators leave empty tokens, which the loop skips.
        String[] queryTokens = formattedQuery.split(SPACE);
        for (String token : queryTokens) {
            if (!TextUtils.isEmpty(token)) {
                //Match on source
                appendClause(whereFilterBuilder, argValuesBuilder, "source:%s*", token);
                //or match on tags
                appendClause(whereFilterBuilder, argValuesBuilder, "tags:%s*", token);
                //or match on title
                appendClause(whereFilterBuilder, argValuesBuilder, "title:%s*", token);
                //or authors
                appendClause(whereFilterBuilder, argValuesBuilder, "authors:%s*", token);
                // or matching in abstract
                appendClause(whereFilterBuilder, argValuesBuilder, "abstract:%s*", token);
                //or matching in year
                appendClause(whereFilterBuilder, argValuesBuilder, "year:%s*", token);
            }
        }
        return String.format(whereFilterBuilder.toString(), (Object[]) argValuesBuilder.toArray(String.class));
    }
}
