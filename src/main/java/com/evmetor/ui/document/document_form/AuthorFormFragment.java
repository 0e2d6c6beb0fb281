/*
 * Form for adding or editing one author and reporting the result to its target fragment. An author
 * is either a person with a first and last name or an institution with only a name. newInstance
 * packs the names, the author's list index and the institution flag into the arguments. onCreate
 * reads the flag first because onCreateView uses it to hide the first-name row, choose the hints
 * and pick the field that gets focus. Home (the done icon) validates and sends RESULT_OK with the
 * trimmed names and the index unchanged; discard sends RESULT_CANCELED. Both then leave through
 * the activity's back press.
 */
package com.evmetor.ui.document.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.EditTextWithClearButton;

public class AuthorFormFragment extends Fragment {

    public static final String FRAGMENT_TAG = "authorCreateFragmentTag";
    public static final int REQUEST_CODE = 11304704;
    public static final String EXTRA_AUTHOR_FIRSTNAME = "authorFirstNameKey";
    public static final String EXTRA_AUTHOR_SURNAME = "authorSurNameKey";
    /**
     * The author's position in the caller's list, sent back unchanged; AuthorsEditFragment passes
     * -1 for a new author.
     */
    public static final String EXTRA_AUTHOR_INDEX = "authorIndex";
    public static final String EXTRA_AUTHOR_IS_INSTITUTION = "isInstitutioExtra";
    private EditTextWithClearButton firstNameEdit;
    private EditTextWithClearButton surNameEdit;

    /**
     * Set once in onCreate from the arguments; for an institution the surname field holds the
     * name.
     */
    private boolean institution;

    public static AuthorFormFragment newInstance(Fragment target, String firstName, String
            surName, int index, boolean isInstitution) {
        AuthorFormFragment fragment = new AuthorFormFragment();
        fragment.setTargetFragment(target, REQUEST_CODE);

        Bundle args = new Bundle();
        args.putString(EXTRA_AUTHOR_FIRSTNAME, firstName);
        args.putString(EXTRA_AUTHOR_SURNAME, surName);
        args.putInt(EXTRA_AUTHOR_INDEX, index);
        args.putBoolean(EXTRA_AUTHOR_IS_INSTITUTION, isInstitution);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the flag in the arguments the form defaults to a person.
        institution = getArguments().getBoolean(EXTRA_AUTHOR_IS_INSTITUTION, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.edit_author);
        toolbar.setNavigationIcon(R.drawable.ab_done);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_author_form, null);
        TextView addAuthorTitle = ((TextView)view.findViewById(R.id.addAuthorTitleText));
        addAuthorTitle.setText(institution ? R.string.institution : R.string.author);

        firstNameEdit = view.findViewById(R.id.authorFirstNameEditText);
        // A null name leaves the field empty, which is what happens for a new author.
        firstNameEdit.setText(getArguments().getString(EXTRA_AUTHOR_FIRSTNAME, null));
        firstNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        firstNameEdit.setHint(R.string.author_first_name_hint);

        surNameEdit = view.findViewById(R.id.authorSurNameEditText);
        surNameEdit.setText(getArguments().getString(EXTRA_AUTHOR_SURNAME, null));
        surNameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The hidden first-name field is still read by saveAuthor, so its text goes into the
        // result; it is normally empty for an institution.
        if (institution) {
            view.findViewById(R.id.authorFirstNameLayout).setVisibility(View.GONE);
            PlatformUtils.requestFocusAndShowKeyboard(surNameEdit);
            surNameEdit.setHint(R.string.institution_last_name_hint);
        } else {
            PlatformUtils.requestFocusAndShowKeyboard(firstNameEdit);
            surNameEdit.setHint(R.string.author_last_name_hint);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true); // needed to capture actionbar events.
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard opened by requestFocusAndShowKeyboard before the view goes away.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_form, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.discard: {
                cancelAuthor();
                break;
            }
            case android.R.id.home: {
                saveAuthor();
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }

    private void saveAuthor() {
        // Only the surname is required, and whitespace alone counts as empty: "  " trims to "", so
        // the toast appears, the form stays open and the target receives nothing.
        if (TextUtils.isEmpty(surNameEdit.getText().toString().trim())) {
            showValidationError();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_AUTHOR_FIRSTNAME, firstNameEdit.getText().toString().trim());
            returnIntent.putExtra(EXTRA_AUTHOR_SURNAME, surNameEdit.getText().toString().trim());
            // Copied from the arguments so the caller can tell an edit (0 or more) from a new
            // author (-1).
            returnIntent.putExtra(EXTRA_AUTHOR_INDEX, getArguments().getInt(EXTRA_AUTHOR_INDEX));
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
            getActivity().onBackPressed();
        }
    }

    private void cancelAuthor() {
        // Data is null here; AuthorsEditFragment reads the Intent only for RESULT_OK, so it
        // ignores this call.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        getActivity().onBackPressed();
    }

    private void showValidationError() {
        // The message fits the form type, because for an institution the surname field holds the
        // institution's name.
        int errorString = institution ?
                R.string.error_required_institution_name : R.string.error_required_author_last_name;
        Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
    }
}
