// Stand-in for com.commonsware.cwac.richedit.Effect (CWAC richedit, not served by any registry):
// a text effect carried by spans of one kind (bold, italic, underline).
package com.commonsware.cwac.richedit;

import android.text.Spannable;
import android.text.Spanned;

import com.commonsware.cwac.richtextutils.Selection;

public abstract class Effect<T> {

    /** Whether a span of this effect covers the selection (or, when empty, touches the cursor). */
    public boolean existsInSpannable(Spannable text, Selection selection) {
        return getSpans(text, selection).length > 0;
    }

    abstract Object newSpan();

    abstract boolean isSpan(Object span);

    Object[] getSpans(Spannable text, Selection selection) {
        java.util.List<Object> result = new java.util.ArrayList<>();
        for (Object span : text.getSpans(selection.getStart(), selection.getEnd(), Object.class)) {
            if (!isSpan(span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            boolean covers = selection.isEmpty()
                    ? spanStart <= selection.getStart() && selection.getEnd() <= spanEnd
                    : spanStart <= selection.getStart() && selection.getEnd() <= spanEnd && spanStart < spanEnd;
            if (covers) {
                result.add(span);
            }
        }
        return result.toArray();
    }

    /** Applies the effect over the selection. */
    void apply(Spannable text, Selection selection) {
        text.setSpan(newSpan(), selection.getStart(), selection.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /** Removes the effect from the selection, keeping it on the text around it. */
    void remove(Spannable text, Selection selection) {
        for (Object span : text.getSpans(selection.getStart(), selection.getEnd(), Object.class)) {
            if (!isSpan(span)) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            if (spanStart < selection.getStart()) {
                text.setSpan(newSpan(), spanStart, selection.getStart(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (selection.getEnd() < spanEnd) {
                text.setSpan(newSpan(), selection.getEnd(), spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
    }
}
