/*
 * Lets the user edit a document's tags. Tags can be typed into an autocompleting field, ended with
 * a comma, or picked from a list of existing tags. Each selected tag is shown as a removable chip,
 * and the set is returned to the target fragment on save. The presenter loads the existing tags
 * and then pushes them, followed by the initial tags, through setExistingTags and setCurrentTags.
 * currentTagViews, keyed by tag text, is the record of selected tags used for the result, the
 * saved state and duplicate checks. Listener objects reach the private state through the static
 * accessors.
 */
package com.evmetor.ui.document_form;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evmetor.R;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.TagView;
import com.evmetor.widget.TagView$TagViewOnRemoveListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import unnamed.ExistingTagClickListener;
import unnamed.TagInputTextWatcher;
import unnamed.TagInputKeyListener;
import unnamed.TagInputEditorActionListener;
import unnamed.SuggestionClickListener;
import unnamed.ScrollToEndRunnable;
import unnamed.ExistingTagsAdapter;

public class TagsFormFragment extends Fragment
        implements TagsFormView, TagView$TagViewOnRemoveListener {

    /**
     * Used both in setTargetFragment and in every onActivityResult call, so the target can tell
     * this fragment's result apart from others.
     */
    public static final int REQUEST_CODE = 10777391;
    /**
     * One key serves three places: the creation arguments, the saved instance state and the result
     * intent.
     */
    public static final String EXTRA_TAGS = "tagsList";
    public static final String FRAGMENT_TAG = "tagEditFragmentTag";

    private TagsFormPresenter presenter;
    private List existingTags;
    /**
     * Maps tag text to its chip view. LinkedHashMap keeps the order in which tags were added, so
     * saved and returned lists follow that order.
     */
    private LinkedHashMap currentTagViews;

    private ExistingTagsAdapter existingTagsAdapter;
    private ArrayAdapter<String> autoCompleteAdapter;

    private ScrollView tagScrollView;
    private ViewGroup tagContainer;
    private AutoCompleteTextView tagInput;

    // Accessors used by the listener classes
    public static AutoCompleteTextView getTagInput(TagsFormFragment fragment) {
        return fragment.tagInput;
    }

    public static void dispatchCommitTagOnComma(TagsFormFragment fragment, EditText text, Editable s) {
        fragment.commitTagOnComma(text, s);
    }

    public static void dispatchClearAndAddTag(TagsFormFragment fragment, TextView textView, String tag) {
        fragment.clearAndAddTag(textView, tag);
    }

    public static ScrollView getTagScrollView(TagsFormFragment fragment) {
        return fragment.tagScrollView;
    }

    public static List getExistingTags(TagsFormFragment fragment) {
        return fragment.existingTags;
    }

    public static LinkedHashMap getCurrentTagViews(TagsFormFragment fragment) {
        return fragment.currentTagViews;
    }

    /**
     * The list is copied into an ArrayList because Bundle.putStringArrayList needs that type. The
     * target fragment is set so results can be sent straight to its onActivityResult.
     */
    public static TagsFormFragment newInstance(Fragment fragment, List tagList) {
        TagsFormFragment tagsFormFragment = new TagsFormFragment();
        tagsFormFragment.setTargetFragment(fragment, REQUEST_CODE);
        Bundle bundle = new Bundle();
        ArrayList<String> tags = new ArrayList<>(tagList);
        bundle.putStringArrayList(EXTRA_TAGS, tags);
        tagsFormFragment.setArguments(bundle);
        return tagsFormFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentTagViews = new LinkedHashMap();
        existingTags = new LinkedList<>();
        // After recreation, the saved state holds the tags that were selected when the state was
        // saved, not the original arguments, so the user's edits are kept.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        presenter = new TagsFormPresenterImpl(getActivity(), getLoaderManager(), this,
                bundle.getStringArrayList(EXTRA_TAGS));
        existingTagsAdapter = new ExistingTagsAdapter(this, null);
        // Suggestions start empty. setExistingTags fills them once the presenter delivers.
        autoCompleteAdapter = new ArrayAdapter(getActivity(), 2130903111, R.id.tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(2131099756);
        toolbar.setNavigationIcon(2130837506);
        View view = inflater.inflate(2130903091, container, false);

        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Loading starts only here, after onCreateView, because the delivered tags go through
        // addTag, which needs tagContainer to exist.
        presenter.run();
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard that initViews opened, before the view goes away.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // keySet keeps insertion order, so tags are restored in the order the user added them.
        ArrayList<String> tagViews = new ArrayList<>(currentTagViews.keySet());
        outState.putStringArrayList(EXTRA_TAGS, tagViews);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(2131689482, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_discard:
                onDiscardPressed();
                break;
            // The toolbar's up arrow saves. Discarding happens only through the discard menu
            // action.
            case android.R.id.home:
                onSavePressed();
                break;
            default:
                result = false;
        }

        return result;
    }

    @Override
    public void setExistingTags(List tagList) {
        existingTags.clear();
        existingTags.addAll(tagList);
        existingTagsAdapter.notifyDataSetChanged();
        // dispatchTags calls this before setCurrentTags, so addTag can then take already-selected
        // tags out of the suggestions.
        autoCompleteAdapter.addAll(tagList);
    }

    @Override
    public void setCurrentTags(List tags) {
        for (String tag : (List<String>) tags) {
            addTag(tag);
        }
    }

    private void initViews(View v) {
        ListView existingTagsListView = (ListView) v.findViewById(R.id.listView);
        existingTagsListView.setAdapter(existingTagsAdapter);
        existingTagsListView.setOnItemClickListener(new ExistingTagClickListener(this));
        tagScrollView = (ScrollView) v.findViewById(R.id.tagScrollView);
        tagContainer = (ViewGroup) v.findViewById(R.id.tagContainer);
        tagInput = (AutoCompleteTextView) v.findViewById(R.id.tagField);
        tagInput.setAdapter(autoCompleteAdapter);
        // AutoCompleteTextView treats thresholds below 1 as 1, so suggestions appear after the
        // first typed character.
        tagInput.setThreshold(0);
        tagInput.addTextChangedListener(new TagInputTextWatcher(this));
        tagInput.setOnKeyListener(new TagInputKeyListener(this));
        tagInput.setOnEditorActionListener(new TagInputEditorActionListener(this));
        tagInput.setOnItemClickListener(new SuggestionClickListener(this));
        // Focuses the field and opens the keyboard so typing can start at once. onDestroyView
        // closes it again.
        PlatformUtils.requestFocusAndShowKeyboard(tagInput);
    }

    private void addTag(String tag) {
        // Empty text and tags already present are ignored. For example, typing "work," twice adds
        // one chip, and the second time only the field is cleared.
        if (!TextUtils.isEmpty(tag) && !currentTagViews.containsKey(tag)) {
            TagView tagView = new TagView(getActivity(), tag);
            currentTagViews.put(tag, tagView);
            tagContainer.addView(tagView);
            // Posted rather than run at once, so it runs after the container has handled the new
            // child.
            tagContainer.post(new ScrollToEndRunnable(this));
            tagView.setOnTagRemovedListener(this);
            // A selected tag stops being offered as a suggestion. onTagRemoved puts it back.
            autoCompleteAdapter.remove(tag);
            existingTagsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Undoes addTag: puts the tag back into the suggestions, drops the map entry and detaches its
     * chip, then refreshes the existing-tags list.
     */
    public void onTagRemoved(String tag) {
        autoCompleteAdapter.add(tag);
        TagView tagView = (TagView) currentTagViews.remove(tag);
        tagContainer.removeView(tagView);
        existingTagsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTagRemoved(TagView tagView, String tag) {
        onTagRemoved(tag);
    }

    private void commitTagOnComma(EditText text, Editable s) {
        // Only the last character is checked. "urgent," commits "urgent", while "a,b," commits
        // "a,b" because earlier commas are kept.
        boolean isCommaPresent = !TextUtils.isEmpty(s) && ',' == s.charAt(s.length() - 1);
        if (isCommaPresent) {
            clearAndAddTag(text, s.toString().substring(0, s.length() - 1));
        }
    }

    private void clearAndAddTag(TextView textView, String tag) {
        // The field is cleared first. commitTagOnComma ignores the empty text that results from
        // this.
        textView.setText("");
        addTag(tag.toString());
    }

    /**
     * Toggles the tag: a tag that is not selected is added, and a selected one is removed.
     */
    public void onSelected(String tag) {
        if (!currentTagViews.keySet().contains(tag)) {
            addTag(tag);
        } else {
            onTagRemoved(tag);
        }
    }

    public void onSavePressed() {
        // Text still in the field is committed before saving, so a tag typed without a comma is
        // not lost. Empty text is skipped by addTag.
        addTag(tagInput.getText().toString());
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TAGS, new ArrayList<>(currentTagViews.keySet()));
        // The result goes directly to the target fragment, and then the back press closes this
        // screen.
        getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_OK, intent);
        getActivity().onBackPressed();
    }

    public void onDiscardPressed() {
        // On cancel no intent is sent, so the target receives null data.
        getTargetFragment().onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        getActivity().onBackPressed();
    }
}
