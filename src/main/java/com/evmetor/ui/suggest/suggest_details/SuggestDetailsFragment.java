/*
 * Shows one suggested catalog document (title, authors, volume, pages, DOI and a foldable
 * abstract) together with a control that either saves the document to the user's library or opens
 * the saved copy. onCreate reads the item from the arguments and builds the presenter.
 * onCreateView inflates the views and draws the save state, and onActivityCreated lets the
 * presenter call showSuggestDetails. Clicks go to the presenter, which sends the changed item back
 * through the show and update callbacks. Each callback stores the item and redraws the control
 * from it. When DocumentActivity reports that the document was not found, the presenter clears the
 * item's library URI.
 */
package com.evmetor.ui.suggest.suggest_details;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Document;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.suggest.suggest_list.SuggestItem;
import com.evmetor.util.UIUtils;
import com.evmetor.widget.FoldableTextView;

public class SuggestDetailsFragment extends Fragment implements View.OnClickListener,SuggestDetailsPresenter.SuggestDetailsView {

    public final static String FRAGMENT_TAG = SuggestDetailsFragment.class.getSimpleName();

    /**
     * Taken from the application when the fragment object is constructed, then handed to the
     * presenter in onCreate.
     */
    private final RequestsFactoryEx requestsFactory=EvmetorApplication.getRequestsFactoryEx();

    private SuggestItem suggestItem;
    private SuggestDetailsPresenter presenter;

    private TextView titleView;
    private TextView authorView;
    private TextView volumeView;
    private TextView pagesView;

    private View doiLayout;
    private TextView doiView;

    private TextView openInBrowserView;
    private TextView saveToLibraryView;

    private View progressBar;

    private ViewSwitcher abstractViewSwitcher;

    private FoldableTextView abstractView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The item comes from the arguments set by instance, and those arguments survive
        // recreation. onCreate therefore relies on the fragment having been created through
        // instance.
        suggestItem = getArguments().getParcelable(SuggestDetailsActivity.SUGGESTED_ITEM_KEY);
        presenter = new SuggestDetailsPresenterImpl(getActivity(),this,suggestItem,requestsFactory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.empty_string);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View view = inflater.inflate(R.layout.fragment_suggest_details, container, false);

        titleView = view.findViewById(R.id.docTitle);
        authorView = view.findViewById(R.id.docAuthor);
        volumeView = view.findViewById(R.id.volume);
        pagesView = view.findViewById(R.id.pages);
        doiLayout = view.findViewById(R.id.doc_doi_linear_layout);
        doiView = view.findViewById(R.id.doi);

        abstractViewSwitcher = view.findViewById(R.id.abstract_view_switcher);
        abstractView = view.findViewById(R.id.abstractPreviewText);
        abstractView.setDrawable(R.drawable.white_show_more);

        openInBrowserView = view.findViewById(R.id.openInBrowserTextView);
        openInBrowserView.setOnClickListener(this);
        saveToLibraryView = view.findViewById(R.id.saveToLibraryTextView);
        saveToLibraryView.setOnClickListener(this);
        progressBar=view.findViewById(R.id.progressBar);

        // The item is already known from onCreate, so the save/open control is drawn before the
        // presenter has been called at all.
        updateSaveState();

        return view;
    }

    @Override
    public void updateView(SuggestItem suggestItem) {
        this.suggestItem=suggestItem;
        updateSaveState();
    }

    /**
     * Draws the control from the current item. The progress bar is visible while
     * isAddedToLibraryChanging is true and INVISIBLE otherwise, so it keeps its space. Once the
     * item has a library URI the control shows a tick and the open-document text, and without one
     * it shows an add icon and the save text.
     */
    private void updateSaveState(){
        progressBar.setVisibility(suggestItem.isAddedToLibraryChanging() ? View.VISIBLE : View.INVISIBLE);
        int drawable = suggestItem.getUserLibraryUri() != null ? R.drawable.ic_feed_tick : R.drawable.ic_feed_add;
        saveToLibraryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
        String text = suggestItem.getUserLibraryUri() != null
                ? saveToLibraryView.getResources().getString(R.string.open_document)
                : saveToLibraryView.getResources().getString(R.string.feed_save_to_library);
        saveToLibraryView.setText(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // abstractView is null if the view was never created. The saved value is read back under
        // the same key in showSuggestDetails.
        if(abstractView!=null){
            outState.putBoolean("isAbstractViewFolded",abstractView.isFolded());
        }
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The presenter answers by calling showSuggestDetails, which needs the views from
        // onCreateView and the saved bundle for the fold state.
        presenter.onActivityCreated(savedInstanceState);
    }

    @Override
    public void showSuggestDetails(SuggestItem suggestItem,Bundle savedInstanceState) {
        Document document = suggestItem.getSuggestion().catalogDocument;
        titleView.setText(document.title);
        authorView.setText(UIUtils.formatAuthorsString(getResources(), document.authors, 8));
        volumeView.setText(suggestItem.getSuggestion().catalogDocument.volume);
        pagesView.setText(suggestItem.getSuggestion().catalogDocument.pages);

        String doi = suggestItem.getSuggestion().catalogDocument.identifiers.get("doi");
        if (TextUtils.isEmpty(doi)) {
            doiLayout.setVisibility(View.GONE);
        } else {
            doiLayout.setVisibility(View.VISIBLE);
            doiView.setText(doi);
            openInBrowserView.setText(buildDoiUrl(suggestItem));
        }

        String absText = document.abstractString;
        // Child 1 is shown when the abstract is empty and child 0 when it has text.
        abstractViewSwitcher.setDisplayedChild(TextUtils.isEmpty(absText) ? 1 : 0);
        abstractView.setText(absText);
        if(!TextUtils.isEmpty(absText)){
            abstractView.setVisibility(View.VISIBLE);
            abstractView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abstractView.toggleFolded();
                }
            });
            abstractView.setText(absText);
            // A first showing starts folded. After recreation the fold state saved in
            // onSaveInstanceState is restored, and it defaults to folded if the key is missing.
            if(savedInstanceState==null){
                abstractView.setFolded(true);
            }else {
                abstractView.setFolded(savedInstanceState.getBoolean("isAbstractViewFolded",true));
            }
        }else {
            abstractView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showDocumentCopiedToLibrary(SuggestItem suggestItem) {
        this.suggestItem=suggestItem;

        updateSaveState();
    }

    @Override
    public void showOnCopyDocumentError(SuggestItem suggestItem) {
        this.suggestItem=suggestItem;
        updateSaveState();

        // The presenter has already cleared the changing flag, so the control is back in its save
        // state before the toast appears.
        Toast.makeText(getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showDocumentBeingCopied(SuggestItem suggestItem) {
        this.suggestItem=suggestItem;
        updateSaveState();
    }

    @Override
    public void openDocument(Uri userLibraryUri) {
        Intent intent = DocumentActivity.createIntentForViewingDocument(getActivity(), userLibraryUri, false);
        // The request code is matched in onActivityResult below.
        startActivityForResult(intent, DocumentActivity.REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled DocumentActivity result flagged documentNotFound is acted on. The
        // presenter then clears the item's library URI and calls updateView, so the control offers
        // saving again.
        switch (requestCode) {
            case DocumentActivity.REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        if (data != null && data.getBooleanExtra("documentNotFound", false)) {
                            Uri itemUri = data.getParcelableExtra("documentUri");
                            presenter.updateItemUriState(itemUri);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Builds the same URL that the presenter opens in onGetFullTextClicked. Here it is only used
     * as the link's visible text.
     */
    private String buildDoiUrl(SuggestItem item) {
        String doi = item.getSuggestion().catalogDocument.identifiers.get("doi");
        return Uri.parse("http://dx.doi.org").buildUpon().appendPath(doi)
                .build().toString();
    }

    /**
     * Stores the item in the arguments that onCreate reads back, so the fragment should be created
     * through this method.
     */
    public static Fragment instance(SuggestItem suggestItem) {
        Fragment fragment = new SuggestDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(SuggestDetailsActivity.SUGGESTED_ITEM_KEY, suggestItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveToLibraryTextView:
                // The same control saves or opens. With no library URI the item is saved,
                // otherwise the saved copy is opened.
                if (suggestItem.getUserLibraryUri() == null) {
                    presenter.onSavedToLibraryClicked(suggestItem);
                } else {
                    presenter.onOpenDocumentClicked(suggestItem.getUserLibraryUri());
                }
                break;
            case R.id.openInBrowserTextView:
                presenter.onGetFullTextClicked(suggestItem);
                break;
            default:
                // Only the two views registered in onCreateView use this listener, so any other id
                // is rejected.
                throw new IllegalArgumentException();
        }
    }
}
