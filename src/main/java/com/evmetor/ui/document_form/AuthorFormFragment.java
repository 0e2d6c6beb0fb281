/*
 * Collects one author, either a person with a first and last name or an institution with a single
 * name, and returns the result to the target fragment. newInstance carries the initial names, the
 * author's position in the caller's list and the institution flag. onCreate reads the flag, and
 * onCreateView uses it to choose the label, hide the first-name field and decide which field gets
 * focus. The home item validates and saves, the done item cancels, and both report through the
 * target's onActivityResult before popping the back stack.
 */
package com.evmetor.ui.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.EditTextWithClearButton;

public class AuthorFormFragment extends Fragment {

    /**
     * Used as this fragment's target request code and by the receiver to recognise the result.
     */
    public static final int REQUEST_CODE = 11304704;
    public static final String EXTRA_AUTHOR_FIRSTNAME = "authorFirstNameKey";
    public static final String EXTRA_AUTHOR_SURNAME = "authorSurNameKey";
    /**
     * The author's position in the caller's list, passed back unchanged; AuthorsEditFragment
     * treats -1 as a new author to append.
     */
    public static final String EXTRA_AUTHOR_INDEX = "authorIndex";
    public static final String EXTRA_AUTHOR_IS_INSTITUTION = "isInstitutioExtra";
    public static final String FRAGMENT_TAG = "authorCreateFragmentTag";

    /**
     * Read once in onCreate from the arguments; it defaults to false if the key is absent.
     */
    private boolean institution;
    private EditText firstNameField;
    private EditText surnameField;

    public static AuthorFormFragment newInstance(Fragment targetFragment, String firstName, String surName, int index, boolean isInstitution) {
        AuthorFormFragment fragment = new AuthorFormFragment();
        fragment.setTargetFragment(targetFragment, REQUEST_CODE);

        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_AUTHOR_FIRSTNAME, firstName);
        bundle.putString(EXTRA_AUTHOR_SURNAME, surName);
        bundle.putInt(EXTRA_AUTHOR_INDEX, index);
        bundle.putBoolean(EXTRA_AUTHOR_IS_INSTITUTION, isInstitution);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        institution = arguments.getBoolean(EXTRA_AUTHOR_IS_INSTITUTION, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
        toolbar.setTitle(R.string.title_activity_edit_authors_create_author);
        toolbar.setNavigationIcon(R.drawable.mid_light_ic_back);


        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_authors_create, null);
        TextView label = (TextView) view.findViewById(R.id.kindOfNameLabel);

        label.setText(institution ? R.string.author_input_hint_institution : R.string.author_input_hint_person);

        firstNameField = ((EditTextWithClearButton) view.findViewById(R.id.firstNameEditText)).getEditText();
        // The null default leaves the field empty for a new author.
        firstNameField.setText(getArguments().getString(EXTRA_AUTHOR_FIRSTNAME, null));
        // Capitalises the first letter of each sentence typed.
        firstNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        firstNameField.setHint(R.string.first_name);

        surnameField = ((EditTextWithClearButton) view.findViewById(R.id.lastNameEditText)).getEditText();
        surnameField.setText(getArguments().getString(EXTRA_AUTHOR_SURNAME, null));
        surnameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        if (institution) {
            // For an institution the first-name wrapper is hidden and the single name goes in the
            // surname field, so save validates it and returns it as the surname, with an empty
            // first name.
            view.findViewById(R.id.firstNameEditTextWrapper).setVisibility(View.GONE);
            PlatformUtils.requestFocusAndShowKeyboard(surnameField);
            surnameField.setHint(R.string.name_input_hint_institution);
        } else {
            PlatformUtils.requestFocusAndShowKeyboard(firstNameField);
            surnameField.setHint(R.string.last_name);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the view is torn down, while getView still returns it.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.form_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                save();
                break;

            case R.id.doneFormMenuItem:
                cancel();
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private void save() {
        // Only the surname is required; a surname made only of spaces passes this check, because
        // isEmpty tests length, and is then trimmed to an empty string on save.
        if (TextUtils.isEmpty(surnameField.getText())) {
            showNameRequiredError();
        } else {
            Intent data = new Intent();

            data.putExtra(EXTRA_AUTHOR_FIRSTNAME, firstNameField.getText().toString().trim());
            data.putExtra(EXTRA_AUTHOR_SURNAME, surnameField.getText().toString().trim());
            // Echoes the index from the arguments so the caller knows which entry to replace or
            // whether to append.
            data.putExtra(EXTRA_AUTHOR_INDEX, getArguments().getInt(EXTRA_AUTHOR_INDEX));

            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            // The result is delivered first, and then the form is popped.
            getActivity().onBackPressed();
        }
    }

    private void cancel() {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        getActivity().onBackPressed();
    }

    private void showNameRequiredError() {
        // The message matches the kind of name the form asked for.
        int errorResource = institution ? R.string.document_missing_institution_name_message : R.string.document_missing_author_lastname_message;
        Toast.makeText(getActivity(), errorResource, Toast.LENGTH_SHORT).show();
    }
}
