// Stand-in for com.commonsware.cwac.richtextutils.Selection (CWAC richedit, not served by any
// registry): the start and end of an EditText's current selection, in order.
package com.commonsware.cwac.richtextutils;

import android.widget.EditText;

public class Selection {
    final int start;
    final int end;

    public Selection(EditText editor) {
        int a = editor.getSelectionStart();
        int b = editor.getSelectionEnd();
        this.start = Math.max(0, Math.min(a, b));
        this.end = Math.max(0, Math.max(a, b));
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        return start == end;
    }
}
