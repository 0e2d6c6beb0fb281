/*
 * Hosts a PDF viewer as a child fragment and wires it to a presenter that loads the document and
 * its annotations and stores every change the user makes. onCreate picks the presenter from the
 * Uri's authority, and the presenter calls back through the ReaderView methods to open the PDF
 * from a Uri or a stream and to push the current annotation list. Each pushed list is mirrored
 * onto the pages as note and highlight annotations named by their local id. annotationNames and
 * the annotations list are the shared state that tells this app's annotations from others and lets
 * each new list be diffed against the previous one. Text selections and taps on highlights open
 * one of two contextual action modes whose buttons create, recolour or delete annotations or copy
 * text, and note dialogs report back through onActivityResult. A search menu runs text search off
 * the main thread and steps through the hits with backward and forward buttons.
 */
package com.evmetor.ui.document.pdf_reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Annotation.Position;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.AsyncJob;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.document.pdf_reader.tool.DisposableManager;
import com.evmetor.ui.settings.SettingsActivity;
import com.evmetor.util.ArrayBuilder;
import com.evmetor.util.PlatformUtils;
import com.evmetor.widget.ColorPickerButton;
import com.pspdfkit.PSPDFKit;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.page.PageScrollMode;
import com.pspdfkit.configuration.theming.ThemeMode;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.document.search.TextSearch;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.scrolling.DocumentScrollListener;
import com.pspdfkit.listeners.scrolling.ScrollState;
import com.pspdfkit.preferences.PSPDFKitPreferences;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.search.SearchResultHighlighter;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;
import com.pspdfkit.utils.PdfUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Handles clicks on the page box and the two search arrows itself, and serves as the view side of
 * the presenter through ReaderPresenter.ReaderView.
 */
public class PsPdfReaderFragment extends DocumentActivity.DocumentFragment implements View.OnClickListener,
        ReaderPresenter.ReaderView {

    /**
     * Also the prefix of the child tag FRAGMENT_TAG + "CHILD", under which the inner PdfFragment
     * is found again in the child fragment manager.
     */
    public static final String FRAGMENT_TAG = "psPdfReaderFragment";
    /**
     * Set from the return value of openPdfFile and set to null in onDetach; methods that check it
     * for null skip their work until a PDF is attached.
     */
    public PdfFragment pdfFragment;

    /**
     * Assigned in onCreate, so the lifecycle methods that call it depend on onCreate having run
     * first.
     */
    public ReaderPresenter presenter;
    /**
     * The four listeners are created once, at construction, so the same instances that the attach
     * methods add are the ones onDetach removes.
     */
    public final DocumentListener documentListener = createDocumentListener();
    public final DocumentScrollListener scrollListener = createScrollListener();
    public final TextSelectionManager.OnTextSelectionChangeListener selectionListener = createTextSelectionListener();
    public final AnnotationManager.OnAnnotationDeselectedListener deselectionListener = createDeselectionListener();
    /**
     * Local ids of the most recently pushed annotation list, as decimal strings; membership here
     * is the test used throughout for "this annotation belongs to the app", and it gates every
     * Long.parseLong of an annotation name.
     */
    public final Set<String> annotationNames = new TreeSet<>();
    /**
     * The last annotation list mirrored onto the pages; setAnnotations diffs each new list against
     * it, and getAnnotationColor looks colours up in it.
     */
    public final List<AnnotationX> annotations = new ArrayList<>();
    /**
     * Clicked annotations of these types must carry a name, or onPageClick reports them as not
     * belonging to the app.
     */
    public final List<AnnotationType> annotationTypes = Arrays.asList(AnnotationType.NOTE, AnnotationType.HIGHLIGHT);
    /**
     * Latest scroll offsets from the scroll listener, returned with the page by
     * getCurrentScrollPosition.
     */
    public int scrollX;
    public int scrollY;
    public HighlightActionCallback highlightCallback;
    /**
     * The contextual action mode currently on screen from either callback, or null; both callbacks
     * reset it in onDestroyActionMode, and onPageClick uses it to choose between closing the mode
     * and toggling the toolbar.
     */
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    /**
     * The note or highlight whose dialog is open; an edit result that deletes the note removes
     * this exact object from its page.
     */
    public Annotation selectedAnnotation;
    public SearchView searchView;
    public TextView pageBoxView;
    public View searchButtonsLayout;
    public List<SearchResult> searchResults;
    /**
     * Index into searchResults of the highlighted hit: 0 after new results arrive, -1 after
     * clearSearchHighlights.
     */
    public int searchResultIndex;
    public SearchResultHighlighter searchHighlighter;
    public RequestsFactoryEx requestsFactory;
    /**
     * Holds the job most recently started by setAnnotations; because it is static, all instances
     * share it.
     */
    public static AsyncJob<Void> annotationLoadJob;


    public PsPdfReaderFragment() {
        super();
        annotations.clear();
        // Kept for the presenter that onCreate builds for content-provider Uris.
        requestsFactory = EvmetorApplication.getRequestsFactoryEx();
    }


    /**
     * Creates a new instance of this Fragment class providing a <code>Uri</code> for the file to be opened.
     *
     * @param fileUri the reference of the resource to be loaded
     * @return {@code PsPdfReaderFragment} a fragment to use in an Activity layout
     */
    public static PsPdfReaderFragment createInstance(@NonNull Uri fileUri) {
        // The Uri travels in the arguments under "fileUri", where onCreate and getLoadedFile read
        // it back.
        PsPdfReaderFragment fragment = new PsPdfReaderFragment();

        Bundle args = new Bundle();
        args.putParcelable("fileUri", fileUri);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onStop also calls this with false, so the presenter is told the fragment is hidden
        // whenever it stops.
        presenter.onVisibleToUserChanged(isVisibleToUser);
        if (!isVisibleToUser && null != pdfFragment) {
            // Clearing the selection on hide keeps a selected annotation from staying active while
            // the fragment is not shown.
            pdfFragment.clearSelectedAnnotations();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the framework would never call onCreateOptionsMenu and onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);

        // Starts the presenter only once the hosting activity exists.
        presenter.run();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Routed through setUserVisibleHint so stopping and being hidden take the same path.
        setUserVisibleHint(false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caches are cleared only on a fresh start, not when the fragment is recreated from saved
        // state.
        if (null == savedInstanceState) {
            PSPDFKit.clearCaches(getActivity(), true);
        }

        // Both action mode callbacks are built once and reused each time startActionMode is
        // called.
        actionModeCallback = new TextSelectionActionCallback();
        highlightCallback = new HighlightActionCallback();

        final Uri filePath = getArguments().getParcelable("fileUri");
        // Uris from the app's content provider get the presenter that also takes the loader
        // manager and requests factory; any other Uri is treated as a plain PDF file.
        if ("com.evmetor.EvmetorContentProvider".equals(filePath.getAuthority())) {
            presenter = new EvmetorReaderPresenterImpl(getActivity(), getLoaderManager(), this, requestsFactory, filePath);
        } else {
            presenter = new PdfReaderPresenterImpl(getActivity(), this, filePath);
        }
        // The hosting activity must implement ReaderListener, or this cast throws
        // ClassCastException.
        presenter.setListener((ReaderPresenter.ReaderListener) getActivity());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case TextNoteDialogFragment.REQUEST_CODE_CREATE_TEXT_NOTE: // add sticky note
            case TextNoteDialogFragment.REQUEST_CODE_CREATE_TEXT_NOTE_AND_HIGHLIGHT: // highlight with optional note
            case TextNoteDialogFragment.REQUEST_CODE_EDIT_TEXT_NOTE: // edit sticky note
                // All three note request codes share one handler, which tells them apart again by
                // requestCode.
                handleTextNoteResult(requestCode, resultCode, data);
                break;
            case GoToPageDialogFragment.REQUEST_CODE: // go to page
                // The dialog returns a one-based page, so choosing 5 gives index 4.
                final int selectedPage = data.getIntExtra("selectedPage", pdfFragment.getPageIndex()) - 1;
                // Negative indexes are ignored, so the page stays as it is.
                if (selectedPage >= 0 && selectedPage <= pdfFragment.getDocument().getPageCount()) {
                    pdfFragment.setPageIndex(selectedPage);
                }
                break;
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pdf_child, container, false);

        // The page box stays invisible until updatePageBox first gives it a page to show.
        pageBoxView = view.findViewById(R.id.pageBox);
        pageBoxView.setOnClickListener(this);
        pageBoxView.setVisibility(View.INVISIBLE);

        searchButtonsLayout = view.findViewById(R.id.searchButtonsLayout);
        // The search arrows appear only once showSearchResults has results to step through.
        searchButtonsLayout.setVisibility(View.GONE);
        view.findViewById(R.id.searchBackward).setOnClickListener(this);
        view.findViewById(R.id.searchForward).setOnClickListener(this);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The action mode is ended here so it does not outlive the views it acts on.
        if (actionMode != null) {
            actionMode.finish();
        }
        presenter.onDestroy();
        // Disposes the Rx subscriptions that were collected through DisposableManager.add,
        // including pending searches and annotation removals.
        DisposableManager.dispose();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Removes each listener and the drawable provider added in the attach methods, so the
        // child fragment keeps no reference to this one.
        if (pdfFragment != null) {
            if (documentListener != null) {
                pdfFragment.removeDocumentListener(documentListener);
            }
            if (selectionListener != null) {
                pdfFragment.removeOnTextSelectionChangeListener(selectionListener);
            }
            if (scrollListener != null) {
                pdfFragment.removeDocumentScrollListener(scrollListener);
            }
            if (deselectionListener != null) {
                pdfFragment.removeOnAnnotationDeselectedListener(deselectionListener);
            }
            if (searchHighlighter != null) {
                pdfFragment.removeDrawableProvider(searchHighlighter);
            }
            // Setting it to null makes the null checks elsewhere skip their work after detaching.
            pdfFragment = null;
        }
        // Drops the presenter's reference to the activity, which is no longer the host.
        presenter.setListener((ReaderPresenter.ReaderListener) null);
        // The next pushed list rebuilds the set through updateAnnotationNames.
        annotationNames.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of super is ignored; only home and the fullscreen toggle are consumed here,
        // and every other item returns false.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.onUpPressed();
                return true;
            case R.id.fullscreen_toggle:
                presenter.onFullScreenToggle();
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before setupSearchMenu looks up the search item in it.
        inflater.inflate(R.menu.fragment_reader, menu);
        super.onCreateOptionsMenu(menu, inflater);

        setupSearchMenu(menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Search is offered only when the right fragment is expanded or the UI is dual pane;
        // `activity` is the host reference that the base class holds.
        final boolean showSearchView = activity.isRightFragmentExpanded() || activity.isDualPaneUi();
        menu.findItem(R.id.action_do_search).setVisible(showSearchView);

        final Toolbar toolbar = activity.findViewById(R.id.toolBar);
        // The navigation icon is set again each time the menu is prepared.
        toolbar.setNavigationIcon(R.drawable.ab_back);
    }


    @Nullable
    @Override
    public int[] getCurrentScrollPosition() {
        // Returns {scrollX, scrollY, one-based page}, or null until a document is loaded; for
        // example, offsets 0 and 1200 on page index 3 give {0, 1200, 4}.
        if (pdfFragment != null && pdfFragment.getDocument() != null) {
            return new int[]{scrollX, scrollY, pdfFragment.getPageIndex() + 1};
        }
        return null;
    }

    public Uri getLoadedFile() {
        return (Uri) getArguments().getParcelable("fileUri");
    }


    /**
     * Asks the viewer to recompute its layout; does nothing before a PDF is attached.
     */
    public void notifyLayoutChanged() {
        if (pdfFragment != null) {
            pdfFragment.notifyLayoutChanged();
        }
    }


    @Override
    public void scrollToDocPosition(float x, float y, int page) {
        // The presenter passes one-based pages, so page 1 maps to index 0; the jump is not
        // animated (false) and does nothing before a PDF is attached.
        final int zeroBasedPage = page - 1;
        if (pdfFragment != null) {
            pdfFragment.setPageIndex(zeroBasedPage, false);
        }
    }


    @Override
    public void onDocumentLoadedInView() {
        presenter.onDocumentLoaded();
    }


    /**
     * Shows the loaded annotations of the document on its pages.
     *
     * @param annotations a list with all loaded annotations for that document.
     */
    @Override
    public void setAnnotations(final List<AnnotationX> annotations) {
        // Names are refreshed before the document check, so clicks can be matched to ids even when
        // the document is not loaded yet.
        updateAnnotationNames(annotations);

        // The early return leaves the annotations list untouched, so a later call with a loaded
        // document treats every entry as new.
        if (pdfFragment == null || pdfFragment.getDocument() == null) {
            return;
        }


        // Removes from the pages and from the stored list every annotation whose local id no
        // longer appears in the new list.
        processDeletedAnnotations(annotations);

        if (annotations != null && !annotations.isEmpty()) {

            // Holds only the entries that are new or changed compared with the stored list, and
            // the stored list is replaced by the new one.
            final List<AnnotationX> filtered = syncAnnotations(annotations);
            annotationLoadJob = new AsyncJob<Void>() {

                @Override
                public Void doInBackground() {
                    // Notes are added before highlights; each add first removes the page
                    // annotation that has the same id, so a changed annotation is replaced rather
                    // than drawn twice.
                    createAnnotations(com.evmetor.sdk.model.Annotation.Type.STICKY_NOTE, filtered);
                    createAnnotations(com.evmetor.sdk.model.Annotation.Type.HIGHLIGHT, filtered);
                    return null;
                }

                @Override
                public void consumeResult(Void result) {
                }
            };
            annotationLoadJob.execute();

        }
    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.pageBox:
                // The dialog deals in one-based pages, as the page box shows them.
                GoToPageDialogFragment.newInstance(this,
                        pdfFragment.getPageIndex() + 1,
                        pdfFragment.getDocument().getPageCount()).
                        show(getActivity().getSupportFragmentManager(), GoToPageDialogFragment.FRAGMENT_TAG);
                break;
            case R.id.searchBackward:
                // Stops at the first hit; pressing backward at index 0 does nothing.
                if (searchResultIndex > 0) {
                    --searchResultIndex;
                    scrollToCurrentSearchResult();
                }
                break;
            case R.id.searchForward:
                // Stops at the last hit; with three results, pressing forward at index 2 does
                // nothing.
                if (searchResultIndex < searchResults.size() - 1) {
                    ++searchResultIndex;
                    scrollToCurrentSearchResult();
                }
                break;
            default:
        }
    }


    @Override
    public void showError(int resourceId) {
        // getString needs the fragment to be attached, so errors that arrive after detaching are
        // dropped.
        if (isAdded()) {
            Toast.makeText(activity, getString(resourceId), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void showFilesFolderUnavailableError(int titleResId, int messageResId) {
        // The positive button opens the settings screen so that a different storage location can
        // be chosen.
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(R.string.files_folder_change_storage, this::openSettings)
                .setNegativeButton(R.string.ok, null)
                .show();
    }


    @Override
    public void openPdfFile(@NonNull Uri fileUri) {
        // The child fragment that is returned becomes the viewer that the rest of this class works
        // on.
        pdfFragment = attachPdfFromUri(fileUri);
    }


    @Override
    public void openPdfFile(InputStream inputStream) {
        pdfFragment = attachPdfFromStream(inputStream);
    }


    private void clearSearch(final View view) {
        // Empties the query text and then clears the stored results, the arrows and the
        // highlights.
        searchView.setQuery("", true);
        clearSearchHighlights();
    }


    /**
     * Reuses a child already registered under the child tag, for example after recreation;
     * otherwise it creates one with this fragment's configuration and commits allowing state loss
     * so the call still works after state has been saved.
     */
    public final PdfFragment attachPdfFromUri(@NonNull Uri fileUri) {

        final FragmentManager fragmentManager = getChildFragmentManager();
        PdfFragment fragment = null;
        if (null == (fragment = (PdfFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG + "CHILD"))) {

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = PdfFragment.newInstance(fileUri, createPdfConfiguration());
            transaction.replace(R.id.child_fragment_container, fragment, FRAGMENT_TAG + "CHILD");
            transaction.commitAllowingStateLoss();
        } else {
            fragment = (PdfFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG + "CHILD");
        }

        // Listeners are added on every call, including when an existing child is reused.
        fragment.addDocumentListener(documentListener);
        fragment.addDocumentScrollListener(scrollListener);
        fragment.addOnTextSelectionChangeListener(selectionListener);
        fragment.addOnAnnotationDeselectedListener(deselectionListener);

        // A new highlighter is made on each call and registered as a drawable provider; onDetach
        // removes the one that was stored last.
        searchHighlighter = new SearchResultHighlighter(getActivity());
        searchHighlighter.setSearchResultBackgroundColor(getActivity().getResources().getColor(R.color.search_result));
        fragment.addDrawableProvider(searchHighlighter);

        return fragment;
    }


    /**
     * Works like attachPdfFromUri, except that a new viewer first copies the stream into a cache
     * file and opens that file's Uri.
     */
    public final PdfFragment attachPdfFromStream(@NonNull InputStream inputStream) {

        final FragmentManager fragmentManager = getChildFragmentManager();
        PdfFragment fragment = null;
        if (null == (fragment = (PdfFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG + "CHILD"))) {

            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment = PdfFragment.newInstance(copyStreamToTempFile(inputStream), createPdfConfiguration());
            transaction.replace(R.id.child_fragment_container, fragment, FRAGMENT_TAG + "CHILD");
            transaction.commitAllowingStateLoss();
        } else {
            fragment = (PdfFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG + "CHILD");
        }

        fragment.addDocumentListener(documentListener);
        fragment.addDocumentScrollListener(scrollListener);
        fragment.addOnTextSelectionChangeListener(selectionListener);
        fragment.addOnAnnotationDeselectedListener(deselectionListener);

        searchHighlighter = new SearchResultHighlighter(getActivity());
        searchHighlighter.setSearchResultBackgroundColor(getActivity().getResources().getColor(R.color.search_result));
        fragment.addDrawableProvider(searchHighlighter);

        return fragment;
    }


    public final void copySelectedText() {
        // The selection is read before the active mode is left, since leaving it ends the
        // selection.
        final TextSelection textSelected = pdfFragment.getTextSelection();
        pdfFragment.exitCurrentlyActiveMode();

        if (textSelected == null) {
            return;
        }

        if (textSelected.text != null && !textSelected.text.isEmpty()) {
            // Turns each run of tabs and line breaks into a space and then squeezes repeated
            // spaces, so "a\n\nb  c" becomes "a b c".
            String copyToClipboardText = textSelected.text
                    .replaceAll("[\\t\\n\\r]+", " ")
                    .replaceAll(" +", " ");
            presenter.onCopyTextClicked(copyToClipboardText);
        }
    }


    public final void addTextNoteFromSelection() {
        final TextSelection selection = pdfFragment.getTextSelection();
        pdfFragment.exitCurrentlyActiveMode();

        if (selection == null) {
            return;
        }


        // One Position for each selected text block, all on the page of the selection.
        List<Position> positions = getSelectionPositions(selection);

        if (!positions.isEmpty()) {
            // The dialog takes an array, so the list is converted to Position[].
            final Position[] sel = new ArrayBuilder<Position>().append(positions).toArray(Position.class);


            // The current profile's display name and square photo are shown as the author of the
            // new note; the dialog's result returns through onActivityResult.
            Profile me = presenter.getMeProfile();
            TextNoteDialogFragment textNoteFrag =
                    TextNoteDialogFragment.newInstanceForTextNoteAndHighlightCreation(
                            this,
                            sel,
                            presenter.getDefaultAnnotationColor(),
                            me.displayName,
                            ProfilePhotoSelector.getSquare48PhotoUrl(me.photos, true),
                            presenter.isReadOnlyMode());

            textNoteFrag.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
    }


    /**
     * Creates the highlight straight away in the default colour, without opening a dialog.
     */
    public final void createHighlightFromSelection() {
        final TextSelection selection = pdfFragment.getTextSelection();
        pdfFragment.exitCurrentlyActiveMode();

        if (selection == null) {
            return;
        }

        List<Position> pos = getSelectionPositions(selection);

        if (!pos.isEmpty()) {
            final Position[] sel = new ArrayBuilder<Position>().append(pos).toArray(Position.class);
            presenter.onCreateHighlightAnnotation(presenter.getDefaultAnnotationColor(), sel);
        }
    }


    public final void openTextNoteForHighlight(Annotation highlight) {
        if (highlight == null) {
            return;
        }

        // Remembered as the annotation whose dialog is open.
        selectedAnnotation = highlight;

        // The highlight's bounding box becomes a single Position on its one-based page.
        List<Position> pos = getPositionsFromBox(highlight);

        if (!pos.isEmpty()) {
            final Position[] sel = new ArrayBuilder<Position>().append(pos).toArray(Position.class);

            Profile me = presenter.getMeProfile();
            TextNoteDialogFragment textNoteFrag =
                    TextNoteDialogFragment.newInstanceForTextNoteCreation(highlight.getBoundingBox(),
                            this,
                            sel,
                            presenter.getDefaultAnnotationColor(),
                            me.displayName,
                            ProfilePhotoSelector.getSquare48PhotoUrl(me.photos, true),
                            presenter.isReadOnlyMode());

            textNoteFrag.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }

    }


    public final void removeHighlightAnnotation(final Annotation annotation) {
        // Annotations without a name cannot be mapped to a local id and are left alone.
        if (annotation == null || annotation.getName() == null) {
            return;
        }

        // Only annotations whose id is in annotationNames are deleted, both in storage (through a
        // content Uri built from the id) and on the page; the action mode is closed either way.
        if (annotationNames.contains(annotation.getName())) {
            presenter.onDeletedHighlightAnnotation(ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, Long.parseLong(annotation.getName())));

            DisposableManager.add(pdfFragment.getDocument().getAnnotationProvider()
                    .removeAnnotationFromPageAsync(annotation).subscribe());
        }

        if (actionMode != null) {
            actionMode.finish();
        }
    }


    public final void addHighlightToPage(AnnotationX highlight) {
        List<RectF> rects = new ArrayList<>();
        // Each stored Position becomes one rectangle of the highlight.
        for (Position position : highlight.getPositions()) {
            rects.add(new RectF((float) position.topLeft.x, (float) position.topLeft.y,
                    (float) position.bottomRight.x, (float) position.bottomRight.y));
        }
        // The page comes from the first position only and is one-based, so page 3 is index 2;
        // every rectangle is placed on that page.
        int pageNumber = highlight.getPositions().get(0).page - 1;

        Annotation psPdfHighlight = new HighlightAnnotation(pageNumber, rects);
        psPdfHighlight.setColor(highlight.getColor());
        psPdfHighlight.setCreator(highlight.getAuthor().id);

        // The local id as the name is what annotationNames, removeAnnotationFromPage and
        // getAnnotationColor match on later.
        psPdfHighlight.setName(Long.toString(highlight.getLocalId()));
        //We need to set the name for the annotation to be able to match it with the delete statuses for the current annotations

        removeAnnotationFromPage(AnnotationType.HIGHLIGHT, highlight);

        // The old copy has already been removed by now; the new one is added only while a viewer
        // is attached.
        if (null == pdfFragment) {
            return;
        }

        pdfFragment.addAnnotationToPage(psPdfHighlight, false);
    }


    public final void addNoteToPage(AnnotationX note) {
        Position position = note.getPositions().get(0);
        int pageNumber = note.getPositions().get(0).page - 1;
        // One percent of the page width; a page 612 wide gives a margin of 6.12.
        float margin = getPageMargin(pageNumber);

        // Only the first position is used, with the right edge moved out by the margin and the
        // bottom moved by it; topLeft (100,700) and bottomRight (120,680) with a margin of 6.12
        // give RectF(100, 700, 126.12, 673.88).
        RectF rect = new RectF((float) position.topLeft.x, (float) position.topLeft.y,
                (float) position.bottomRight.x + margin, (float) position.bottomRight.y - margin);
        Annotation psPdfNote =
                new NoteAnnotation(pageNumber, rect, note.getText(), "Note");
        // Notes are drawn in the darker variant of the stored colour, while highlights use the
        // colour as stored.
        psPdfNote.setColor(note.getDarkerColor());
        psPdfNote.setCreator(note.getAuthor().id);

        psPdfNote.setName(Long.toString(note.getLocalId()));
        //We need to set the name for the annotation to be able to match it with the delete statuses for the current annotations

        removeAnnotationFromPage(AnnotationType.NOTE, note);

        if (null == pdfFragment) {
            return;
        }

        pdfFragment.addAnnotationToPage(psPdfNote, false);
    }


    /**
     * Returns one Position made from the bounding box, with the zero-based page index turned into
     * a one-based page.
     */
    public final List<Position> getPositionsOf(final Annotation annotation) {
        List<Position> positions = new ArrayList<>();

        RectF rectF = annotation.getBoundingBox();

        Point p1 = new Point(rectF.left, rectF.top);
        Point p2 = new Point(rectF.right, rectF.bottom);
        int pageNum = annotation.getPageIndex() + 1;

        positions.add(new Position(p1, p2, pageNum));

        return positions;
    }


    /**
     * Same conversion as getPositionsOf: bounding box to a single Position, page index plus one.
     */
    public final List<Position> getPositionsFromBox(final Annotation highlight) {
        RectF rectF = highlight.getBoundingBox();
        List<Position> positions = new ArrayList<>();

        Point p1 = new Point(rectF.left, rectF.top);
        Point p2 = new Point(rectF.right, rectF.bottom);
        int pageNum = highlight.getPageIndex() + 1;

        positions.add(new Position(p1, p2, pageNum));

        return positions;
    }


    /**
     * Gives one Position for each text block, all on the selection's page plus one; two blocks on
     * page index 0 give two positions with page 1, and no blocks give an immutable empty list.
     */
    public final List<Position> getSelectionPositions(@NonNull TextSelection selection) {
        List<Position> positions = new ArrayList<>();

        List<RectF> rectsList = selection.textBlocks;
        if (rectsList.isEmpty()) {
            return Collections.emptyList();
        }

        for (final RectF rect : rectsList) {
            Point p1 = new Point(rect.left, rect.top);
            Point p2 = new Point(rect.right, rect.bottom);
            int pageNum = selection.pageIndex + 1;

            positions.add(new Position(p1, p2, pageNum));
        }

        return positions;
    }


    /**
     * Returns 0 when the annotation is null, has no name, is not the app's, or has no entry with
     * that id in the stored list; otherwise the stored colour of the first matching entry.
     */
    public final Integer getAnnotationColor(final Annotation annotation) {
        Integer color = 0;
        if (annotation != null && annotation.getName() != null && annotationNames.contains(annotation.getName())) {
            long annotationId = Long.parseLong(annotation.getName());
            for (AnnotationX currentAnnotation : annotations) {
                if (currentAnnotation.getLocalId() == annotationId) {
                    color = currentAnnotation.getColor();
                    return color;
                }
            }
        }
        return color;
    }


    /**
     * Used by addNoteToPage; a page 600 wide gives 6.
     */
    public final float getPageMargin(int pageNumber) {
        return pdfFragment.getDocument().getPageSize(pageNumber).width * 0.01f;
    }


    @SuppressLint("ResourceAsColor")
    public final PdfConfiguration createPdfConfiguration() {

        // The application policy is set for the whole library before the configuration is built.
        PSPDFKit.setApplicationPolicy(new CustomApplicationPolicy());
        // The library's own selection popup is turned off because this fragment shows its own
        // action mode; colours are inverted only in night mode, and pages fit the width and scroll
        // vertically and continuously.
        PdfConfiguration configuration = new PdfConfiguration.Builder()
                .themeMode(ThemeMode.NIGHT)
                .invertColors(isNightMode())
                .showGapBetweenPages(false)
                .pagePadding(1)
                .restoreLastViewedPage(false)
                .textSelectionEnabled(true)
                .textSelectionPopupToolbarEnabled(false)
                .autosaveEnabled(false)
                .enableAnnotationEditing()
                .disableCopyPaste()
                .fitMode(PageFitMode.FIT_TO_WIDTH)
                .scrollDirection(PageScrollDirection.VERTICAL)
                .scrollMode(PageScrollMode.CONTINUOUS)
                .build();

        return configuration;
    }


    public final boolean isNightMode() {
        // Only UI_MODE_NIGHT_YES counts as night mode; NO and an undefined mode both give false.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
            return false; // Night mode is not active, we're using the light theme
        }

        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }


    /**
     * Compares the current profile's id with the id of the profile the presenter finds for the
     * annotation's creator.
     */
    public final boolean isForeignAnnotation(final Annotation pointedAnnotation) {
        Profile me = presenter.getMeProfile();
        Profile author = presenter.getProfile(pointedAnnotation.getCreator());

        return !me.id.equals(author.id);
    }


    public final DocumentListener createDocumentListener() {
        return new DocumentListener() {
            @Override
            public void onDocumentLoaded(@NonNull PdfDocument document) {

                // Makes onPrepareOptionsMenu run again so the search item's visibility is
                // refreshed.
                activity.invalidateOptionsMenu();

                presenter.onDocumentLoaded();

                Profile me = presenter.getMeProfile();
                if (me != null) {
                    // New annotations made in the viewer are attributed to the current profile's
                    // id.
                    PSPDFKitPreferences.get(getActivity()).setAnnotationCreator(me.id);
                }

                // Listens recursively in the parent fragment manager and dismisses any fragment
                // tagged "PSPDFKit.AnnotationEditor" as soon as it starts, so the library's own
                // editor never stays open and editing goes through this fragment's dialogs; a new
                // callback is registered on each document load.
                getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {

                    @Override
                    public void onFragmentStarted(@NonNull FragmentManager fm, @NonNull Fragment f) {

                        if ("PSPDFKit.AnnotationEditor".equals(f.getTag())) {
                            DialogFragment editorDialog = (DialogFragment) f;
                            editorDialog.dismiss();
                        }
                    }
                }, true);

            }


            @Override
            public void onPageUpdated(@NonNull PdfDocument document, int pageIndex) {
            }


            @Override
            public void onPageChanged(@NonNull PdfDocument document, int pageIndex) {
                // Keeps the page box in step with the visible page.
                updatePageBox(document, pageIndex);
            }


            @Override
            public void onDocumentZoomed(@NonNull PdfDocument document, int pageIndex, float scaleFactor) {
            }


            @Override
            public boolean onDocumentClick() {
                // Returning false leaves document clicks to the library's default handling.
                return false;
            }


            @Override
            public boolean onPageClick(@NonNull PdfDocument document,
                                       int pageIndex,
                                       @NonNull MotionEvent event,
                                       @NonNull PointF pagePosition,
                                       Annotation clickedAnnotation) {

                Log.d("PsPdfReaderFragment", "onPageClick() called with: clickedAnnotation = [" + clickedAnnotation + "]");
                // A tap while an action mode is open only closes it; otherwise it toggles the
                // toolbar. Either way actionMode is null afterwards.
                if (actionMode == null) {
                    presenter.onToolbarVisibilityToggle();
                } else {
                    actionMode.finish();
                    actionMode = null;
                }

                if (clickedAnnotation != null) {
                    // A note or highlight with no name was not created by this app, so it gets an
                    // error and the tap is left unhandled.
                    if (annotationTypes.contains(clickedAnnotation.getType())) {
                        if (clickedAnnotation.getName() == null) {
                            showError(R.string.not_evmetor_annotation);
                            return false;
                        }
                    }
                    switch (clickedAnnotation.getType()) {
                        case NOTE:
                            // Notes open the edit dialog; highlights start the highlight action
                            // mode with the tapped annotation.
                            highlightCallback.setAnnotation(clickedAnnotation);
                            editTextNote(clickedAnnotation);
                            break;
                        case HIGHLIGHT:
                            highlightCallback.setAnnotation(clickedAnnotation);
                            if (actionMode == null) {
                                actionMode = getActivity().startActionMode(highlightCallback);
                            } else {
                                (highlightCallback).refreshColorPicker();
                            }
                            break;
                        // Other annotation types are left to the library.
                        default:
                            return false;

                    }

                    return true; // Event handled.
                } else {
                    // A tap on an empty part of the page clears any annotation selection.
                    pdfFragment.clearSelectedAnnotations();
                }

                return true; // Event handled.
            }


            @Override
            public void onDocumentLoadFailed(@NonNull Throwable throwable) {
                Log.e("PsPdfReaderFragment", "onDocumentLoadFailed: ", throwable);
            }


            @Override
            public boolean onDocumentSave(@NonNull PdfDocument document, @NonNull DocumentSaveOptions saveOptions) {
                // Returning false declines the library's save, so the PDF file is not rewritten;
                // annotation changes are handed to the presenter instead.
                return false;
            }


            @Override
            public void onDocumentSaveFailed(@NonNull PdfDocument document, @NonNull Throwable error) {
                Log.e("PsPdfReaderFragment", "onDocumentSaveFailed: ", error);
            }


            @Override
            public void onDocumentSaved(@NonNull PdfDocument document) {
            }


            @Override
            public void onDocumentSaveCancelled(PdfDocument document) {
            }
        };
    }


    public final DocumentScrollListener createScrollListener() {
        return new DocumentScrollListener() {
            @Override
            public void onDocumentScrolled(@NonNull PdfFragment pdfFragment, int offsetX, int offsetY, int clampedX, int clampedY, int pageOffsetX, int pageOffsetY) {
                // Only the raw offsets are kept, for getCurrentScrollPosition.
                scrollX = offsetX;
                scrollY = offsetY;
            }


            @Override
            public void onScrollStateChanged(@NonNull PdfFragment pdfFragment, @NonNull ScrollState scrollState) {
            }


        };
    }


    public final TextSelectionManager.OnTextSelectionChangeListener createTextSelectionListener() {
        return new TextSelectionManager.OnTextSelectionChangeListener() {

            @Override
            public boolean onBeforeTextSelectionChange(@Nullable final TextSelection newSelection, @Nullable final TextSelection currentSelection) {
                // A null new selection means the selection is being cleared: the mode is left and
                // any action mode is closed.
                if (null == newSelection) {
                    pdfFragment.exitCurrentlyActiveMode();

                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    return true;
                }

                // Only the first selection starts the text action mode; changes to an existing
                // selection keep the mode that is open.
                if (currentSelection == null && actionMode == null) {
                    actionMode = getActivity().startActionMode(actionModeCallback);
                }

                // Returning true always lets the selection change go ahead.
                return true;
            }


            @Override
            public void onAfterTextSelectionChange(@Nullable TextSelection newSelection, @Nullable TextSelection oldSelection) {
            }

        };
    }


    public final AnnotationManager.OnAnnotationDeselectedListener createDeselectionListener() {
        return (annotation, isBeingDeleted) -> handleAnnotationDeselected(annotation, isBeingDeleted);
    }


    public final void updatePageBox(@NonNull PdfDocument document, int pageIndex) {
        // Page index 2 of a 12-page document shows "3 / 12". Hidden until it has a page to show.
        pageBoxView.setText(String.valueOf(pageIndex + 1) + " / " + String.valueOf(document.getPageCount()));
        pageBoxView.setVisibility(View.VISIBLE);
    }


    public final void editTextNote(final Annotation textNote) {
        // Only the app's own notes, whose names are in annotationNames, open the dialog.
        if (textNote != null && textNote.getName() != null && annotationNames.contains(textNote.getName())) {

            selectedAnnotation = textNote;
            presenter.onSelectTextNoteAnnotation(null);
            List<Position> positions = getPositionsOf(textNote);

            final Position[] sel = new ArrayBuilder<Position>().append(positions).toArray(Position.class);

            // The trimmed name is parsed as the local id to build the note's content Uri.
            Uri localUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, Long.parseLong(textNote.getName().trim()));
            Profile me = presenter.getMeProfile();
            Profile author = presenter.getProfile(textNote.getCreator());
            // The dialog is editable only when the current profile created the note and the
            // presenter is not in read-only mode.
            boolean isReadOnly = !me.id.equals(textNote.getCreator()) || presenter.isReadOnlyMode();

            // Shows the modified date, or the creation date if the note has never been modified.
            Date lastModifiedDate = textNote.getModifiedDate() == null ? textNote.getCreatedDate() : textNote.getModifiedDate();
            TextNoteDialogFragment textNoteFrag = TextNoteDialogFragment.newInstanceForEdition(
                    this,
                    localUri,
                    sel,
                    getAnnotationColor(textNote),
                    textNote.getContents(),
                    lastModifiedDate,
                    author.displayName,
                    ProfilePhotoSelector.getSquare48PhotoUrl(author.photos, true),
                    isReadOnly
            );

            textNoteFrag.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
    }




    /**
     * When one of the app's notes is deselected, for example after being dragged, its new top-left
     * corner is sent to the presenter as its position; colour and text are passed as null, as
     * handleTextNoteResult does for values that did not change.
     */
    private void handleAnnotationDeselected(final Annotation annotation, final boolean isBeingDeleted) {
        if (annotation != null && annotation.getName() != null && annotationNames.contains(annotation.getName())) {

            if (annotation.getType().equals(AnnotationType.NOTE)) {
                String annotationId = annotation.getName();

                if (TextUtils.isEmpty(annotationId)) {
                    return;
                }

                // Only all-digit names reach Long.parseLong, so a stray name cannot throw here.
                if (TextUtils.isDigitsOnly(annotationId)) {
                    RectF rectF = annotation.getBoundingBox();
                    long id = Long.parseLong(annotation.getName());
                    Uri localUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, id);

                    presenter.onUpdateAnnotation(localUri, null, null, new Point(rectF.left, rectF.top));
                }
            }
        }
    }


    public final void handleTextNoteResult(final int requestCode, final int resultCode, final Intent data) {
        Uri localUri = data.getParcelableExtra("localUri");
        String oldText = data.getStringExtra("oldText");
        String newText = data.getStringExtra("newText");
        // A colour missing from the result reads as -1.
        int oldColor = data.getIntExtra("oldColor", -1);
        int newColor = data.getIntExtra("newColor", -1);
        Parcelable[] parcelables = data.getParcelableArrayExtra("boxes");

        Position[] positions = null;
        // Each element is cast on its own because the extra comes back as a Parcelable[], which
        // cannot be cast to Position[] as a whole.
        if (parcelables != null) {
            positions = new Position[parcelables.length];
            for (int i = 0; i < parcelables.length; ++i) {
                positions[i] = (Position) parcelables[i];
            }
        }

        switch (requestCode) {
            case TextNoteDialogFragment.REQUEST_CODE_CREATE_TEXT_NOTE: // add sticky note
                // On OK the chosen colour becomes the new default even if the text is empty, but a
                // note is created only when there is text.
                if (Activity.RESULT_OK == resultCode) {
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);

                    if (!TextUtils.isEmpty(newText)) {
                        presenter.onCreateTextNoteAnnotation(newColor, newText, positions);
                    }
                }
                break;
            case TextNoteDialogFragment.REQUEST_CODE_EDIT_TEXT_NOTE: // edit sticky note; RESULT_DELETED means the note was deleted
                // A delete result or emptied text both delete the note in storage and remove
                // selectedAnnotation from its page.
                if (TextNoteDialogFragment.RESULT_DELETED == resultCode ||
                        TextUtils.isEmpty(newText)) {
                    presenter.onDeleteTextNoteAnnotation(localUri);

                    DisposableManager.add(pdfFragment.getDocument().getAnnotationProvider()
                            .removeAnnotationFromPageAsync(selectedAnnotation).subscribe());
                } else if (Activity.RESULT_OK == resultCode) {
                    // Values that did not change are sent as null; changing only the colour from A
                    // to B calls onUpdateAnnotation(uri, B, null, null).
                    if (newText.equals(oldText)) {
                        newText = null;
                    }
                    Integer color = newColor != oldColor ? newColor : null;
                    presenter.onUpdateAnnotation(localUri, color, newText, null);
                }

                // Cleared after every edit result, cancel included.
                selectedAnnotation = null;

                break;
            case TextNoteDialogFragment.REQUEST_CODE_CREATE_TEXT_NOTE_AND_HIGHLIGHT: // highlight with optional note
                // On OK the highlight is always created; a note with the same colour and positions
                // is added only when text was entered.
                if (Activity.RESULT_OK == resultCode) {
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);
                    presenter.onCreateHighlightAnnotation(newColor, positions);

                    if (!TextUtils.isEmpty(newText)) {
                        presenter.onCreateTextNoteAnnotation(newColor, newText, positions);
                    }
                }
                break;
        }
    }


    /**
     * Finds the stored entries whose local id is missing from the new list: stored ids {1,2,3} and
     * new ids {2,3,4} give deleted {1}, the stored list becomes {2,3}, and annotation 1 is removed
     * from its page.
     */
    public final void processDeletedAnnotations(List<AnnotationX> annotationxList) {
        // With nothing stored there is nothing to compare, so the first list skips this step.
        if (annotations.isEmpty()) {
            return;
        }

        final List<AnnotationX> deleted = new ArrayList<>(annotations);
        for (AnnotationX current : new ArrayList<>(annotations)) {
            for (AnnotationX snapshot : annotationxList) {
                if (current.getLocalId() == snapshot.getLocalId()) {
                    deleted.remove(current);
                    break;
                }
            }
        }

        if (deleted.isEmpty()) {
            return;
        }

        // The stored list is rebuilt without the deleted entries before they are removed from the
        // pages.
        List<AnnotationX> tmp = new ArrayList<>(annotations);
        for (AnnotationX current : new ArrayList<>(annotations)) {
            for (AnnotationX toDelete : deleted) {
                if (current.getLocalId() == toDelete.getLocalId()) {
                    tmp.remove(toDelete);
                    break;
                }
            }
        }

        annotations.clear();
        annotations.addAll(tmp);

        for (AnnotationX annotation : deleted) {
            // Stored STICKY_NOTE maps to the viewer's NOTE type; other types are only logged.
            switch (annotation.getType()) {
                case HIGHLIGHT:
                    removeAnnotationFromPage(AnnotationType.HIGHLIGHT, annotation);
                    break;
                case STICKY_NOTE:
                    removeAnnotationFromPage(AnnotationType.NOTE, annotation);
                    break;

                default:
                    Log.d("PsPdfReaderFragment", "processDeletedAnnotations: ");
            }
        }
    }


    /**
     * The first list (nothing stored yet) is returned whole; after that only the entries from
     * diffAnnotations are returned, and the stored list is replaced by the new one in both cases.
     */
    public final List<AnnotationX> syncAnnotations(final List<AnnotationX> currentAnnotations) {
        if (annotations.isEmpty()) {
            annotations.addAll(currentAnnotations);
            return currentAnnotations;
        }

        List<AnnotationX> filtered = diffAnnotations(currentAnnotations);

        annotations.clear();
        annotations.addAll(currentAnnotations);

        return filtered;
    }


    /**
     * The parameter shadows the field: this.annotations is the stored list. Returns the new
     * entries that are not equal, by AnnotationX.equals, to any stored one; stored {A,B} and new
     * {A,B'} give {B'}.
     */
    public final List<AnnotationX> diffAnnotations(final List<AnnotationX> annotations) {
        List<AnnotationX> diff = new ArrayList<>(annotations);

        for (AnnotationX first : this.annotations) {
            for (AnnotationX second : new ArrayList<>(annotations)) {
                if (first.equals(second)) {
                    diff.remove(second);
                    break;
                }
            }
        }
        return diff;
    }


    public final void removeAnnotationFromPage(AnnotationType type, AnnotationX annotation) {
        List<Position> positions = annotation.getPositions();
        if (positions.isEmpty()) {
            return;
        }
        if (pdfFragment == null || pdfFragment.getDocument() == null) {
            return;
        }

        // Positions are one-based, so each one's page minus one is searched.
        for (Position position : positions) {
            int pageToRemoveAnnotation = position.page - 1;
            PdfDocument document = pdfFragment.getDocument();
            List<Annotation> pageAnnotations = document.getAnnotationProvider().getAnnotations(pageToRemoveAnnotation);
            for (Annotation current : pageAnnotations) {
                if (current.getName() == null) {
                    continue;
                }

                // Matches type, app ownership and id; the annotationNames check comes before
                // parseLong, so only names produced by Long.toString are parsed. Only the first
                // match on each page is removed, asynchronously.
                if (current.getType().equals(type) && annotationNames.contains(current.getName()) && Long.parseLong(current.getName()) == annotation.getLocalId()) {
                    DisposableManager.add(pdfFragment.getDocument().getAnnotationProvider()
                            .removeAnnotationFromPageAsync(current).subscribe());
                    break;
                }
            }
        }
    }


    /**
     * Adds the entries of the given type that have at least one position; setAnnotations calls it
     * once for each type, so notes go in before highlights.
     */
    public final void createAnnotations(com.evmetor.sdk.model.Annotation.Type type, List<AnnotationX> list) {
        for (AnnotationX annotation : list) {
            List<Position> positions = annotation.getPositions();
            if (positions != null && !positions.isEmpty() && annotation.getType().equals(type)) {

                switch (annotation.getType()) {
                    case HIGHLIGHT:
                        addHighlightToPage(annotation);
                        break;
                    case STICKY_NOTE:
                        addNoteToPage(annotation);
                        break;
                }
            }
        }
    }


    public final void scrollToCurrentSearchResult() {

        // Guards the index, which is -1 after clearing and may fall outside a list that has been
        // replaced.
        if (searchResults == null || searchResultIndex < 0 || searchResultIndex >= searchResults.size()) {
            return;
        }
        SearchResult result = searchResults.get(searchResultIndex);
        // The hit's rectangles are merged into one, which is scrolled into view over 200 ms and
        // marked as the selected result.
        RectF rectF = PdfUtils.createPdfRectUnion(result.textBlock.pageRects);
        pdfFragment.scrollTo(rectF, result.pageIndex, 200, true);
        searchHighlighter.setSelectedSearchResult(result);
    }


    public final void showSearchResults() {
        searchButtonsLayout.setVisibility(View.VISIBLE);
        // A new result set always starts at the first hit.
        searchResultIndex = 0;
        searchHighlighter.setSearchResults(searchResults);
        scrollToCurrentSearchResult();
    }


    public final Uri copyStreamToTempFile(InputStream inputStream) {
        // Every call reuses the same cache file name, replacing any earlier copy.
        final File tempFile = new File(getActivity().getCacheDir(), "TEMP_PDF_FILE.pdf");

        if (tempFile.exists()){
            tempFile.delete();
        }
        OutputStream outputStream=null;

        try  {
            outputStream = new FileOutputStream(tempFile);
            // Copies in 8 KiB chunks until read returns -1; errors are logged and the file's Uri
            // is returned regardless.
            byte[] bytesArrayBuffer = new byte[8 * 1024];
            int len;
            while ((len = inputStream.read(bytesArrayBuffer)) != -1) {
                outputStream.write(bytesArrayBuffer, 0, len);
            }
        } catch (Exception e){
            Log.e("PsPdfReaderFragment", "getUri: ", e);
        }
        finally {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                Log.e("PsPdfReaderFragment", "getUri: ", e);
            }
        }

        return Uri.fromFile(tempFile);
    }


    public final void clearSearchHighlights() {
        // Setting the index to -1 makes scrollToCurrentSearchResult ignore stray arrow presses
        // until new results arrive.
        searchResultIndex = -1;
        if (this.searchResults != null) {
            this.searchResults.clear();
        }

        searchButtonsLayout.setVisibility(View.GONE);
        if (searchHighlighter != null) {
            searchHighlighter.clearSearchResults();
        }
    }


    /**
     * The unused parameters match DialogInterface.OnClickListener so that this method can be
     * passed as the dialog button's handler.
     */
    private void openSettings(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }


    /**
     * Rebuilds the set from scratch: id 42 becomes "42"; a null or empty list leaves it empty.
     */
    public final void updateAnnotationNames(List<AnnotationX> annotations) {
        annotationNames.clear();

        if (annotations == null) {
            return;
        }

        if (annotations.isEmpty()) {
            return;
        }

        for (AnnotationX annotation : annotations) {
            annotationNames.add(Long.toString(annotation.getLocalId()));
        }
    }


    public final void setupSearchMenu(Menu menu) {

        // getString below needs an attached fragment.
        if (!isAdded()) {
            return;
        }

        MenuItem searchMenu = menu.findItem(R.id.action_do_search);
        searchView = (SearchView) searchMenu.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        // The close button empties the query and removes all search highlights.
        searchView.findViewById(R.id.search_close_btn).setOnClickListener(PsPdfReaderFragment.this::clearSearch);

        // The hint colour is optional styling; if the inner text view is not found, the
        // NullPointerException is swallowed.
        try {
            SearchView.SearchAutoComplete searchAutoCompleteTxt = searchView.findViewById(R.id.search_src_text);
            searchAutoCompleteTxt.setHintTextColor(searchView.getResources().getColor(R.color.grey_light));
        } catch (NullPointerException ignored) {

        }
        MenuItemCompat.setOnActionExpandListener(searchMenu, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }


            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view removes results, highlights and the arrows.
                clearSearchHighlights();
                searchButtonsLayout.setVisibility(View.GONE);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private void showResults(List<SearchResult> list) throws Exception {
                searchResults = list;
                // An empty result still replaces the stored list but leaves the arrows hidden.
                if (list.isEmpty()) {
                    return;
                }

                showSearchResults();
            }


            @Override
            public boolean onQueryTextSubmit(String query) {
                // Without a viewer the submit is left to the SearchView's default handling.
                if (pdfFragment == null) {
                    return false;
                }

                PlatformUtils.hideKeyboard(getView());

                final TextSearch search = new TextSearch(
                        pdfFragment.getDocument(),
                        pdfFragment.getConfiguration());

                // Searches on the computation scheduler and delivers all hits at once, as one
                // list, on the main thread; the subscription goes to DisposableManager so
                // onDestroyView disposes it.
                final Single<List<SearchResult>> disposable = search.performSearchAsync(query)
                        .toList()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread());
                DisposableManager.add(disposable.subscribe(list -> showResults(list)));
                return true;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does not search; only a submitted query does.
                return true;
            }
        });

        final String needle = "";

        if (TextUtils.isEmpty(needle)) {
            searchMenu.collapseActionView();
        } else {
            searchMenu.expandActionView();
            searchView.setQuery(needle, false);
        }
    }


    /**
     * Action mode for a tapped highlight; onPageClick sets the annotation through setAnnotation
     * before starting the mode, and onCreateActionMode reads its type.
     */
    public class HighlightActionCallback implements ActionMode.Callback, View.OnClickListener {
        public Annotation annotation;
        public ColorPickerButton colorPicker;


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The bar uses a custom view, so its buttons are handled through onClick and not
            // through menu items.
            View container = activity
                    .getLayoutInflater()
                    .inflate(R.layout.cab_highlight_selection, null, false);
            mode.setCustomView(container);

            colorPicker = container.findViewById(R.id.action_edit_color_of_highlight_selection);

            View addNote = container.findViewById(R.id.action_add_text_note);
            // In read-only mode neither adding a note nor removing the highlight is offered.
            addNote.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addNote.setOnClickListener(this);

            View removeHighlight = container.findViewById(R.id.action_remove_highlight);
            removeHighlight.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            removeHighlight.setOnClickListener(this);

            // Highlights by other authors cannot be removed or recoloured; adding a note stays
            // available unless the mode is read-only.
            if (annotation.getType().equals(AnnotationType.HIGHLIGHT) && isForeignAnnotation(annotation)) {
                removeHighlight.setVisibility(View.GONE);
                colorPicker.setVisibility(View.GONE);
            }

            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu itself was not changed.
            refreshColorPicker();
            return false;
        }


        /**
         * Saves the new colour through the presenter, then closes the action mode.
         */
        private void updateAnnotationColor(long annotationId, int newColor) {
            Uri localUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationId);
            presenter.onUpdateAnnotation(localUri, newColor, null, null);

            if (actionMode != null) {
                actionMode.finish();
            }
        }


        /**
         * Shows the current colour, and the listener keeps the id so the chosen colour is saved
         * for that annotation.
         */
        public final void showColorPicker(long auxAnnotationId, int selectedColor) {
            colorPicker.setColor(selectedColor);
            colorPicker.setOnColorSelectedListener(
                    newColor -> updateAnnotationColor(auxAnnotationId, newColor)
            );
        }


        public void refreshColorPicker() {
            // Only the app's own highlights get a working colour picker.
            if (annotation != null && annotation.getName() != null && annotationNames.contains(annotation.getName())) {
                long annotationId = Long.parseLong(annotation.getName());
                showColorPicker(annotationId, annotation.getColor());
            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resetting the shared field lets the next tap or selection start a new mode.
            actionMode = null;

            if (colorPicker != null) {
                colorPicker.closeColorPickerPopupWindow();
            }
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items exist; the custom view's buttons do the work.
            return false;
        }


        public void setAnnotation(Annotation annotation) {
            this.annotation = annotation;
        }


        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.action_add_text_note:
                    openTextNoteForHighlight(annotation);
                    break;
                case R.id.action_remove_highlight:
                    removeHighlightAnnotation(annotation);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Action mode shown while text is selected; its colour picker sets the default colour used for
     * new highlights and notes, and copying stays available in read-only mode.
     */
    public class TextSelectionActionCallback implements ActionMode.Callback, ColorPickerButton.OnColorSelectedListener, View.OnClickListener {
        public ColorPickerButton colorPicker;


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            View container = activity
                    .getLayoutInflater()
                    .inflate(R.layout.cab_text_selection, null, false);
            mode.setCustomView(container);

            colorPicker = container.findViewById(R.id.action_edit_color_of_highlight_selection);
            colorPicker.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            colorPicker.setOnColorSelectedListener(this);

            View addHighlight = container.findViewById(R.id.action_add_highlight);
            addHighlight.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addHighlight.setOnClickListener(this);

            View addNote = container.findViewById(R.id.action_add_text_note);
            addNote.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addNote.setOnClickListener(this);

            View copySelection = container.findViewById(R.id.action_copy_selection);
            copySelection.setOnClickListener(this);

            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The picker opens on the presenter's current default colour.
            colorPicker.setColor(presenter.getDefaultAnnotationColor());
            return false;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;

            if (colorPicker != null) {
                colorPicker.closeColorPickerPopupWindow();
            }
        }


        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }


        @Override
        public void onColorSelected(int newColor) {
            presenter.onDefaultAnnotationCreationColorChanged(newColor);
        }


        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_add_text_note:
                    addTextNoteFromSelection();
                    break;
                case R.id.action_add_highlight:
                    createHighlightFromSelection();
                    break;
                case R.id.action_copy_selection:
                    copySelectedText();
                    break;
                default:
                    break;
            }
        }
    }
}
