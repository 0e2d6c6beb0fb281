/*
 * Edits one abstract string in a full-screen text field and returns it to the fragment that opened
 * it, through that fragment's onActivityResult. newInstance stores the starting text in the
 * arguments and records REQUEST_CODE as the target request code. onCreateView puts the text in the
 * field with the cursor at the end. The home item sends RESULT_OK with the edited text and the
 * done item sends RESULT_CANCELED with no data; both then pop back.
 */
package com.evmetor.ui.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;

public class AbstractEditFragment extends Fragment
{
	public static final String EXTRA_ABSTRACT_KEY = "abstractKey";
	
	/**
	 * Set as the target request code; the receiving fragment compares incoming results against it.
	 */
	public static final int REQUEST_CODE = -1420342585;
	public static final String FRAGMENT_TAG = "abstractEditFragmentTag";
	
	private EditText editText;
	
	public static AbstractEditFragment newInstance(Fragment targetFragment, String abstractString) {
		AbstractEditFragment fragment = new AbstractEditFragment();
		fragment.setTargetFragment(targetFragment, REQUEST_CODE);
		
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_ABSTRACT_KEY, abstractString);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.main_toolbar);
		toolbar.setTitle(R.string.title_activity_edit_abstract);
		toolbar.setNavigationIcon(R.drawable.mid_light_ic_back);
		
		// Inflated with no parent, so the layout's root parameters are not resolved against a
		// container.
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_string, null);
		
		editText = (EditText) view.findViewById(R.id.editTextFilledBackground);
		editText.setText(getArguments().getString(EXTRA_ABSTRACT_KEY));
		// Puts the cursor after the last character; for example, the text "abc" places it at
		// position 3.
		editText.setSelection(editText.getText().length());

		PlatformUtils.requestFocusAndShowKeyboard(editText);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.form_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Send new abstract with HOME
				Intent intent = new Intent();
				// The text is read when the item is pressed and is not trimmed.
				intent.putExtra(AbstractEditFragment.EXTRA_ABSTRACT_KEY, editText.getText().toString());
				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_OK, intent);

				getActivity().onBackPressed();
				break;
			
			case R.id.doneFormMenuItem:
				// Ignore Abstract when Done button pressed
				getTargetFragment().onActivityResult(getTargetRequestCode(),
						Activity.RESULT_CANCELED, null);

				getActivity().onBackPressed();
				break;
				
			default:
				result = false;
				break;
		}

		return result;
	}
	
}
