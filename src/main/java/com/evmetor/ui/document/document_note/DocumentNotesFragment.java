/*
 * Fragment that shows a document's HTML note in a rich text editor and saves the user's edits.
 * onCreate builds the presenter from the "documentId" argument, and onActivityCreated calls
 * presenter.run(); by then onCreateView has set noteEditor. The presenter then delivers the note
 * to onDocumentNoteLoaded. savedNote holds the last loaded or saved note, and edits are compared
 * with it as HTML. When the editor loses focus, any difference is saved. A newly loaded note never
 * replaces edits that are still unsaved.
 */
package com.evmetor.ui.document.document_note;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.commonsware.cwac.richedit.RichEditText;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.analytics.Analytics;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.RichTextEditControlsView;

public class DocumentNotesFragment extends DocumentActivity.DocumentFragment
        implements DocumentNotesPresenter.DocumentNotesView, View.OnFocusChangeListener {

    public static final String FRAGMENT_TAG = "DocumentNotesFragmentTag";

    public final RequestsFactoryEx requestsFactory;

    public DocumentNotesPresenter presenter;

    public RichEditText noteEditor;
    /**
     * Stays null until the first note loads, and while it is null hasUnsavedChanges always returns
     * false.
     */
    public Spanned savedNote = null;

    public DocumentNotesFragment() {
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }

    /**
     * Use this instead of the bare constructor: onCreate reads the URI back from the "documentId"
     * argument and calls getArguments() without a null check.
     */
    public static DocumentNotesFragment createInstance(Uri documentId) {
        DocumentNotesFragment fragment = new DocumentNotesFragment();

        Bundle args = new Bundle();
        args.putParcelable("documentId", documentId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Compares the HTML forms, so formatting counts as a change: bolding one word leaves the plain
     * text the same but makes this return true.
     */
    public final boolean hasUnsavedChanges() {
        return savedNote != null &&
                !Html.toHtml(noteEditor.getText()).equals(Html.toHtml(savedNote));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        presenter.run();

        // Defers setUserVisibleHint(true) to a later pass of the UI thread's message queue, so it
        // does not run inside this lifecycle callback.
        noteEditor.postDelayed(new Runnable() {
            @Override
            public void run() {
                setUserVisibleHint(true);
            }
        }, 1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri documentId = getArguments().getParcelable("documentId");

        presenter = new DocumentNotesPresenterImpl(
                getActivity(),
                this,
                getLoaderManager(),
                requestsFactory,
                documentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document_notes, container, false);

        noteEditor = rootView.findViewById(R.id.documentNoteText);

        RichTextEditControlsView textEditControls =
                rootView.findViewById(R.id.documentNoteTextControls);
        textEditControls.setRichEditText(noteEditor);

        noteEditor.setOnFocusChangeListener(this);

        return rootView;
    }

    @Override
    public void onDocumentNoteLoaded(String documentNote) {
        // A null note becomes empty text.
        Spanned newNote = Html.fromHtml(documentNote != null ? documentNote : "");

        // If the editor differs from the last loaded or saved note, the incoming note is discarded
        // so the user's typing is not overwritten, and savedNote stays at its old value.
        if (hasUnsavedChanges()) {
            return;
        }

        savedNote = newNote;
        noteEditor.setText(savedNote);

        // Moves the caret to the end of the text; if that index is rejected, the exception is
        // swallowed and the default selection is kept.
        try {
            noteEditor.setSelection(noteEditor.getText().length());
        } catch (IndexOutOfBoundsException e) {
        }
    }

    @Override
    public void onError(int reason, Exception exception) {
        // reason is a string resource id and is shown as a short toast; the exception itself is
        // not used.
        Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Drops the input method's composing spans before the text is compared and saved.
            noteEditor.clearComposingText();

            if (hasUnsavedChanges()) {
                Editable newNote = noteEditor.getText();
                presenter.saveDocumentNote(Html.toHtml(newNote));
                // The SpannedString copy fixes savedNote at this moment, so later typing in the
                // Editable does not change the baseline.
                savedNote = new SpannedString(newNote);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics are reported only while the fragment is attached to an activity.
        if (isAdded()) {
            Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        PlatformUtils.hideKeyboard(noteEditor);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Any NullPointerException from the super call or from hiding the keyboard is caught and
        // ignored.
        try {
            super.setUserVisibleHint(isVisibleToUser);
            if (!isVisibleToUser) {
                PlatformUtils.hideKeyboard(noteEditor);
            }
        } catch (NullPointerException e) {
            // Ignore the NPE
        }
    }
}
