/*
 * Holds a document's editable fields as plain values and lists, mirrors them into the form's text
 * fields, spinner and summary views, and hands save, discard and domain loading to a presenter
 * chosen by the FormMode argument. State comes in through restoreDocumentState, first from the
 * fragment arguments in onCreate and then from the saved-instance bundle in onActivityCreated.
 * putDocumentArguments writes the same keys back in onSaveInstanceState. Views are built in
 * onCreateView and filled in onActivityCreated, and only then is presenter.run() called, so the
 * presenter's DocumentFormView setter calls reach views that already exist. Authors, tags and the
 * abstract are edited on separate fragments shown in the left pane, and results coming back
 * through onActivityResult replace or extend the stored values.
 */
package com.evmetor.ui.document_form;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.api.model.Document;
import com.evmetor.api.model.Person;
import com.evmetor.model.PersonFactory;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.ui.document_form.formMode.FormMode;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.EditTextWithClearButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DocumentFormAbstractClickListener;
import unnamed.DocumentFormAbstractViewClickListener;
import unnamed.DocumentFormAuthorsClickListener;
import unnamed.DocumentFormDocTypeSelectedListener;
import unnamed.DocumentFormIdentifierWatcher;
import unnamed.DocumentFormIssueWatcher;
import unnamed.DocumentFormMenuClickListener;
import unnamed.DocumentFormPagesWatcher;
import unnamed.DocumentFormPdfButtonClickListener;
import unnamed.DocumentFormSourceWatcher;
import unnamed.DocumentFormTitleWatcher;
import unnamed.DocumentFormVolumeWatcher;
import unnamed.DocumentFormYearWatcher;

/**
 * A fragment to create/edit a document.
 */

public class DocumentFormFragment extends EvmetorFragment implements PopupMenu.OnMenuItemClickListener, DocumentFormView {

    /**
     * Each text input is the inner EditText of an EditTextWithClearButton; only the title is found
     * in the layout, while source, year, volume, issue and pages are created at runtime by
     * createFieldView.
     */
    private EditText titleEdit;
    private EditText sourceEdit;
    private EditText yearEdit;
    private EditText volumeEdit;
    private EditText issueEdit;
    private EditText pagesEdit;
    /**
     * Emptied and refilled with one field per identifier type each time
     * setDocIdentifierTypesDomain runs.
     */
    private ViewGroup identifiersContainer;

    private Spinner docTypeSpinner;

    private TextView authorsView;
    private TextView tagsView;
    private TextView abstractView;

    private View viewPdfButton;

    /**
     * Created in onCreate from formMode, before any view exists; the DocumentFormView setters
     * dereference widgets, so they can only work once onCreateView has run.
     */
    private DocumentFormPresenter presenter;

    /**
     * True unless state is restored from a bundle written by onSaveInstanceState, which stores
     * first_time_run as false; exposed through shouldPopulateViewWithDefaultValues.
     */
    private boolean populateDefaults = true;

    private FormMode formMode;

    /**
     * The form's model values: the getters return these rather than widget text, and
     * onSaveInstanceState saves these.
     */
    private String title;
    private String abstractText;
    private String source;
    /**
     * Null means no year, kept distinct from 0; see restoreDocumentState.
     */
    private Integer year;
    private String volume;
    private String issue;
    private String pages;
    /**
     * A type key from docTypes, not a spinner position; the position is looked up with indexOf
     * when the spinner is set.
     */
    private String docType;

    /**
     * Final and changed in place with clear and addAll, so references handed out by getDocAuthors
     * and getDocTags stay current.
     */
    private final List<Person> authors = new LinkedList<>();
    private final List<String> tags = new LinkedList<>();
    private final Map<String, String> identifiers = new HashMap<>();

    /**
     * Sorted type keys; position i matches item i of docTypeAdapter, which holds the display
     * labels. Null until setDocTypesDomain runs.
     */
    private List docTypes;
    private ArrayAdapter<String> docTypeAdapter;

    // Accessors used by the form's listeners
    public static DocumentFormPresenter presenterOf(DocumentFormFragment fragment) {
        return fragment.presenter;
    }

    /**
     * Each store method writes the field and returns the value it was given; docTypesOf and
     * identifiersOf hand out the live objects, not copies.
     */
    public static Integer storeYear(DocumentFormFragment fragment, Integer year) {
        fragment.year = year;
        return year;
    }

    public static String storeTitle(DocumentFormFragment fragment, String title) {
        fragment.title = title;
        return title;
    }

    public static String storeSource(DocumentFormFragment fragment, String source) {
        fragment.source = source;
        return source;
    }

    public static List docTypesOf(DocumentFormFragment fragment) {
        return fragment.docTypes;
    }

    public static String storeVolume(DocumentFormFragment fragment, String volume) {
        fragment.volume = volume;
        return volume;
    }

    public static Map identifiersOf(DocumentFormFragment fragment) {
        return fragment.identifiers;
    }

    public static String storeIssue(DocumentFormFragment fragment, String issue) {
        fragment.issue = issue;
        return issue;
    }

    public static String storePages(DocumentFormFragment fragment, String pages) {
        fragment.pages = pages;
        return pages;
    }

    public static String storeDocType(DocumentFormFragment fragment, String docType) {
        fragment.docType = docType;
        return docType;
    }

    /**
     * @return a new instance of the fragment.
     */
    public static DocumentFormFragment newInstance(FormMode formMode, Document document) {
        DocumentFormFragment fragment = new DocumentFormFragment();

        Bundle args = new Bundle();
        args.putParcelable("formMode", formMode);

        // formMode is always stored; document fields only when a document is given, so a new form
        // starts with empty values and the default type.
        if(document != null){
            putDocumentArguments(args, document.title, document.authors, document.tags, document.abstractString,
                    document.source, document.year, document.volume, document.issue, document.pages, document.type,
                    document.identifiers);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is non-null here when the fragment comes from newInstance, which always
        // sets a Bundle; those arguments hold no first_time_run key, so populateDefaults becomes
        // true.
        restoreDocumentState(getArguments());

        formMode = getArguments().getParcelable("formMode");

        docTypeAdapter = new ArrayAdapter<>(activity, R.layout.document_form_type_spinner_item);
        docTypeAdapter.setDropDownViewResource(R.layout.document_form_type_spinner_dropdown_item);

        presenter = formMode.getPresenter(activity, getLoaderManager(), this);
        // The host activity must implement DocumentFormListener, otherwise this cast throws
        // ClassCastException.
        presenter.setListener((DocumentFormPresenter.DocumentFormListener) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.document_form_fragment, container, false);

        viewPdfButton = rootView.findViewById(R.id.btn_view_document);
        viewPdfButton.setOnClickListener(new DocumentFormPdfButtonClickListener(this));
        // Visibility depends on the activity's pane layout and loaded file, so
        // onConfigurationChanged recomputes it.
        updateViewPdfButton();

        titleEdit = ((EditTextWithClearButton) rootView.findViewById(R.id.input_document_title)).getEditText();
        titleEdit.setHint(R.string.document_form_fragment_create_document_title);
        titleEdit.addTextChangedListener(new DocumentFormTitleWatcher(this));

        authorsView =  (TextView) rootView.findViewById(R.id.view_document_authors);
        authorsView.setOnClickListener(new DocumentFormAuthorsClickListener(this));

        View authorsButton = rootView.findViewById(R.id.btn_add_authors);
        PopupMenu authorsButtonMenu = new PopupMenu(activity, authorsButton);
        Menu menu = authorsButtonMenu.getMenu();
        MenuInflater menuInflater = authorsButtonMenu.getMenuInflater();
        menuInflater.inflate(R.menu.add_authors_menu, menu);
        authorsButtonMenu.setOnMenuItemClickListener(this);
        // The authors button opens a popup whose item clicks come back to onMenuItemClick on this
        // fragment.
        authorsButton.setOnClickListener(new DocumentFormMenuClickListener(this, authorsButtonMenu));

        tagsView = (TextView) rootView.findViewById(R.id.view_document_tags);
        tagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTagsViewClicked();
            }
        });

        final View abstractContainer = rootView.findViewById(R.id.document_form_container_abstract);
        abstractContainer.setOnClickListener(new DocumentFormAbstractClickListener(this));

        abstractView = (TextView) rootView.findViewById(R.id.view_abstract);
        abstractView.setOnClickListener(new DocumentFormAbstractViewClickListener(this));

        ViewGroup fieldsContainer = (ViewGroup) rootView.findViewById(R.id.document_form_fields_container);
        identifiersContainer = (ViewGroup) rootView.findViewById(R.id.document_form_container_identifiers);

        // Fields are appended to fieldsContainer in call order, so source, year, volume, issue and
        // pages appear in that order; each number is the maximum character count enforced by a
        // LengthFilter.
        sourceEdit = createFieldView(inflater, fieldsContainer,
                activity.getString(R.string.document_form_fragment_label_source),
                255,
                InputType.TYPE_CLASS_TEXT);
        sourceEdit.addTextChangedListener(new DocumentFormSourceWatcher(this));

        // Year takes at most 4 characters with a numeric input type.
        yearEdit = createFieldView(inflater, fieldsContainer,
                activity.getString(R.string.document_form_fragment_label_year),
                4,
                InputType.TYPE_CLASS_NUMBER);
        yearEdit.addTextChangedListener(new DocumentFormYearWatcher(this));

        volumeEdit = createFieldView(inflater, fieldsContainer,
                activity.getString(R.string.document_form_fragment_label_volume),
                255,
                InputType.TYPE_CLASS_TEXT);
        volumeEdit.addTextChangedListener(new DocumentFormVolumeWatcher(this));

        issueEdit = createFieldView(inflater, fieldsContainer,
                activity.getString(R.string.document_form_fragment_label_issue),
                255,
                InputType.TYPE_CLASS_TEXT);
        issueEdit.addTextChangedListener(new DocumentFormIssueWatcher(this));

        pagesEdit = createFieldView(inflater, fieldsContainer,
                activity.getString(R.string.document_form_fragment_label_pages),
                50,
                InputType.TYPE_CLASS_TEXT);
        pagesEdit.addTextChangedListener(new DocumentFormPagesWatcher(this));

        docTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_document_type);
        // The adapter is empty until setDocTypesDomain fills it with labels.
        docTypeSpinner.setAdapter(docTypeAdapter);
        docTypeSpinner.setOnItemSelectedListener(new DocumentFormDocTypeSelectedListener(this));

        return rootView;
    }

    private void updateViewPdfButton() {
        // Hidden in dual-pane mode or when no file Uri is loaded in the right fragment; visible
        // only for a single pane with a loaded file.
        viewPdfButton.setVisibility(activity.isDualPaneUi() || activity.getFileUriLoadedInRightFragment() == null ?
                View.GONE : View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateViewPdfButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Saved state overrides what onCreate read from the arguments, so a recreated form shows
        // the user's edits, and it sets populateDefaults to false.
        if(savedInstanceState != null){
            restoreDocumentState(savedInstanceState);
        }

        // The text watchers are already attached, so each setText here also notifies them.
        titleEdit.setText(title);

        updateAuthorsView(authors);
        updateTagsView(tags);

        abstractView.setText(abstractText);

        sourceEdit.setText(source);

        volumeEdit.setText(volume);
        issueEdit.setText(issue);
        pagesEdit.setText(pages);

        // String.valueOf on a null Integer would show the text "null", so a missing year is
        // written as an empty string.
        if(year != null){
            yearEdit.setText(String.valueOf(year));
        } else {
            yearEdit.setText("");
        }

        // docTypes is only set by setDocTypesDomain; if the domain arrives later, that method
        // makes the selection itself.
        if(docTypes != null) {
            docTypeSpinner.setSelection(docTypes.indexOf(docType));
        }

        // Runs last so the presenter works with views that are built and already filled.
        presenter.run();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the model fields, not widget text, under the same keys restoreDocumentState reads.
        putDocumentArguments(outState, getDocTitle(), getDocAuthors(), getDocTags(), getDocAbstract(), getDocSource(),
                getDocYear(), getDocVolume(), getDocIssue(), getDocPages(), getDocType(), identifiers);
        // Makes restoring this bundle set populateDefaults to false.
        outState.putBoolean("first_time_run", false);
    }

    @Override
    public void onDestroyView() {
        // Called before super so getView() still returns the form's root.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are matched only by request code value; any resultCode other than RESULT_OK
        // leaves the form unchanged.
        switch(requestCode){
            case 11304704:
                if(Activity.RESULT_OK == resultCode) {
                    // Appends one author built from the returned first name and surname; existing
                    // authors are kept.
                    String firstName = data.getStringExtra("authorFirstNameKey");
                    String surname = data.getStringExtra("authorSurNameKey");
                    Person r = new Person(firstName, surname);
                    authors.add(r);
                    updateAuthorsView(authors);
                }
                break;
            case -1420342585:
                if(Activity.RESULT_OK == resultCode) {
                    setDocAbstract(data.getStringExtra("abstractKey"));
                }
                break;
            case 10777391:
                if(Activity.RESULT_OK == resultCode) {
                    tags.clear();
                    // The returned list replaces all current tags.
                    final List<String> resultTags = data.getStringArrayListExtra("tagsList");
                    setDocTags(resultTags);
                }
                break;
            case 10777604:
                if(Activity.RESULT_OK == resultCode) {
                    // Replaces the whole author list with the one parsed from the returned string.
                    setDocAuthors(PersonFactory.parsePersonsListString(data.getStringExtra("authorsList")));
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenuWhenActive(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_document_form, menu);
    }

    @Override
    public void onPrepareOptionsMenuWhenActive(Menu menu) {
        super.onPrepareOptionsMenuWhenActive(menu);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
        // The title comes from the form mode, so create and edit forms share this menu.
        toolbar.setTitle(formMode.getActionbarTitleResId());
        toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
    }

    @Override
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {

            case R.id.discard:
                presenter.onDiscardEdits();
                break;
            // The toolbar navigation button, shown with the cancel icon, saves edits; only the
            // discard item discards them.
            case android.R.id.home:
                presenter.onSaveEdits();
                break;
            default:
                handled = super.onOptionsItemSelectedWhenActive(item);
        }
        return handled;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.document_form_add_author_person:
                onAddPersonAuthorClicked();
                break;
            case R.id.document_form_add_author_institution:
                onAddInstitutionAuthorClicked();
                break;
            default:
                // Unknown items return false so the click is reported as not handled.
                handled = false;
        }
        return handled;
    }

    @Override
    public String getDocTitle() {
        return title;
    }

    @Override
    public void setDocTitle(String documentTitle) {
        title = documentTitle;
        // Writing the widget also notifies its text watcher; setDocSource, setDocVolume,
        // setDocIssue and setDocPages work the same way.
        titleEdit.setText(title);
    }

    @Override
    public void setDocAuthors(List authors) {
        // Copies the given items into the field list; the summary view is refreshed from the
        // argument, which holds the same items.
        this.authors.clear();
        this.authors.addAll(authors);
        updateAuthorsView(authors);
    }

    private void updateAuthorsView(List authors) {
        authorsView.setText(UIUtils.formatAuthorsString(
                activity.getResources(), authors, 100));
    }

    @Override
    public List getDocAuthors() {
        // Returns the live list, so a caller that modifies it changes the form state directly.
        return authors;
    }

    @Override
    public String getDocAbstract() {
        return abstractText;
    }

    @Override
    public void setDocAbstract(String documentAbstract) {
        abstractText = documentAbstract;
        abstractView.setText(abstractText);
    }

    @Override
    public String getDocType() {
        return docType;
    }

    @Override
    public void setDocType(String documentType) {
        // Only the field changes; the spinner is set from docType in onActivityCreated and
        // setDocTypesDomain.
        docType = documentType;
    }

    @Override
    public List getDocTags() {
        return tags;
    }

    @Override
    public void setDocTags(List tags) {
        this.tags.clear();
        this.tags.addAll(tags);
        updateTagsView(tags);
    }

    private void updateTagsView(List tags) {
        tagsView.setText(UIUtils.formatTagsList(tags));
    }

    @Override
    public String getDocSource() {
        return source;
    }

    @Override
    public void setDocSource(String documentSource) {
        source = documentSource;
        sourceEdit.setText(source);
    }

    @Override
    public Integer getDocYear() {
        return year;
    }

    @Override
    public void setDocYear(Integer documentYear) {
        year = documentYear;
        // Null maps to an empty string, as in onActivityCreated.
        yearEdit.setText(year != null ? String.valueOf(year) : "");
    }

    @Override
    public String getDocVolume() {
        return volume;
    }

    @Override
    public void setDocVolume(String documentVolume) {
        volume = documentVolume;
        volumeEdit.setText(volume);
    }

    @Override
    public String getDocIssue() {
        return issue;
    }

    @Override
    public void setDocIssue(String documentIssue) {
        issue = documentIssue;
        issueEdit.setText(issue);
    }

    @Override
    public String getDocPages() {
        return pages;
    }

    @Override
    public void setDocPages(String documentPages) {
        pages = documentPages;
        pagesEdit.setText(pages);
    }

    @Override
    public Map getDocumentIdentifiersValues() {
        // Returns a new map, so callers can change it without touching the form state.
        final Map<String, String> result = new HashMap<>();

        final Set<String> idTypes = identifiers.keySet();
        for(String s : idTypes) {
            result.put(s, identifiers.get(s));
        }
        return result;
    }

    @Override
    public void setDocIdentifiersValues(final Map documentIdentifiers) {
        // Only stored values change; fields built by setDocIdentifierTypesDomain take them as
        // initial text, so values set after that call appear only when the domain is applied
        // again.
        identifiers.clear();
        identifiers.putAll(documentIdentifiers);
    }

    @Override
    public void setDocIdentifierTypesDomain(final Map domain) {

        // Rebuilds all identifier fields; old fields and their watchers leave the container.
        identifiersContainer.removeAllViews();

        LayoutInflater inflater = activity.getLayoutInflater();
        List<String> arrayKeys = new ArrayList<>(domain.keySet());

        // Each domain entry maps an identifier type key to its label; the field shows the stored
        // value for that key, or empty text if none, and its watcher is bound to the key.
        for (int i = 0; i < arrayKeys.size(); i++) {
            final String key = arrayKeys.get(i);
            String labelValue = (String) domain.get(key);
            String defaultValue = identifiers.get(key);

            EditText editText = createFieldView(inflater, identifiersContainer,
                    labelValue,
                    500,
                    InputType.TYPE_CLASS_TEXT);
            editText.setText(defaultValue);
            editText.addTextChangedListener(new DocumentFormIdentifierWatcher(this, key));
        }
    }

    @Override
    public void setDocTypesDomain(Map domain) {
        // Example: domain {journal=Journal, book=Book} gives docTypes [book, journal] and adapter
        // items [Book, Journal]; with docType journal, indexOf returns 1 and the spinner selects
        // Journal.
        docTypes = new ArrayList<>(domain.keySet());
        Collections.sort(docTypes);
        // Cleared first so repeated calls do not append duplicate labels.
        docTypeAdapter.clear();
        for(String type : (List<String>) docTypes){
            docTypeAdapter.add((String) domain.get(type));
        }

        int index = docTypes.indexOf(docType);
        docTypeSpinner.setSelection(index);
    }

    @Override
    public final boolean shouldPopulateViewWithDefaultValues() {
        return populateDefaults;
    }

    @Override
    public void setShouldPopulateViewWithDefaultValues(boolean shouldPopulate) {
        populateDefaults = shouldPopulate;
    }

    @Override
    public void showError(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    private EditText createFieldView(LayoutInflater inflater, ViewGroup container, String labelText,
                                     int maxFieldLength, int inputType) {
        // Inflated with attachToRoot false and added explicitly, so rootView is the field's own
        // root, which the lookups below search.
        View rootView = inflater.inflate(R.layout.document_form_field_layout,
                container, false);
        container.addView(rootView);
        TextView label = (TextView) rootView.findViewById(R.id.label);
        label.setText(labelText);

        EditTextWithClearButton editText = (EditTextWithClearButton)
                rootView.findViewById(R.id.input);
        // Every field inflates the same layout with the same input id; giving each the hash of its
        // label makes the ids differ, so view state saved by id is not mixed between fields. Two
        // fields with the same label would share an id.
        editText.setId(labelText.hashCode());
        EditText textField = editText.getEditText();
        textField.setHint(activity.getString(R.string.document_form_fragment_edit_field_hint));
        // setFilters replaces any filters from the layout, leaving only the length limit.
        textField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxFieldLength)});
        textField.setInputType(inputType);

        return textField;
    }

    public void onAuthorsViewClicked() {
        // The editor receives the live authors list.
        AuthorsEditFragment fragment = AuthorsEditFragment.newInstance(this, getDocAuthors());
        showFragment(fragment, "authoEditFragmentTag");
    }

    public void onTagsViewClicked() {
        TagsFormFragment fragment = TagsFormFragment.newInstance(this, getDocTags());
        showFragment(fragment, "tagEditFragmentTag");
    }

    protected void onAddPersonAuthorClicked() {
        showAuthorForm(false);
    }

    protected void onAddInstitutionAuthorClicked() {
        // Both popup items open the same author form, differing only in the institution flag.
        showAuthorForm(true);
    }

    private void showAuthorForm(boolean institution){
        AuthorFormFragment fragment = AuthorFormFragment.newInstance(this, null, null, -1, institution);
        showFragment(fragment, "authorCreateFragmentTag");
    }

    public void onAbstractViewClicked() {
        AbstractEditFragment fragment = AbstractEditFragment.newInstance(this, getDocAbstract());
        showFragment(fragment, "abstractEditFragmentTag");
    }

    private void showFragment(Fragment fragment, String fragmentTag) {
        // Replaces the left pane with the given fragment under its tag, with slide animations.
        activity.replaceLeftFragment(fragment, fragmentTag,
                R.anim.slide_up_bottom, R.anim.slide_bottom_up, R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Only non-null values are written. restoreDocumentState reads a missing string key or a
     * missing year as null.
     */
    private static void putDocumentArguments(Bundle args, String title, List authors, List<String> tags,
                                             String abstractString, String source, Integer year, String volume,
                                             String issue, String pages, String type, Map identifiers) {

        if(title != null) args.putString("title", title);

        if(authors != null){
            // Authors are stored as one formatted string and parsed back by
            // PersonFactory.parsePersonsListString in restoreDocumentState.
            String authorsString = PersonFactory.formatPersonList(authors);
            args.putString("docAuthors", authorsString);
        }

        if(tags != null)            args.putStringArrayList("docTags", new ArrayList<>(tags));

        if(abstractString != null) args.putString("abstract", abstractString);
        if(source != null)          args.putString("source", source);

        // Written only when present, so a missing key means no year rather than 0.
        if(year != null)            args.putInt("year", year);

        if(volume != null)          args.putString("volume", volume);
        if(issue != null)           args.putString("issue", issue);
        if(pages != null)           args.putString("pages", pages);
        // The type key string itself is stored under this key name.
        if(type != null)            args.putString("doc_type_position", type);

        // identifiers
        if(identifiers != null){
            ArrayList<String> names = new ArrayList<>(identifiers.size());
            ArrayList values = new ArrayList<>(identifiers.size());

            // Names and values come from the same keySet iteration, so index i of both lists
            // belongs to the same identifier.
            for(Object key : identifiers.keySet()){
                names.add((String) key);
                values.add(identifiers.get(key));
            }

            args.putStringArrayList("id_type_names", names);
            args.putStringArrayList("id_type_values", values);
        }
    }

    private void restoreDocumentState(Bundle args){
        // Each scalar field is overwritten; a key absent from the bundle sets it to null.
        title = args.getString("title");

        authors.clear();
        authors.addAll(PersonFactory.parsePersonsListString(args.getString("docAuthors")));

        tags.clear();
        if(args.containsKey("docTags")) tags.addAll(args.getStringArrayList("docTags"));

        abstractText = args.getString("abstract");
        source = args.getString("source");

        // Bundle.getInt returns 0 for a missing key, so containsKey keeps no year apart from year
        // 0.
        year = args.containsKey("year") ? Integer.valueOf(args.getInt("year")) : null;

        volume = args.getString("volume");
        issue = args.getString("issue");
        pages = args.getString("pages");
        // A bundle without a type, such as the arguments for a new document, starts on journal.
        docType = args.getString("doc_type_position", "journal");

        // identifiers
        ArrayList<String> names = args.getStringArrayList("id_type_names");
        ArrayList<String> values = args.getStringArrayList("id_type_values");

        // Names and values pair up by index; if either list is absent, identifiers is left as it
        // was.
        if(names != null && values != null){
            for(int i = 0; i < names.size(); i++){
                identifiers.put(names.get(i), values.get(i));
            }
        }

        // Absent in newInstance arguments, giving true; false in bundles from onSaveInstanceState.
        populateDefaults = args.getBoolean("first_time_run", true);
    }
}
