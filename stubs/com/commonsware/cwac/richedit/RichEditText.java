// Stand-in for com.commonsware.cwac.richedit.RichEditText (CWAC richedit, not served by any
// registry): an EditText whose selection can be made bold, italic or underlined with spans, and
// which reports selection changes with the effects present in the new selection.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.commonsware.cwac.richtextutils.Selection;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends EditText {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }

    private static class StyleEffect extends Effect<Boolean> {
        private final int style;

        StyleEffect(int style) {
            this.style = style;
        }

        @Override
        Object newSpan() {
            return new StyleSpan(style);
        }

        @Override
        boolean isSpan(Object span) {
            return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style;
        }
    }

    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new Effect<Boolean>() {
        @Override
        Object newSpan() {
            return new UnderlineSpan();
        }

        @Override
        boolean isSpan(Object span) {
            return span instanceof UnderlineSpan;
        }
    };

    /**
     * The listener hears only of these three, while CWAC's RichEditText also has effects such as
     * strikethrough, superscript and subscript.
     */
    private static final Effect<?>[] EFFECTS = {BOLD, ITALIC, UNDERLINE};

    private OnSelectionChangedListener selectionListener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    /** Removes the effect from the selection when it is there, applies it otherwise. */
    public void toggleEffect(Effect<Boolean> effect) {
        Editable text = getText();
        Selection selection = new Selection(this);
        if (effect.existsInSpannable(text, selection)) {
            effect.remove(text, selection);
        } else {
            effect.apply(text, selection);
        }
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        if (selectionListener != null) {
            List<Effect<?>> effects = new ArrayList<>();
            Selection selection = new Selection(this);
            for (Effect<?> effect : EFFECTS) {
                if (effect.existsInSpannable(getText(), selection)) {
                    effects.add(effect);
                }
            }
            selectionListener.onSelectionChanged(start, end, effects);
        }
    }
}
