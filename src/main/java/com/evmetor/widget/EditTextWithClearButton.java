/*
 * Wraps an EditText and a clear button, both inflated from a layout into this FrameLayout, and
 * reports edits to an optional OnTextChangeListener and clear presses to an optional
 * OnClearedListener. Every constructor calls init, which finds the field by its tag "editText" and
 * the button by id. It then attaches two text watchers: one forwards each change, and the other
 * shows the button only while the field holds text. The setters and getText delegate to the inner
 * field, and instance state is saved and restored through the field rather than through the frame.
 */
package com.evmetor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class EditTextWithClearButton extends FrameLayout {
	/**
	 * Assigned in init, which every constructor calls, so the delegating methods below can use it
	 * without a null check.
	 */
	public EditText editText;
	/**
	 * Both listeners may be null; each callback checks before calling, and either can be set or
	 * replaced at any time.
	 */
	public OnTextChangeListener textChangeListener;
	public OnClearedListener clearedListener;

	public EditTextWithClearButton(Context context) {
		super(context);
		init(context, null);
	}

	public EditTextWithClearButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EditTextWithClearButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/** Initialise the view */
	public final void init(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(
				R.layout.view_edittext_with_clear_button, this, true);

		editText = (EditText) findViewWithTag("editText");
		// The listener is read at the moment of each change, not captured here, so a listener set
		// after construction still receives later edits.
		editText.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (textChangeListener != null) {
					textChangeListener.onTextChanged(s);
				}
			}
		});

        // Held in a final local so the click handler and the second watcher can both reach the
        // button.
        final View clearButton = findViewById(R.id.clearButton);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through setText, so both watchers fire first: the change listener
				// receives an empty sequence and the button hides. Focus and the keyboard follow,
				// then onCleared runs.
				setText("");
				requestFocusAndShowKeyboard();
				if (clearedListener != null) {
					clearedListener.onCleared();
				}
			}
		});

		// Sets the starting visibility once, because the watcher reacts only to later edits; with
		// empty starting text the button begins invisible.
		updateClearButtonVisibility(clearButton);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				updateClearButtonVisibility(clearButton);
			}
		});

		// If it's defined, read maximum length from the attributes and set the editText filter
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.EditTextWithClearButton, 0, 0);
			try {
				// Index 0 is the first attribute of the EditTextWithClearButton styleable, and the
				// default of -1 means no limit was declared. A declared 0 passes the check and
				// installs a zero-length filter.
				int maxLength = a.getInteger(0, -1);
				if (maxLength > -1) {
					// Replaces any filters the layout already set on the field rather than adding
					// to them.
					editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
				}
			} finally {
				// Recycling in finally hands the TypedArray back even if reading the attribute
				// throws.
				a.recycle();
			}
		}
	}

	public final void updateClearButtonVisibility(View clearButton) {
		// INVISIBLE rather than GONE keeps the button's space reserved in the layout while the
		// field is empty.
		if (TextUtils.isEmpty(editText.getText())) {
			clearButton.setVisibility(View.INVISIBLE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

    /**
     * @see android.widget.TextView#getText()
     */
    public CharSequence getText() {
        return editText.getText();
    }
	
	/**
	 * @see android.widget.TextView#onRestoreInstanceState(android.os.Parcelable)
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast relies on the state coming from onSaveInstanceState below, which returns the
		// field's TextView.SavedState. The state's super part goes to the frame, and the whole
		// object goes to the field.
		super.onRestoreInstanceState(((TextView.SavedState) state)
				.getSuperState());
		editText.onRestoreInstanceState(state);
	}

	/**
	 * @see android.widget.TextView#onSaveInstanceState()
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		// The frame's own state is computed and dropped; only the field's state is returned, and
		// onRestoreInstanceState reads both parts from that one object.
		super.onSaveInstanceState();
		return editText.onSaveInstanceState();
	}

    /**
     * Request focus in the edit field and show the keyboard
     * @see com.evmetor.util.PlatformUtils#requestFocusAndShowKeyboard(android.widget.EditText)
     */
    public void requestFocusAndShowKeyboard() {
        PlatformUtils.requestFocusAndShowKeyboard(editText);
    }
	
	/**
	 * @see android.widget.TextView#setText(java.lang.CharSequence)
	 */
	public void setText(CharSequence text) {
		editText.setText(text);
	}

	/**
	 * @see android.widget.TextView#setFilters(android.text.InputFilter[])
	 */
	public void setFilters(InputFilter[] filters) {
		editText.setFilters(filters);
	}

	/**
	 * @see android.widget.TextView#setInputType(int)
	 */
	public void setInputType(int type) {
		editText.setInputType(type);
	}

	/**
	 * @see android.widget.TextView#setHint(int)
	 */
	public void setHint(int resId) {
		editText.setHint(resId);
	}

    /**
	 * Sets the listener for the text change event.
	 * 
	 * @param textChangeListener
	 *            Listener for text changes.
	 */
	public void setOnTextChangeListener(OnTextChangeListener textChangeListener) {
		this.textChangeListener = textChangeListener;
	}

	/**
	 * Sets the listener for the cleared text event, triggered when the user
	 * presses the clear button.
	 * 
	 * @param clearedListener
	 *            Listener for text cleared.
	 */
	public void setOnClearedListener(OnClearedListener clearedListener) {
		this.clearedListener = clearedListener;
	}

	/**
	 * Interface for the text change listener
	 */
	public interface OnTextChangeListener {
		public void onTextChanged(CharSequence s);
	}

	/**
	 * Interface for the text cleared listener
	 */
	public interface OnClearedListener {
		public void onCleared();
	}
}
