/*
 * Shows a PDF annotation's text note in a dialog where it can be read, edited, recoloured or
 * deleted, and hands the outcome back to a target fragment. The static factories pack the note's
 * uri, previous text and colour, timestamp, author details, associated boxes and read-only flag
 * into the arguments bundle, and record the request code as the target request code.
 * onCreateDialog reads those arguments back into the instance fields and builds the view. The
 * dismiss and delete buttons go through onClick to saveNote or deleteNote. Each of these dismisses
 * the dialog and then calls the target's onActivityResult directly with RESULT_OK or
 * RESULT_DELETED. The picked colour is kept across recreation through onSaveInstanceState.
 */
package com.evmetor.ui.document.pdf_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.ColorPickerButton;
import com.evmetor.widget.GenericSchemeImageView;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.Date;

@Instrumented
public class TextNoteDialogFragment extends DialogFragment implements View.OnClickListener, TraceFieldInterface {
    public static final String FRAGMENT_TAG = "stickyNoteFragmentTag";
    /**
     * These keys serve two purposes: they name the entries in the arguments bundle, and they name
     * the extras in the result Intent that the target fragment reads in onActivityResult.
     */
    public static final String EXTRA_READ_ONLY_MODE = "readOnlyMode";
    public static final String EXTRA_BOUNDING_BOX = "boundingBox";
    public static final String EXTRA_ANNOTATION_URI = "localUri";
    public static final String EXTRA_ANNOTATION_OLD_TEXT = "oldText";
    public static final String EXTRA_ANNOTATION_NEW_TEXT = "newText";
    public static final String EXTRA_ANNOTATION_OLD_COLOR = "oldColor";
    public static final String EXTRA_ANNOTATION_NEW_COLOR = "newColor";
    public static final String EXTRA_ANNOTATION_ASSOCIATED_BOXES = "boxes";

    /**
     * Whichever of these codes the dialog was created with is passed back unchanged as the request
     * code of the result, so the target can tell create, create-and-highlight and edit apart; both
     * create codes also open the keyboard on the note.
     */
    public static final int REQUEST_CODE_CREATE_TEXT_NOTE = 24999;
    public static final int REQUEST_CODE_CREATE_TEXT_NOTE_AND_HIGHLIGHT = 25000;
    public static final int REQUEST_CODE_EDIT_TEXT_NOTE = 24998;

    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * The value differs from RESULT_OK, which is -1, so the target can tell a deletion from a save
     * under the same request code.
     */
    public static final int RESULT_DELETED = 6723;

    /**
     * These fields are filled only in onCreateDialog, so saveNote and deleteNote work only after
     * the dialog has been built.
     */
    public EditText noteText;
    public ColorPickerButton colorPickerButton;
    public Uri annotationUri;
    public String oldText;
    public int oldColor;
    public boolean readOnly;
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        // The tracing agent sets this field through TraceFieldInterface; nothing else in this
        // class reads it.
        this._nr_trace = trace;
    }

    /**
     * The note is created with no uri and no previous text, and its timestamp is the current time;
     * the bounding box is stored as an extra argument.
     */
    public static TextNoteDialogFragment newInstanceForTextNoteCreation(
            RectF boundingBox,
            Fragment target,
            Annotation.Position[] associatedBoxes,
            Integer noteColor,
            String profileDisplayName,
            String profilePhotoUrl,
            boolean isCollectionAnnotation) {
        // The Integer colour is unboxed into an int parameter, so it must not be null.
        return newInstanceForBoundingBox(boundingBox, target, REQUEST_CODE_CREATE_TEXT_NOTE, null,
                associatedBoxes, noteColor, null, new Date(),
                profileDisplayName, profilePhotoUrl, isCollectionAnnotation);
    }

    public static TextNoteDialogFragment newInstanceForTextNoteCreation(
            Fragment target,
            Annotation.Position[] associatedBoxes,
            Integer noteColor,
            String profileDisplayName,
            String profilePhotoUrl,
            boolean isCollectionAnnotation) {
        return newInstance(target, REQUEST_CODE_CREATE_TEXT_NOTE, null,
                associatedBoxes, noteColor, null, new Date(),
                profileDisplayName, profilePhotoUrl, isCollectionAnnotation);
    }

    /**
     * This factory differs from the plain creation one only in the request code, which tells the
     * target to add a highlight as well.
     */
    public static TextNoteDialogFragment newInstanceForTextNoteAndHighlightCreation(
            Fragment target,
            Annotation.Position[] associatedBoxes,
            Integer noteColor,
            String profileDisplayName,
            String profilePhotoUrl,
            boolean isCollectionAnnotation) {
        return newInstance(target, REQUEST_CODE_CREATE_TEXT_NOTE_AND_HIGHLIGHT, null,
                associatedBoxes, noteColor, null, new Date(),
                profileDisplayName, profilePhotoUrl, isCollectionAnnotation);
    }

    /**
     * Editing passes the existing uri, text, colour and modification time, so saveNote can report
     * old and new values side by side.
     */
    public static TextNoteDialogFragment newInstanceForEdition(
            Fragment target,
            Uri localAnnotationUri,
            Annotation.Position[] associatedBoxes,
            Integer previousColor,
            String text,
            Date lastModified,
            String profileDisplayName,
            String profilePhotoUrl,
            boolean isCollectionAnnotation) {
        return newInstance(target, REQUEST_CODE_EDIT_TEXT_NOTE, localAnnotationUri, associatedBoxes,
                previousColor, text, lastModified, profileDisplayName, profilePhotoUrl, isCollectionAnnotation);
    }

    /**
     * The arguments are packed the same way as in newInstance, with the bounding box added under
     * EXTRA_BOUNDING_BOX.
     */
    public static TextNoteDialogFragment newInstanceForBoundingBox(RectF boundingBox,
                                                                Fragment target,
                                                                int requestCode,
                                                                Uri annotationUri,
                                                                Annotation.Position[] associatedBoxes,
                                                                int previousColor,
                                                                String previousNoteText,
                                                                Date lastModified,
                                                                String profileDisplayName,
                                                                String profilePhotoUrl,
                                                                boolean isCollectionAnnotation) {
        TextNoteDialogFragment dialogFragment = new TextNoteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_BOUNDING_BOX, boundingBox);
        args.putParcelable(EXTRA_ANNOTATION_URI, annotationUri);
        args.putString(EXTRA_ANNOTATION_OLD_TEXT, previousNoteText);
        args.putInt(EXTRA_ANNOTATION_OLD_COLOR, previousColor);
        // lastModified must not be null; it is stored as epoch milliseconds and later shown as a
        // time relative to now.
        args.putLong("last_modified", lastModified.getTime());
        // A collection annotation opens read-only: the delete and colour buttons are hidden, the
        // text is disabled, and saving sends no result.
        args.putBoolean(EXTRA_READ_ONLY_MODE, isCollectionAnnotation);
        args.putParcelableArray(EXTRA_ANNOTATION_ASSOCIATED_BOXES, associatedBoxes);
        args.putString("profile_display_name", profileDisplayName);
        args.putString("profile_photo_url", profilePhotoUrl);
        dialogFragment.setArguments(args);
        // The target is recorded together with the request code; results reach it through a direct
        // onActivityResult call rather than through the activity.
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    public static TextNoteDialogFragment newInstance(
            Fragment target,
            int requestCode,
            Uri annotationUri,
            Annotation.Position[] associatedBoxes,
            int previousColor,
            String previousNoteText,
            Date lastModified,
            String profileDisplayName,
            String profilePhotoUrl,
            boolean isCollectionAnnotation) {
        TextNoteDialogFragment dialogFragment = new TextNoteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ANNOTATION_URI, annotationUri);
        args.putString(EXTRA_ANNOTATION_OLD_TEXT, previousNoteText);
        args.putInt(EXTRA_ANNOTATION_OLD_COLOR, previousColor);
        args.putLong("last_modified", lastModified.getTime());
        args.putBoolean(EXTRA_READ_ONLY_MODE, isCollectionAnnotation);
        args.putParcelableArray(EXTRA_ANNOTATION_ASSOCIATED_BOXES, associatedBoxes);
        args.putString("profile_display_name", profileDisplayName);
        args.putString("profile_photo_url", profilePhotoUrl);
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    /**
     * The dialog is dismissed first; the result then carries only the annotation uri, so the
     * target finds the note to delete by that uri. A target fragment must have been set.
     */
    public final void deleteNote() {
        TextNoteDialogFragment.this.dismiss();

        Intent noteData = new Intent();
        noteData.putExtra(EXTRA_ANNOTATION_URI, annotationUri);
        getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_DELETED, noteData);
    }

    /**
     * The dialog always closes. In read-only mode nothing is reported, so the target never
     * receives a result for a note it cannot change.
     */
    public final void saveNote() {
        TextNoteDialogFragment.this.dismiss();

        if (!readOnly) {
            Intent noteData = new Intent();
            // Both the old and the new text and colour are sent so the target can compare them,
            // and the associated boxes are copied straight from the arguments.
            noteData.putExtra(EXTRA_ANNOTATION_OLD_TEXT, oldText);
            noteData.putExtra(EXTRA_ANNOTATION_NEW_TEXT, noteText.getText().toString());
            noteData.putExtra(EXTRA_ANNOTATION_OLD_COLOR, oldColor);
            noteData.putExtra(EXTRA_ANNOTATION_NEW_COLOR, colorPickerButton.getColor());
            noteData.putExtra(EXTRA_ANNOTATION_URI, annotationUri);
            noteData.putExtra(EXTRA_ANNOTATION_ASSOCIATED_BOXES,
                    getArguments().getParcelableArray(EXTRA_ANNOTATION_ASSOCIATED_BOXES));
            getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_OK, noteData);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // The dismiss button also saves, so closing the dialog this way commits any edits; clicks
        // on other views are ignored.
        if (id == R.id.dismissButton) {
            saveNote();

        } else if (id == R.id.deleteButton) {
            deleteNote();

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The arguments are read again every time the dialog is built, including after recreation,
        // so the fields always reflect what the factory stored.
        readOnly = getArguments().getBoolean(EXTRA_READ_ONLY_MODE);
        annotationUri = getArguments().getParcelable(EXTRA_ANNOTATION_URI);
        oldText = getArguments().getString(EXTRA_ANNOTATION_OLD_TEXT);
        oldColor = getArguments().getInt(EXTRA_ANNOTATION_OLD_COLOR);
        long lastModifiedTime = getArguments().getLong("last_modified");
        String profilePhotoUrl = getArguments().getString("profile_photo_url");
        String profileName = getArguments().getString("profile_display_name");

        // The layout is inflated with a null parent because the AlertDialog supplies its own
        // container once setView is called.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_note, null);

        View deleteButton = contentView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);

        ImageButton dismissBt = contentView.findViewById(R.id.dismissButton);
        dismissBt.setOnClickListener(this);

        noteText = contentView.findViewById(R.id.noteText);
        noteText.setEnabled(!readOnly);
        noteText.setText(oldText);

        // Only the create codes focus the text and show the keyboard; an edit opens without the
        // keyboard until the user taps the text.
        if (getTargetRequestCode() == REQUEST_CODE_CREATE_TEXT_NOTE
                || getTargetRequestCode() == REQUEST_CODE_CREATE_TEXT_NOTE_AND_HIGHLIGHT) {
            PlatformUtils.requestFocusAndShowKeyboard(noteText);
        }

        colorPickerButton = contentView.findViewById(R.id.colorButton);
        colorPickerButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        // If the user picks a new colour and the dialog is then recreated, for example on
        // rotation, the colour saved under EXTRA_ANNOTATION_NEW_COLOR wins; otherwise the picker
        // starts at the original colour.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_ANNOTATION_NEW_COLOR)) {
            colorPickerButton.setColor(savedInstanceState.getInt(EXTRA_ANNOTATION_NEW_COLOR));
        } else {
            colorPickerButton.setColor(oldColor);
        }

        ((TextView) contentView.findViewById(R.id.authorItemText)).setText(profileName);

        noteText.setText(oldText);

        // The author photo is loaded through the shared image loader only when a url was supplied;
        // otherwise the view is left as the layout defines it.
        if (profilePhotoUrl != null) {
            ((GenericSchemeImageView) contentView.findViewById(R.id.authorPhoto))
                    .setGenericSchemeImageUrl(Uri.parse(profilePhotoUrl),
                            EvmetorApplication.volleyImageLoader, null);
        }

        ((TextView) contentView.findViewById(R.id.timeText)).setText(
                UIUtils.getTimeFromNowString(getResources(), lastModifiedTime));

        builder.setView(contentView);

        return builder.create();
    }

    /**
     * The keyboard may have been opened for a new note, so it is hidden whichever way the dialog
     * closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        PlatformUtils.hideKeyboard(noteText);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stores the colour that the recreated dialog restores in onCreateDialog.
        outState.putInt(EXTRA_ANNOTATION_NEW_COLOR, colorPickerButton.getColor());
    }
}
