/*
 * Lets the user edit a document's abstract in one text field and hands the text back to the
 * fragment that opened it. newInstance records the caller as the target fragment and puts the
 * starting text in the arguments. onCreateView fills the field from those arguments, puts the
 * cursor at the end and opens the keyboard. The toolbar's navigation icon becomes a done button:
 * home sends the edited text back with RESULT_OK, and the discard menu item sends RESULT_CANCELED
 * with no data. Both then leave the screen through a back press.
 */
package com.evmetor.ui.document.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class AbstractEditFragment extends Fragment {

    public static final String FRAGMENT_TAG = "abstractEditFragmentTag";
    /**
     * Passed to setTargetFragment, so getTargetRequestCode returns it when the result is
     * delivered.
     */
    public static final int REQUEST_CODE = -1420342585;
    /**
     * One key for both directions: it holds the starting text in the arguments and the edited text
     * in the returned Intent.
     */
    public static final String EXTRA_ABSTRACT_KEY = "abstractKey";

    private EditText abstractEdit;

    public static AbstractEditFragment newInstance(Fragment target, String abstractText) {
        AbstractEditFragment fragment = new AbstractEditFragment();
        fragment.setTargetFragment(target, REQUEST_CODE);

        Bundle args = new Bundle();
        args.putString(EXTRA_ABSTRACT_KEY, abstractText);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.edit_abstract);
        toolbar.setNavigationIcon(R.drawable.ab_done);

        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_abstract_form, null);
        abstractEdit = view.findViewById(R.id.docAbstractEditText);

        abstractEdit.setText(getArguments().getString(EXTRA_ABSTRACT_KEY));
        // Puts the cursor after the last character so typing continues the existing text; for an
        // empty or null start the length is 0.
        abstractEdit.setSelection(abstractEdit.getText().length());
        PlatformUtils.requestFocusAndShowKeyboard(abstractEdit);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true); // needed to capture actionbar events.
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard opened in onCreateView while getView still returns the view.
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
                // The target's onActivityResult is called directly, so it runs before the back
                // press removes this fragment.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                getActivity().onBackPressed();
                break;
            }
            case android.R.id.home: {
                Intent returnIntent = new Intent();
                // The text goes back as typed, without trimming, even when it is empty.
                returnIntent.putExtra(EXTRA_ABSTRACT_KEY, abstractEdit.getText().toString());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                getActivity().onBackPressed();
                break;
            }
            default: {
                result = false;
            }
        }

        return result;
    }
}
