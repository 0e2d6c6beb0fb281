/*
 * Shows a rich-text editor for one document's note and hands loading and saving to a presenter.
 * createInstance stores the document Uri in the arguments, and onCreate builds the presenter from
 * it. onActivityCreated starts loading, and the loaded HTML fills the editor unless the user has
 * already changed it. A save happens when the editor loses focus and its HTML differs from
 * savedNote, which is the last loaded or saved text.
 */
package com.evmetor.ui.document_note;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.commonsware.cwac.richedit.RichEditText;
import com.evmetor.R;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.RichTextEditControlsView;

import unnamed.ShowKeyboardRunnable;

public class DocumentNotesFragment extends EvmetorFragment implements View.OnFocusChangeListener, DocumentNotesView {

    public static final String FRAGMENT_TAG = "DocumentNotesFragmentTag";
    private DocumentNotesPresenter presenter;
    /**
     * Baseline for change detection; while it is null, isNoteChanged returns false.
     */
    private Spanned savedNote;
    private RichEditText editor;

    public static DocumentNotesFragment createInstance(Uri documentUri) {
        DocumentNotesFragment documentNotesFragment = new DocumentNotesFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putParcelable("documentId", documentUri);
        documentNotesFragment.setArguments(args);
        return documentNotesFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri documentUri = getArguments().getParcelable("documentId");
        // The presenter reports back to this fragment through the DocumentNotesView callbacks.
        presenter = new DocumentNotesPresenterImpl(getActivity(), this, getLoaderManager(),
                documentUri);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard on stop so it does not stay open after the editor leaves the screen.
        PlatformUtils.hideKeyboard(editor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_notes_fragment, container, false);
        editor = (RichEditText) view.findViewById(R.id.document_notes_fragment_editor);
        RichTextEditControlsView editControlsView = (RichTextEditControlsView) view.findViewById(R.id.document_notes_fragment_rich_edit_controls_view);
        editControlsView.setRichEditText(editor);
        editor.setOnFocusChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.run();
        // Shows the keyboard through a runnable posted after 1 ms rather than right away.
        editor.postDelayed(new ShowKeyboardRunnable(this), 1);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hides the keyboard when the fragment is no longer visible; a NullPointerException here is ignored
        try {
            super.setUserVisibleHint(isVisibleToUser);

            if (!isVisibleToUser) {
                PlatformUtils.hideKeyboard(editor);
            }
        } catch (NullPointerException e) {
            //Nothing to do
        }
    }

    @Override
    public void onDocumentNoteLoaded(String documentNote) {
        // Keeps user edits that differ from the baseline instead of overwriting them. On the first
        // load savedNote is null, so the loaded text is always applied.
        if (!isNoteChanged(editor.getText())) {
            savedNote = Html.fromHtml(documentNote);
            editor.setText(savedNote);
            // Places the cursor after the last character of the loaded note.
            editor.setSelection(savedNote.length());
        }
    }

    @Override
    public void onError(int errorMessageId, Exception e) {
        Toast.makeText(activity, errorMessageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            // Clears composing spans before reading the text, so that input still being composed
            // does not affect the comparison and the HTML.
            editor.clearComposingText();
            Editable note = editor.getText();
            if (isNoteChanged(note)) {
                presenter.saveDocumentNote(Html.toHtml(note));
                // Copies the text into a new SpannableString, so later typing in the editor does
                // not change the baseline.
                savedNote = new SpannableString(note);
            }
        }
    }

    private boolean isNoteChanged(Spanned note) {
        // Compares HTML forms, so a change in formatting alone also counts as a change.
        return savedNote != null && !Html.toHtml(note).equals(Html.toHtml(savedNote));
    }

}
