/*
 * Shows an editable metadata form for one document, in create or edit mode depending on the
 * "action" argument. onCreate builds the matching presenter, which reports the types domain, the
 * identifier domain and the document through the DocumentFormView callbacks. Each callback calls
 * populateForm, which fills and enables the fields only once all three are known. Field listeners
 * write every change straight into the shared DocumentX. The authors, tags and abstract
 * sub-editors open in the left pane and return through onActivityResult. The document is kept in
 * saved instance state so it survives recreation.
 */
package com.evmetor.ui.document.document_form;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.analytics.Analytics;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.model.PersonFactory;
import com.evmetor.sdk.model.Person;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.EditTextWithClearButton;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class DocumentFormFragment extends DocumentActivity.DocumentFragment implements
        DocumentFormPresenter.DocumentFormView,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Bundle key for the DocumentX, used both in create-mode arguments and in saved instance
     * state.
     */
    public final static String EXTRA_DOC_OBJ = "docObject";
    public final static String EXTRA_FILE_CONTENT_TICKET = "fileContentTicket";
    public final static String EXTRA_PDF_URI = "pdfUri";
    public final static String FRAGMENT_TAG = "DocumentFormFragment";


    //widgets
    private Spinner typeSpinner;
    /**
     * Each editable widget starts disabled in its init method and is enabled by populateForm once
     * data is present.
     */
    private EditTextWithClearButton titleEditText;
    private TextView authorsText;
    private EditTextWithClearButton sourceEditText;
    private EditTextWithClearButton yearEditText;
    private EditTextWithClearButton volumeEditText;
    private EditTextWithClearButton issueEditText;
    private EditTextWithClearButton pagesEditText;
    private TextView abstractText;
    private TextView tagsText;
    private ViewGroup identifiersLayout;
    private ViewGroup urlsLayout;
    private View newUrlLayout;
    private View readDocumentLayout;

    /**
     * Obtained once when the fragment instance is constructed and passed to whichever presenter
     * onCreate builds.
     */
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();


    /**
     * Working copy that the field listeners mutate in place; null until the presenter delivers it
     * or it is restored from saved state.
     */
    private DocumentX document;
    private DocumentFormPresenter presenter;

    /**
     * String resource for the toolbar title, chosen in onCreate from the mode and applied in
     * onPrepareOptionsMenu.
     */
    private int titleResId;

    /**
     * Type key to display name; the key iteration order defines spinner positions, so position i
     * corresponds to the i-th key.
     */
    private SortedMap<String, String> typesDomain;
    /**
     * Identifier key to display name; populateDocumentIdentifiers builds one row per entry.
     */
    private SortedMap<String, String> identifierDomain;



    /**
     * Fragments need a public no-argument constructor so the framework can re-create them; setup
     * goes through the factory methods instead.
     */
    public DocumentFormFragment() {

    }


    /**
     * @param doc The document to populate the form
     * @return A new instance of fragment {@link DocumentFormFragment} in create mode.
     */
    public static DocumentFormFragment newInstanceForCreate(DocumentX doc, Uri pdfUri, String fileContentTicket) {
        // Create mode stores ACTION_INSERT with the document, PDF uri and file content value,
        // which onCreate passes to DocumentFormCreatePresenterImpl.
        DocumentFormFragment fragment = new DocumentFormFragment();
        Bundle args = new Bundle();
        args.putString("action", Intent.ACTION_INSERT);
        args.putParcelable(EXTRA_DOC_OBJ, doc);
        args.putString(EXTRA_FILE_CONTENT_TICKET, fileContentTicket);
        args.putParcelable(EXTRA_PDF_URI, pdfUri);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * @param docUri The uri of the document whose information should be populated
     * @return A new instance of fragment {@link DocumentFormFragment}.
     */
    public static DocumentFormFragment newInstanceForEdit(Uri docUri) {
        // Edit mode carries only the document uri, which onCreate hands to
        // DocumentFormEditPresenterImpl.
        DocumentFormFragment fragment = new DocumentFormFragment();
        Bundle args = new Bundle();
        args.putString("action", Intent.ACTION_EDIT);
        args.putParcelable("docUri", docUri);
        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Inflates a key/value row, appends it to targetLayout, labels it with keyName and returns its
     * editor, limited to numCharsLimit characters and using editInputType.
     */
    private EditTextWithClearButton addKeyValueField(LayoutInflater inflater, ViewGroup targetLayout, String keyName, int numCharsLimit, int editInputType) {
        View view = inflater.inflate(R.layout.item_document_details_editable_key_value, targetLayout, false);
        targetLayout.addView(view);

        TextView keyText = view.findViewById(R.id.keyText);
        keyText.setText(keyName);

        EditTextWithClearButton valueEditText = view.findViewById(R.id.valueEditText);
        // Gives each inflated editor an id derived from its key name, so rows built from the same
        // layout do not all keep R.id.valueEditText.
        valueEditText.setId(keyName.hashCode());
        valueEditText.setHint(R.string.edit_doc_hint_add_value);

        // Replaces any filters set by the layout with a single length limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(numCharsLimit);
        valueEditText.setFilters(FilterArray);
        valueEditText.setInputType(editInputType);
        return valueEditText;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The toolbar belongs to the activity; the done icon fits here because the home button
        // triggers save in onOptionsItemSelected.
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        toolbar.setTitle(titleResId);
        toolbar.setNavigationIcon(R.drawable.ab_done);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The screen name sent to analytics gets an "_add" suffix in create mode and "_edit" for
        // anything else.
        if (isAdded()) {
            if (Intent.ACTION_INSERT.equals(getArguments().getString("action"))) {
                Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName() + "_add");
            } else {
                Analytics.getInstance().onResumeRegisteredUser(getClass().getSimpleName() + "_edit");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);

        // After recreation the edited document comes back from saved state, not from the
        // arguments.
        if (savedInstanceState != null) {
            document = savedInstanceState.getParcelable(EXTRA_DOC_OBJ);
        }

        Bundle arguments = getArguments();

        // The action argument picks the presenter and title; a missing or unknown action throws,
        // so the fragment can only be built through the two factory methods.
        if (Intent.ACTION_EDIT.equals(arguments.getString("action"))) {
            presenter = new DocumentFormEditPresenterImpl(activity,
                    getLoaderManager(), requestsFactory, this, (Uri)arguments.getParcelable("docUri"));
            titleResId = R.string.edit_document;

        } else if (Intent.ACTION_INSERT.equals(arguments.getString("action"))) {
            presenter = new DocumentFormCreatePresenterImpl(activity,
                    getLoaderManager(), requestsFactory, this, (DocumentX)arguments.getParcelable(EXTRA_DOC_OBJ),
                    arguments.getString(EXTRA_FILE_CONTENT_TICKET),
                    (Uri)arguments.getParcelable(EXTRA_PDF_URI));
            titleResId = R.string.add_document;

        } else {
            throw new IllegalArgumentException("Could not open " + this +" with passed action");
        }

        // The host activity receives the DocumentFormListener callbacks for save, create, discard
        // and open-file outcomes.
        presenter.setListener(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_document_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This inflater is used for the key/value and URL rows that are added dynamically.
        LayoutInflater inflater = getActivity().getLayoutInflater();

        initTypeSpinner(view);

        initTitle(view);

        initAuthors(view);

        initPublicationItems(view, inflater);

        initAbstract(view);

        initTags(view);

        initIdentifiers(view);

        initUrls(view, inflater);

        initReadDocument(view);

        // A restored document is non-null here, but populateForm still returns until both domains
        // are set.
        if(document != null) {
            populateForm(inflater, document, typesDomain, identifierDomain);
        }
    }


    /**
     * The spinner stays disabled until populateTypes gives it an adapter.
     */
    private void initTypeSpinner(View view){
        typeSpinner = view.findViewById(R.id.docTypeSpinner);
        typeSpinner.setEnabled(false);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before the document exists are ignored.
                if(document != null) {
                    // Turns the position into a type key by indexing the sorted key set, in the
                    // same order populateTypes added the display names; for keys {book, journal},
                    // position 1 sets type "journal".
                    document.setType((String)typesDomain.keySet().toArray()[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    private void initTitle(View view){
        titleEditText = view.findViewById(R.id.docTitleEditText);
        titleEditText.setHint(R.string.no_title);
        titleEditText.setEnabled(false);
        titleEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Writes through to the document; the field is only filled and enabled by
                // populateForm, after the document is set.
                document.setTitle(text.toString());
            }
        });
    }


    /**
     * Its rows are added later by populateDocumentIdentifiers, once the identifier domain is
     * known.
     */
    private void initIdentifiers(View view) {
        identifiersLayout = view.findViewById(R.id.docIdentifiersLayout);
    }


    private void initUrls(View view, final LayoutInflater inflater) {
        //fill url fields
        urlsLayout = view.findViewById(R.id.docUrlsLayout);

        newUrlLayout = view.findViewById(R.id.newUrlLayout);
        // Disabled until populateUrls runs, so no URL can be added before the document exists.
        newUrlLayout.setEnabled(false);
        newUrlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty entry goes into the document list first, so the new row's index in
                // urlsLayout matches its index in getUrls, which addUrlField's listener relies on.
                document.getUrls().add("");
                EditTextWithClearButton editLink = addUrlField("", inflater);
                editLink.requestFocusAndShowKeyboard();
            }
        });
    }


    private void initAuthors(View view) {
        authorsText = view.findViewById(R.id.docAuthorsText);
        authorsText.setEnabled(false);
        authorsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current authors go to the sub-editor; its result is handled in
                // onActivityResult under AuthorsEditFragment.REQUEST_CODE.
                AuthorsEditFragment authorsEditFragment = AuthorsEditFragment.newInstance(DocumentFormFragment.this, document.getAuthors());
                openSubFragment(authorsEditFragment, "authoEditFragmentTag");
            }
        });

        View addAuthorBtn = view.findViewById(R.id.addAuthorBtn);
        // The popup is anchored to the add button, and its item clicks go to onMenuItemClick.
        final PopupMenu popupMenu = new PopupMenu(activity, addAuthorBtn);
        popupMenu.getMenuInflater().inflate(R.menu.context_add_author, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        addAuthorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });
    }


    /**
     * Builds five fixed rows in order (source, year, volume, issue, pages), each with a length
     * limit from integer resources; all stay disabled until populateForm.
     */
    private void initPublicationItems(View view, LayoutInflater inflater) {
        ViewGroup layout = view.findViewById(R.id.docPublicationItemsLayout);

        sourceEditText = addKeyValueField(inflater, layout, activity.getString(R.string.edit_doc_key_source),
                activity.getResources().getInteger(R.integer.document_max_length_source), InputType.TYPE_CLASS_TEXT);
        sourceEditText.setEnabled(false);
        sourceEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                document.setSource(text.toString());
            }
        });

        yearEditText = addKeyValueField(inflater, layout, activity.getString(R.string.edit_doc_key_year),
                activity.getResources().getInteger(R.integer.document_max_length_year), InputType.TYPE_CLASS_NUMBER);
        yearEditText.setEnabled(false);
        yearEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Empty text stores null; otherwise the text is parsed with Integer.valueOf, so
                // "42" stores 42.
                document.setYear(!TextUtils.isEmpty(text) ? Integer.valueOf(text.toString()) : null);
            }
        });

        volumeEditText = addKeyValueField(inflater, layout, activity.getString(R.string.edit_doc_key_volume),
                activity.getResources().getInteger(R.integer.document_max_length_volume), InputType.TYPE_CLASS_TEXT);
        volumeEditText.setEnabled(false);
        volumeEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                document.setVolume(text.toString());
            }
        });

        issueEditText = addKeyValueField(inflater, layout, activity.getString(R.string.edit_doc_key_issue),
                activity.getResources().getInteger(R.integer.document_max_length_issue), InputType.TYPE_CLASS_TEXT);
        issueEditText.setEnabled(false);
        issueEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                document.setIssue(text.toString());
            }
        });

        pagesEditText = addKeyValueField(inflater, layout, activity.getString(R.string.edit_doc_key_pages),
                activity.getResources().getInteger(R.integer.document_max_length_pages), InputType.TYPE_CLASS_TEXT);
        pagesEditText.setEnabled(false);
        pagesEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                document.setPages(text.toString());
            }
        });
    }


    /**
     * The whole tags row is clickable, and the chosen tags come back through onActivityResult
     * under TagsFormFragment.REQUEST_CODE.
     */
    private void initTags(View view) {
        tagsText = view.findViewById(R.id.docTagsText);
        tagsText.setEnabled(false);
        View tagsLayout = view.findViewById(R.id.docTagsLayout);
        tagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagsFormFragment tagsEditFragment = TagsFormFragment.newInstance(DocumentFormFragment.this, document.getTags());
                openSubFragment(tagsEditFragment, "tagEditFragmentTag");
            }
        });
    }


    private void initAbstract(View view) {
        abstractText = view.findViewById(R.id.docAbstractText);
        abstractText.setEnabled(false);
        abstractText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited abstract comes back through onActivityResult under
                // AbstractEditFragment.REQUEST_CODE.
                AbstractEditFragment abstractEditFragment = AbstractEditFragment.newInstance(DocumentFormFragment.this, document.getAbstract());
                openSubFragment(abstractEditFragment, "abstractEditFragmentTag");
            }
        });
    }


    /**
     * Clicking asks the presenter to open the document file; visibility is set here and again on
     * configuration change.
     */
    private void initReadDocument(View view) {
        readDocumentLayout = view.findViewById(R.id.readDocumentLayout);
        readDocumentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onOpenDocument();
            }
        });

        updateReadDocumentVisibility();
    }


    /**
     * Shows a sub-editor in the activity's left pane with slide animations.
     */
    private void openSubFragment(Fragment fragment, String tag) {
        activity.replaceLeftFragment(fragment, tag, true, R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * Appends one URL row whose position in urlsLayout is used as its index into the document's
     * URL list.
     */
    private EditTextWithClearButton addUrlField(String linkStringUrl, LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.item_document_details_editable_value, urlsLayout, false);
        urlsLayout.addView(view);
        final EditTextWithClearButton editLink = view.findViewById(R.id.valueEditText);
        editLink.setId(linkStringUrl.hashCode());
        editLink.setHint(R.string.edit_doc_hint_add_value);
        InputFilter[] FilterArray = new InputFilter[1];
        // Each URL is capped at 500 characters.
        FilterArray[0] = new InputFilter.LengthFilter(500);
        editLink.setFilters(FilterArray);
        editLink.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        // The text is set before the change listener is attached, so filling the row does not
        // write back into the list.
        editLink.setText(linkStringUrl);
        editLink.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // The row's position in the layout is its index in getUrls; the bounds check skips
                // the update when the two lists are out of step.
                int index = urlsLayout.indexOfChild(view);
                int size = document.getUrls().size();
                if (index > -1 && index < size) {
                    document.getUrls().set(index, text.toString());
                }
            }
        });
        editLink.setOnClearedListener(new EditTextWithClearButton.OnClearedListener() {
            @Override
            public void onCleared() {
                urlsLayout.removeView(view);
                // The row is removed from the layout, then the first list entry equal to its text
                // is removed from the document.
                document.getUrls().remove(editLink.getText().toString());
            }
        });
        return editLink;
    }


    @Override
    public void onDestroyView() {
        // Hides the keyboard while the view still exists, before super tears it down.
        PlatformUtils.hideKeyboard(getView());
        super.onDestroyView();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can switch between single and dual pane, which decides whether
        // the read-document row shows.
        updateReadDocumentVisibility();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter starts its work only once the host activity exists, and it receives the
        // saved state.
        presenter.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the sub-editors are applied only on RESULT_OK; other request codes are
        // ignored.
        switch (requestCode){

            // tags selection
            case TagsFormFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode){
                    document.setTags(data.getStringArrayListExtra("tagsList"));
                }
                break;

            // authors selection
            case AuthorsEditFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode) {
                    // Authors come back as one string that PersonFactory parses into a list.
                    document.setAuthors(PersonFactory.parsePersonsListString(data.getStringExtra("authorsList")));
                }
                break;

            // abstract edition
            case AbstractEditFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode){
                    String newAbstract = data.getStringExtra("abstractKey");
                    document.setAbstract(newAbstract);
                }
                break;

            // new author
            case AuthorFormFragment.REQUEST_CODE:
                if (Activity.RESULT_OK == resultCode){
                    String firstName = data.getStringExtra("authorFirstNameKey");
                    String lastName = data.getStringExtra("authorSurNameKey");
                    Person newAuthor = new Person(firstName, lastName);
                    // The new author is appended to the document's existing author list in place.
                    document.getAuthors().add(newAuthor);
                }
                break;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_form, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Home shows the done icon set in onPrepareOptionsMenu, so it saves instead of just
            // navigating.
            case android.R.id.home:
                presenter.onSaveEdits();
                return true;

            case R.id.discard:
                presenter.onDiscardEdits();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreate can restore the edited document after recreation.
        if (document != null) {
            outState.putParcelable(EXTRA_DOC_OBJ, document);
        }
    }


    /**
     * Loads a document into the form so that it can be edited
     * @param document The document to populate the form
     * @param documentType The available document types
     */
    public void populateForm(LayoutInflater inflater, DocumentX document, SortedMap<String, String> documentType, SortedMap<String, String> identifierDomain) {

        // Called from each load callback; it fills the form only when the document and both
        // domains are all available, whichever arrives last.
        if (document == null || documentType == null || identifierDomain == null) {
            return;
        }
        // Each field is given its text first and then enabled, so listeners that fire on setText
        // already find a document.
        populateTypes(document, documentType);
        titleEditText.setText(document.getTitle());
        titleEditText.setEnabled(true);
        authorsText.setText(UIUtils.formatAuthorsString(activity.getResources(), document.getAuthors(), 100));
        authorsText.setEnabled(true);
        abstractText.setText(document.getAbstract());
        abstractText.setEnabled(true);
        tagsText.setText(UIUtils.formatTagsList(document.getTags()));
        tagsText.setEnabled(true);
        sourceEditText.setText(document.getSource());
        sourceEditText.setEnabled(true);
        // A null year is shown as an empty field.
        yearEditText.setText(document.getYear() != null ? String.valueOf(document.getYear()) : "");
        yearEditText.setEnabled(true);
        volumeEditText.setText(document.getVolume());
        volumeEditText.setEnabled(true);
        issueEditText.setText(document.getIssue());
        issueEditText.setEnabled(true);
        pagesEditText.setText(document.getPages());
        pagesEditText.setEnabled(true);
        // Identifier and URL rows are rebuilt from scratch, so repeated calls do not duplicate
        // them.
        populateDocumentIdentifiers(document, identifierDomain);
        populateUrls(document, inflater);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_person:
                // The same author form is opened for a person and for an institution, differing
                // only in the last flag; its result arrives under AuthorFormFragment.REQUEST_CODE.
                AuthorFormFragment newAuthorFormFragment = AuthorFormFragment.newInstance(this, null, null, -1, false);
                openSubFragment(newAuthorFormFragment, "authorCreateFragmentTag");
                return true;

            case R.id.action_add_insitution:
                newAuthorFormFragment = AuthorFormFragment.newInstance(this, null, null, -1, true);
                openSubFragment(newAuthorFormFragment, "authorCreateFragmentTag");
                return true;

            default:
                return false;
        }
    }


    @Override
    public void onTypesDomainLoaded(SortedMap<String, String> typesDomain) {
        // Each load callback stores its part and then tries populateForm, which waits for the
        // remaining parts.
        this.typesDomain = typesDomain;
        populateForm(activity.getLayoutInflater(), document, typesDomain, identifierDomain);
    }


    @Override
    public void onIdentifierDomainLoaded(SortedMap<String, String> identifierDomain) {
        this.identifierDomain = identifierDomain;
        populateForm(activity.getLayoutInflater(), document, typesDomain, identifierDomain);
    }


    @Override
    public void onDocumentLoaded(DocumentX loadedDocument) {
        // Replaces any document restored from saved state with the one the presenter loaded.
        document = loadedDocument;
        populateForm(activity.getLayoutInflater(), document, typesDomain, identifierDomain);
    }


    @Override
    public void onDocumentNotLoaded() {
        // Shows the error, then goes back after 100 ms, posted on the current thread's looper.
        showError(R.string.error_unknown);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().onBackPressed();

            }
        }, 100);
    }


    @Override
    public DocumentX getDocumentFromForm() {
        // Returns the same instance the listeners mutate, so it reflects every edit made so far.
        return document;
    }


    /**
     * Clears and rebuilds one row per identifier domain entry, labelled with the display name and
     * tagged with the key; document identifiers whose keys are not in the domain get no row.
     */
    public void populateDocumentIdentifiers(final DocumentX doc, SortedMap<String, String> identifiers) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        identifiersLayout.removeAllViews();

        for (final Map.Entry<String, String> entry : identifiers.entrySet()) {
            final String identifierKey = entry.getKey();
            final String identifierName = entry.getValue();
            EditTextWithClearButton valueEditText = addKeyValueField(inflater, identifiersLayout, identifierName, getResources().getInteger(R.integer.document_max_length_doc_identifier), InputType.TYPE_CLASS_TEXT);
            valueEditText.setTag(identifierKey);
            valueEditText.setOnTextChangeListener(new EditTextWithClearButton.OnTextChangeListener() {
                @Override
                public void onTextChanged(CharSequence text) {
                    // Every change puts the value into the identifiers map, so clearing a field
                    // stores an empty string rather than removing the key.
                    doc.getIdentifiers().put(identifierKey, text.toString());
                }
            });

            // The listener is already attached here, so prefilling writes the same value back into
            // the map.
            if (doc.getIdentifiers().containsKey(identifierKey)) {
                valueEditText.setText(doc.getIdentifiers().get(identifierKey));
            }
        }
    }


    /**
     * Adds display names in sorted key order, the same order onItemSelected uses to map a position
     * back to a key.
     */
    private void populateTypes(DocumentX doc, SortedMap<String, String> documentTypes) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.item_value_layout);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.item_document_details_spinner_opened_layout);
        for (Map.Entry<String, String> entry : documentTypes.entrySet()) {
            spinnerArrayAdapter.add(entry.getValue());
        }
        typeSpinner.setAdapter(spinnerArrayAdapter);
        typeSpinner.setEnabled(true);
        int pos = 0;
        for (Map.Entry<String, String> type : documentTypes.entrySet()) {
            // Selects the position of the document's type key; for keys {a, b, c} and type "b",
            // the position is 1. If no key matches, the adapter's default selection stays.
            if(doc.getType().equals(type.getKey())) {
                typeSpinner.setSelection(pos);
                break;
            }
            pos++;
        }
    }


    /**
     * Recreates URL rows in list order so that each row's index equals its list index.
     */
    private void populateUrls(DocumentX doc, LayoutInflater inflater) {
        newUrlLayout.setEnabled(true);
        urlsLayout.removeAllViews();
        List<String> urls = doc.getUrls();
        for (int i = 0; i < urls.size(); ++i) {
            addUrlField(urls.get(i), inflater);
        }
    }


    private void updateReadDocumentVisibility() {
        // Shown only in single-pane UI when a file is loaded in the right fragment.
        readDocumentLayout.setVisibility(!activity.isDualPaneUi() && activity.getFileUriLoadedInRightFragment() != null? View.VISIBLE : View.GONE);

    }


    @Override
    public void showError(int errorMsg) {
        // The error is a string resource id shown as a short toast.
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
    }

}
