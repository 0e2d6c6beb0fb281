/*
 * Keeps three toggle buttons for bold, italic and underline in step with a RichEditText's
 * selection, and applies an effect to that selection when its button is clicked. setRichEditText
 * links the two by registering this view for both selection and text changes. Each selection
 * change refreshes the toggle states and shows the bar only while some text is selected; text
 * edits set a flag so the selection change they cause leaves composing text alone.
 */
package com.evmetor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richtextutils.Selection;
import com.evmetor.R;

import java.util.List;

/**
 * Displays buttons to control effects on a rich text EditText
 */
public class RichTextEditControlsView extends FrameLayout implements View.OnClickListener, RichEditText.OnSelectionChangedListener, TextWatcher {

    public RichEditText richEditText;
    public ToggleButton boldToggle;
    public ToggleButton italicToggle;
    public ToggleButton underlineToggle;

    // Set while the text changes, so the following selection change keeps the composing text
    public boolean ignoreSelectionChange;

    public RichTextEditControlsView(Context context) {
        super(context);
        initViews(context);
    }

    public RichTextEditControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RichTextEditControlsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_rich_text_edit_controls, this, true);

        boldToggle = findViewById(R.id.richTextBold);
        boldToggle.setOnClickListener(this);

        italicToggle = findViewById(R.id.richTextItalic);
        italicToggle.setOnClickListener(this);

        underlineToggle = findViewById(R.id.richTextUnderline);
        underlineToggle.setOnClickListener(this);

        // Hidden until a non-empty selection shows it.
        setVisibility(View.GONE);
    }

    /**
     * Does nothing until setRichEditText has run; after toggling, the buttons are re-read from the
     * text rather than flipped, so they match what the effect produced.
     */
    public final void toggleBold() {
        if (richEditText != null) {
            richEditText.toggleEffect(RichEditText.BOLD);
            updateToggleStates(richEditText);
        }
    }

    public final void toggleItalic() {
        if (richEditText != null) {
            richEditText.toggleEffect(RichEditText.ITALIC);
            updateToggleStates(richEditText);
        }
    }

    public final void toggleUnderline() {
        if (richEditText != null) {
            richEditText.toggleEffect(RichEditText.UNDERLINE);
            updateToggleStates(richEditText);
        }
    }

    /**
     * Each toggle is checked when its effect exists in the text over the current selection, read
     * afresh from the editor.
     */
    public final void updateToggleStates(RichEditText edit) {
        Editable text = edit.getText();
        Selection sel = new Selection(edit);
        boldToggle.setChecked(RichEditText.BOLD.existsInSpannable(text, sel));
        italicToggle.setChecked(RichEditText.ITALIC.existsInSpannable(text, sel));
        underlineToggle.setChecked(RichEditText.UNDERLINE.existsInSpannable(text, sel));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.richTextBold:
                toggleBold();
                break;

            case R.id.richTextItalic:
                toggleItalic();
                break;

            case R.id.richTextUnderline:
                toggleUnderline();
                break;
        }
    }

    /**
     * Runs only after setRichEditText, which registers it, so richEditText is set here.
     */
    public void onSelectionChanged(int selStart, int selEnd, List<Effect<?>> currentEffects) {
        if (!ignoreSelectionChange) {
            richEditText.clearComposingText();
        }
        // The flag is cleared on every selection change, so it covers only the first one after an
        // edit.
        ignoreSelectionChange = false;

        updateToggleStates(richEditText);

        // A caret (selEnd equal to selStart) hides the bar; e.g. selection 3..7 shows it, 5..5
        // hides it.
        if (selEnd <= selStart) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Unused.
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ignoreSelectionChange = true;
    }

    public void afterTextChanged(Editable s) {
        // Unused.
    }

    /**
     * Must be given a non-null editor; listeners are added to it and nothing here removes them.
     */
    public final void setRichEditText(RichEditText richEditText) {
        this.richEditText = richEditText;

        richEditText.setOnSelectionChangedListener(this);
        richEditText.addTextChangedListener(this);
    }
}
