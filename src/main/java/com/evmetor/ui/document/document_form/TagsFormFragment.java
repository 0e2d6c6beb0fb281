/*
 * Edits a list of tags on a form screen. Current tags show as removable TagView chips, and known
 * tags show both in a checkable list and as autocomplete suggestions. Typed text becomes a tag
 * when a trailing comma, Enter, Done or Next ends it. The presenter fills both lists through
 * setExistingTags and setCurrentTags once run() is called in onActivityCreated. The currentTags
 * map is the one record of the selection and drives the chips, the checkboxes and the saved state.
 * On save the tags go either to the target fragment's onActivityResult or, with no target, to the
 * presenter with the document URI.
 */
package com.evmetor.ui.document.document_form;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.TagView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class TagsFormFragment extends Fragment implements TagsFormPresenter.TagsFormView, TagView.TagViewOnRemoveListener {

    public static final String EXTRA_TAGS = "tagsList";
    public static final String EXTRA_DOCUMENT_URI = "documentUri";
    public static final String FRAGMENT_TAG = "tagEditFragmentTag";
    /**
     * Used both when registering the target fragment and when calling its onActivityResult, so the
     * caller can match the result to this form.
     */
    public static final int REQUEST_CODE = 10777391;

    private TagsFormPresenter presenter;
    private TagListAdapter tagListAdapter;
    /**
     * Insertion-ordered map from tag text to its chip. The key set is the selection in the order
     * tags were added, which is also the order saved and returned. Using the text as the key keeps
     * a tag from being selected twice.
     */
    private LinkedHashMap<String, TagView> currentTags;
    private ScrollView currentTagsScrollView;
    private ViewGroup currentTagsLayout;
    private AutoCompleteTextView tagInput;
    private ArrayAdapter<String> autoCompleteAdapter;

    /**
     * Tags offered in the list. setExistingTags fills it and TagListAdapter reads it directly, so
     * the adapter must be notified after each change.
     */
    private List<String> existingTags;

    /**
     * The result goes back to targetFragment through onActivityResult with REQUEST_CODE. The tags
     * are put into the arguments as a new ArrayList, so later changes to the caller's list object
     * do not reach the form.
     */
    public static TagsFormFragment newInstance(Fragment targetFragment, List<String> currentTags) {
        TagsFormFragment fragment = new TagsFormFragment();
        fragment.setTargetFragment(targetFragment, REQUEST_CODE);

        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_TAGS, new ArrayList<>(currentTags));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Edits the tags of the document at documentUri: with no target fragment, the tags are saved
     * to the document on save.
     */
    public static TagsFormFragment newInstance(Uri documentUri, List<String> currentTags) {
        TagsFormFragment fragment = new TagsFormFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_TAGS, new ArrayList<>(currentTags));
        args.putParcelable(EXTRA_DOCUMENT_URI, documentUri);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentTags = new LinkedHashMap<>();
        existingTags = new LinkedList<>();

        // After recreation the saved state wins over the arguments. onSaveInstanceState stores the
        // edited selection under the same EXTRA_TAGS key, and the presenter takes that list as its
        // starting tags.
        Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);
        presenter = new TagsFormPresenterImpl(getActivity(), getLoaderManager(), this, args.getStringArrayList(EXTRA_TAGS));
        tagListAdapter = new TagListAdapter();
        // Starts empty and is filled by setExistingTags. After that, addTag removes selected tags
        // from it and onTagRemoved adds them back.
        autoCompleteAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_tag_autocomplete, R.id.tagTextView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The toolbar belongs to the host activity. Its navigation icon becomes a done mark
        // because onOptionsItemSelected handles android.R.id.home as save.
        Toolbar toolbar = getActivity().findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.edit_tags);
        toolbar.setNavigationIcon(R.drawable.ab_done);

        View view = inflater.inflate(R.layout.fragment_tags_form, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs only here, after onCreateView has built the views that setCurrentTags and
        // setExistingTags write into.
        presenter.run();
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super.onDestroyView, while getView() still returns the
        // view.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current selection rather than the starting list, so edits in progress survive
        // recreation; onCreate reads it back.
        outState.putStringArrayList(EXTRA_TAGS, new ArrayList<>(currentTags.keySet()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_form, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for home and discard. Other items return false so other handlers can process
        // them.
        boolean providedAction = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onSavePressed();
                break;

            case R.id.discard:
                onDiscardPressed();
                break;

            default:
                providedAction = false;
                break;
        }

        return providedAction;
    }

    @Override
    public void setExistingTags(List<String> tags) {
        // Clears and refills the list, then refreshes the list view. The same tags are appended to
        // the autocomplete adapter.
        this.existingTags.clear();
        this.existingTags.addAll(tags);

        // update the list of existing tags
        tagListAdapter.notifyDataSetChanged();

        // update the autocomplete adapter
        autoCompleteAdapter.addAll(tags);
    }

    @Override
    public void setCurrentTags(List<String> currentTags) {
        // Each tag goes through addTag, so empty strings and duplicates are dropped and every
        // accepted tag gets a chip.
        for (String tag : currentTags) {
            addTag(tag);
        }
    }

    private void initViews(View view) {
        // tag list view
        ListView existingTagsView = view.findViewById(R.id.existingTagsList);
        existingTagsView.setAdapter(tagListAdapter);
        existingTagsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row toggles that tag through onSelected; the row's checkbox only shows
                // the result after the refresh.
                String selectedTag = (String)parent.getAdapter().getItem(position);
                onSelected(selectedTag);
            }
        });

        // current tags scroll view
        currentTagsScrollView = view.findViewById(R.id.currentsTagsScrollView);
        currentTagsLayout = view.findViewById(R.id.currentsTagsLayout);

        // input view
        tagInput = view.findViewById(R.id.tagEditText);
        tagInput.setAdapter(autoCompleteAdapter);
        tagInput.setThreshold(0);

        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is checked, so typing or pasting text that ends in a comma commits
                // the text before the comma as a tag.
                checkForSeparator(tagInput, s);
            }
        });

        tagInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                    // Enter commits the field. Returning false leaves the key event to the view's
                    // normal handling.
                    commitInput(tagInput, tagInput.getText().toString());
                }
                return false;
            }
        });

        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;

                // Done and Next both commit the text and report the action as consumed, so the
                // default action for that key is not performed.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                    commitInput(v, v.getText().toString());
                    consumed = true;
                }

                return consumed;
            }
        });

        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedTag = (String)parent.getAdapter().getItem(position);
                onSelected(selectedTag);
                // The field is cleared after onSelected because picking a suggestion fills the
                // field with that suggestion's text.
                tagInput.setText("");
            }
        });

        // give focus to the input and show the keyboard
        PlatformUtils.requestFocusAndShowKeyboard(tagInput);
    }

    /**
     * Empty or null text is ignored, which absorbs repeated commits of an already cleared field,
     * and so is a tag that is already current.
     */
    private void addTag(String value) {
        if (!TextUtils.isEmpty(value) && !currentTags.containsKey(value)) {
            TagView currentTag = new TagView(getActivity(), value);

            currentTags.put(value, currentTag);
            currentTagsLayout.addView(currentTag);
            // The scroll is posted so it runs after the new chip has been laid out; scrolling
            // straight away would stop short of the chip.
            currentTagsLayout.post(new Runnable() {
                @Override
                public void run() {
                    currentTagsScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

            currentTag.setOnTagRemovedListener(this);

            // A selected tag leaves the autocomplete suggestions, and onTagRemoved puts it back.
            // The list keeps the tag; only its checkbox changes on refresh.
            autoCompleteAdapter.remove(value);
            tagListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Undoes addTag: the tag returns to the suggestions, its chip leaves both the map and the
     * layout, and the list's checkbox clears. Called from a chip's remove action and when a
     * selected tag is toggled.
     */
    public void onTagRemoved(String tag) {
        autoCompleteAdapter.add(tag);

        TagView tagView = currentTags.remove(tag);
        currentTagsLayout.removeView(tagView);
        tagListAdapter.notifyDataSetChanged();
    }

    /**
     * TagView's listener callback; only the tag text is needed.
     */
    @Override
    public void onTagRemoved(TagView tagView, String tag) {
        onTagRemoved(tag);
    }

    private void checkForSeparator(EditText view, Editable s) {
        // Only a trailing comma counts. For "red," the text "red" is committed and the field
        // cleared. Clearing fires this watcher again with empty text, and the isEmpty check ends
        // that second call.
        if (!TextUtils.isEmpty(s) &&
            ',' == s.charAt(s.length() - 1)) {
            // A lone "," commits an empty string, which addTag ignores.
            commitInput(view, s.toString().substring(0, s.length() - 1));
        }
    }

    private void commitInput(TextView view, String value) {
        view.setText("");
        addTag(value);
    }

    /**
     * Toggles the tag. It is shared by the existing-tags list and the autocomplete dropdown.
     */
    public void onSelected(String tag) {
        // add or remove the tag
        if (!currentTags.keySet().contains(tag)) {
            addTag(tag);
        }
        else {
            onTagRemoved(tag);
        }
    }

    public void onSavePressed() {
        // add the pending input and collect the tags
        addTag(tagInput.getText().toString());
        ArrayList<String> tags = new ArrayList<>(currentTags.keySet());

        // notify the caller
        if (getTargetFragment() == null) {
            presenter.onTagsEdited(tags, (Uri) getArguments().getParcelable(EXTRA_DOCUMENT_URI));
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_TAGS, tags);
            // The target's onActivityResult is called directly, not through the activity, so the
            // result arrives before the screen closes.
            getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
        }

        // close the screen
        getActivity().onBackPressed();
    }

    /**
     * Nothing is saved. Only a target fragment is told the edit was cancelled; a URI-based form
     * just closes.
     */
    public void onDiscardPressed() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
        getActivity().onBackPressed();
    }

    /**
     * Lists every existing tag with a checkbox that marks those in currentTags. It reads the
     * fragment's fields directly, so it must be notified after either collection changes.
     */
    class TagListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return existingTags.size();
        }

        public String getTagAt(int position) {
            return existingTags.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getTagAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the item ID, so IDs are only meaningful for the current
            // contents of the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is given. The text and checkbox are set every time
            // because a recycled row still shows its previous tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.item_tag_list, parent, false);
            }

            String tagValue = existingTags.get(position);

            TextView tagTextView = view.findViewById(R.id.tagTextView);
            tagTextView.setText(tagValue);

            CheckBox tagAddedCheckbox = view.findViewById(R.id.tagAddedCheckbox);
            tagAddedCheckbox.setChecked(currentTags.keySet().contains(tagValue));
            // The checkbox is made non-focusable and non-clickable so taps reach the ListView's
            // item click listener, which does the toggling.
            tagAddedCheckbox.setFocusable(false);
            tagAddedCheckbox.setClickable(false);

            return view;
        }
    }
}
