/*
 * Serves a two-column Swing table from two synchronized string lists. The row count follows the
 * left list, and column 0 reads the left list while any other column reads the right one.
 */
package unnamed;

import external.sdk.pendo.io.il.mozilla.javascript.tools.debugger.SwingGui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DebugTableModel extends AbstractTableModel {
    public List<String> leftColumn;
    public List<String> rightColumn;

    public DebugTableModel(SwingGui debugGui) {
        leftColumn = Collections.synchronizedList(new ArrayList<String>());
        rightColumn = Collections.synchronizedList(new ArrayList<String>());
        // Both lists start with one empty string, so the table shows one blank row at first. Rows
        // are read from both lists by the same index, so the two lists must stay the same length.
        leftColumn.add("");
        rightColumn.add("");
    }

    @Override
    public int getRowCount() {
        return leftColumn.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Any column index other than 0 falls through to the right list.
        return column == 0 ? leftColumn.get(row) : rightColumn.get(row);
    }
}
