/*
 * Hosts a PDF viewer that shows one document, lets the user search it, select text and create,
 * edit, move or delete highlight and text-note annotations. A presenter chosen from the file URI
 * loads the document and annotations and calls back into this fragment through the ReaderView
 * methods, while the viewer, the custom tool manager and the text-search listener report user
 * events back here, which are mostly forwarded to the presenter. The PDF library must start in
 * onCreate before the view is built; if it fails, no view is inflated and the viewer-dependent
 * code is skipped. One shared actionMode field holds either the text-selection bar or the
 * highlight bar, and each callback clears it when its mode is destroyed.
 */
package com.evmetor.ui.document.pdf_reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.ProfilePhotoSelector;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Point;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.document.pdf_reader.tool.CustomToolManager;
import com.evmetor.ui.settings.SettingsActivity;
import com.evmetor.util.ArrayBuilder;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.base64.Base64DecoderException;
import com.evmetor.util.base64.StringXOREncoderDecoder;
import com.evmetor.widget.ColorPickerButton;
import com.evmetor.widget.ToolTipPopup;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Destination;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFNet;
import com.soldebex.pdf.PDFViewCtrl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered as listener on the viewer for document loading, page changes and text search, and on
 * the custom tool manager for selection and annotation events.
 */
public class ReaderFragment extends DocumentActivity.DocumentFragment
        implements View.OnClickListener, ReaderPresenter.ReaderView, CustomToolManager.CustomToolManagerListener,
        PDFViewCtrl.DocumentLoadListener, PDFViewCtrl.PageChangeListener, PDFViewCtrl.TextSearchListener {

    public static final String FRAGMENT_TAG = "readerFragment";
    /**
     * Argument key under which createInstance stores the file URI; both onCreate and getLoadedFile
     * read it back from the arguments.
     */
    private static final String ARG_FILE_URI = "fileUri";

    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();
    /**
     * Null until onCreateView succeeds and again after onDestroyView, which is why lifecycle
     * callbacks check it before use.
     */
    private TextSearchPDFViewCtrl pdfViewCtrl;
    private TextView pageBox;
    private View searchButtonsLayout;
    private SearchView searchView;
    private ProgressDialog progressDialog;

    private AnnotationManager annotationManager;
    private CustomToolManager customToolManager;

    private ActionMode.Callback textSelectionCallback;
    private HighlightSelectionCallback highlightSelectionCallback;
    /**
     * The one action mode on screen, started by either selection callback; it stays null when none
     * is shown so a second start is not attempted.
     */
    private ActionMode actionMode;
    private ReaderPresenter presenter;
    private ToolTipPopup toolTipPopup;

    /**
     * Set only when initPdfNet finishes without error; onCreateView builds no view without it.
     */
    private boolean pdfNetInitialized = false;
    /**
     * Set by onDocumentLoaded; onPrepareOptionsMenu uses it to show search in the dual-pane
     * layout.
     */
    private boolean documentLoaded = false;

    // Factory method
    public static ReaderFragment createInstance(Uri uri) {
        // Storing the URI in the arguments bundle rather than a field keeps it available when the
        // system recreates the fragment.
        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FILE_URI, uri);
        fragment.setArguments(args);
        return fragment;

    }
    /**
     * Fetched once when the fragment object is constructed, so it is ready before onCreate passes
     * it to the Evmetor presenter.
     */
    private final RequestsFactoryEx requestsFactory = EvmetorApplication.getRequestsFactoryEx();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both callbacks are created once here and reused each time an action mode starts.
        textSelectionCallback = new TextSelectionCallback();
        highlightSelectionCallback = new HighlightSelectionCallback();
        Uri uri = getArguments().getParcelable(ARG_FILE_URI);
        // Only URIs from the app's own content provider get the Evmetor presenter, which needs
        // the loader manager and requests factory. Any other authority, including a null one, gets
        // the plain PDF presenter.
        if ("com.evmetor.EvmetorContentProvider".equals(uri.getAuthority())) {
            presenter = new EvmetorReaderPresenterImpl(getActivity(), getLoaderManager(), this, requestsFactory, uri);
        } else {
            presenter = new PdfReaderPresenterImpl(getActivity(), this, uri);
        }
        // The hosting activity has to implement ReaderListener; the cast fails with
        // ClassCastException otherwise.
        presenter.setListener((ReaderPresenter.ReaderListener) getActivity());
        // Runs after the presenter exists because every failure path in initPdfNet reports through
        // presenter.onPdfLibraryInitializationError.
        initPdfNet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // When the library did not start, the method returns null and the fragment has no view,
        // leaving pdfViewCtrl and the other view fields null.
        if (pdfNetInitialized) {

            v = inflater.inflate(R.layout.fragment_reader, container, false);
            pdfViewCtrl = (TextSearchPDFViewCtrl) v.findViewById(R.id.pdfViewCtrl);

            pageBox = (TextView) v.findViewById(R.id.pageBox);
            pageBox.setOnClickListener(this);
            // The page counter stays hidden here; updatePageBox only fills in its text as pages
            // change.
            pageBox.setVisibility(View.INVISIBLE);

            searchButtonsLayout = v.findViewById(R.id.searchButtonsLayout);
            searchButtonsLayout.setVisibility(View.GONE);

            v.findViewById(R.id.searchBackward).setOnClickListener(this);
            v.findViewById(R.id.searchForward).setOnClickListener(this);

            // The annotation manager and tool manager wrap the same viewer; openPdfFile later
            // hands the manager the same PDFDoc that the viewer shows.
            annotationManager = new AnnotationManager(pdfViewCtrl);

            customToolManager = new CustomToolManager(pdfViewCtrl, annotationManager);
            customToolManager.setListener(this);

            // Any PDFNetException while tuning the viewer is only logged, so the viewer still
            // works with whatever settings were applied before the failure.
            try {
                pdfViewCtrl.setImageSmoothing(true);
                pdfViewCtrl.setToolManager(customToolManager);
                pdfViewCtrl.setZoomLimits(2, 0.9, 10.0);
                pdfViewCtrl.setPageViewMode(1);
                pdfViewCtrl.setClientBackgroundColor(255, 255, 255, true);
                pdfViewCtrl.setPagePresentationMode(2);
            } catch (PDFNetException e) {
                Log.e(LOG_TAG, "", e);
            }

            pdfViewCtrl.setPageChangeListener(ReaderFragment.this);
            pdfViewCtrl.setDocumentLoadListener(this);
            pdfViewCtrl.setHapticFeedbackEnabled(true);
            pdfViewCtrl.setTextSearchListener(this);

            toolTipPopup = new ToolTipPopup(inflater, R.string.pdf_annotation_repositioning_tooltip_message);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.searching));
            progressDialog.setIndeterminate(true);
            // Cancelling the dialog with the back key stops the running search through
            // cancelFindText.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pdfViewCtrl.cancelFindText();
                }
            });
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Starts the presenter once the view exists, so its later calls such as openPdfFile find
        // the viewer and annotation manager in place.
        presenter.run();

    }

    @Override
    public void onResume() {
        super.onResume();
        if (pdfViewCtrl != null) {
            // The viewer is paused and resumed in step with the fragment; it is null when the
            // library failed to start.
            pdfViewCtrl.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Going through the overridden setUserVisibleHint also tells the presenter the reader is
        // no longer visible.
        setUserVisibleHint(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pdfViewCtrl != null) {
            // The viewer is destroyed before its reference is dropped; the tool and annotation
            // managers are then nulled so the action mode callbacks see a null tool manager.
            pdfViewCtrl.destroy();
        }
        pdfViewCtrl = null;

        customToolManager = null;
        annotationManager = null;
        if (actionMode != null) {
            // Finishing here runs onDestroyActionMode, which skips its tool-manager work because
            // customToolManager is already null, so actionMode is cleared directly below.
            actionMode.finish();
        }
        actionMode = null;
        presenter.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 693:
                // If the result has no selectedPage extra, the current page is used, so the viewer
                // stays where it is.
                int selectedPage = data.getIntExtra("selectedPage", pdfViewCtrl.getCurrentPage());
                pdfViewCtrl.setCurrentPage(selectedPage);
                break;
            // These three request codes all come back from the text note dialogs and share the
            // same extras, so one handler decodes them.
            case 24998:
            case 24999:
            case 25000:
                handleAnnotationResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_reader, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Called after inflation because the search item must exist before its action view can be
        // set up.
        setupSearchView(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search is offered when the right pane is expanded, or in the dual-pane layout only once
        // the document has loaded.
        menu.findItem(R.id.action_do_search).setVisible(activity.isRightFragmentExpanded()
                || (activity.isDualPaneUi() && documentLoaded));
        ((Toolbar) activity.findViewById(R.id.toolBar)).setNavigationIcon(R.drawable.ab_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than these two returns false so the activity or other fragments can
        // handle it.
        super.onOptionsItemSelected(item);
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.fullscreen_toggle:
                presenter.onFullScreenToggle();
                break;
            case android.R.id.home:
                presenter.onUpPressed();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public Uri getLoadedFile() {
        // Returns the URI stored by createInstance, not the document data itself.
        return (Uri) getArguments().getParcelable(ARG_FILE_URI);
    }

    private void setupSearchView(Menu menu) {
        // getString and the view setup below need the fragment to be attached, and the search
        // needs the viewer, which is missing when the PDF library failed to start.
        if (isAdded() && pdfViewCtrl != null) {
            final MenuItem searchItem = menu.findItem(R.id.action_do_search);
            searchView = (android.support.v7.widget.SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search_hint));

            final View searchCloseButton = searchView.findViewById(R.id.search_close_btn);
            searchCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the text triggers onQueryTextChange, which hides the previous and
                    // next buttons, and the running search is cancelled as well.
                    searchView.setQuery("", true);
                    pdfViewCtrl.cancelFindText();
                }
            });

            try {
                SearchView.SearchAutoComplete sac = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
                sac.setHintTextColor(searchView.getResources().getColor(R.color.grey_light));
            } catch (NullPointerException e) {
                // the hint color is optional; keep the default one
            }

            // Collapsing the search field cancels any search still running and hides the arrow
            // buttons; expanding is allowed without extra work.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    pdfViewCtrl.cancelFindText();
                    searchButtonsLayout.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // The second argument selects direction: false searches forward, as the
                    // forward button does, and true searches backward.
                    pdfViewCtrl.findText(query, false);
                    PlatformUtils.hideKeyboard(getView());
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // The previous and next buttons are visible only while the query has text, for
                    // example shown after typing "a" and hidden again once it is erased.
                    searchButtonsLayout.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
                    return true;
                }
            });

            // Restoring the viewer's last query means a menu rebuilt by invalidateOptionsMenu, as
            // in onConfigurationChanged or onDocumentLoaded, keeps an active search open with its
            // text.
            String currentQuery = pdfViewCtrl.getSearchQuery();
            if (TextUtils.isEmpty(currentQuery)) {
                searchItem.collapseActionView();
            } else {
                searchItem.expandActionView();
                searchView.setQuery(currentQuery, false);
            }
        }
    }

    private void handleAnnotationResult(int requestType, int resultCode, Intent result) {
        // All extras are read up front although each request code uses only some of them; a
        // missing color extra reads as -1.
        Uri uri = result.getParcelableExtra("localUri");
        String oldText = result.getStringExtra("oldText");
        String newText = result.getStringExtra("newText");
        int oldColor = result.getIntExtra("oldColor", -1);
        int newColor = result.getIntExtra("newColor", -1);

        // The boxes arrive as a Parcelable array and are cast element by element into positions; a
        // missing extra leaves positions null.
        Annotation.Position[] positions; {
            Parcelable[] parcelables = result.getParcelableArrayExtra("boxes");
            if (null == parcelables) {
                positions = null;
            } else {
                positions = new Annotation.Position[parcelables.length];
                for (int i = 0; i < parcelables.length; i++) {
                    positions[i] = (Annotation.Position) parcelables[i];
                }
            }
        }

        switch (requestType) {
            case 24998:
                // 6723: the text note was deleted in the dialog
                if (6723 == resultCode ||
                        TextUtils.isEmpty(newText)) {
                    presenter.onDeleteTextNoteAnnotation(uri);
                } else if (Activity.RESULT_OK == resultCode) {
                    // Only changed fields are sent; for example oldText "a", newText "a", oldColor
                    // 5 and newColor 7 give text null and color 7, so the presenter updates only
                    // the color.
                    String text = newText.equals(oldText) ? null : newText;
                    Integer color = newColor == oldColor ? null : newColor;
                    presenter.onUpdateAnnotation(uri, color, text, null);
                }
                break;

            case 24999:
                if (Activity.RESULT_OK == resultCode) {
                    // The chosen color becomes the default for new annotations even when no note
                    // text was entered.
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);
                    if (!TextUtils.isEmpty(newText)) {
                        // A note is created only when the dialog returned text; otherwise nothing
                        // is added beyond the default color change.
                        presenter.onCreateTextNoteAnnotation(newColor, newText, positions);
                    }
                }
                break;

            case 25000:
                if (Activity.RESULT_OK == resultCode) {
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);
                    // The highlight is always created on OK, and a text note over the same
                    // positions is added only when text was entered.
                    presenter.onCreateHighlightAnnotation(newColor, positions);
                    if (!TextUtils.isEmpty(newText)) {
                        presenter.onCreateTextNoteAnnotation(newColor, newText, positions);
                    }
                }
                break;

            default:
                break;
        }
    }

    // Action mode
    // -----------

    private void copySelectedText() {
        StringBuilder result = new StringBuilder();
        // Joins the Unicode text of each page's selection in page order with no separator between
        // pages.
        for (PDFViewCtrl.Selection selection : getSelections()) {
            result.append(selection.getAsUnicode());
        }
        presenter.onCopyTextClicked(result.toString());
        // Ending the selection finishes the text action mode through onTextSelectingStopped.
        customToolManager.stopSelectingText();
    }

    private void deleteSelectedHighlight() {
        AnnotationX annotation = customToolManager.getSelectedAnnotationX();
        if (annotation != null) {
            // The annotation's content URI is its local id appended to the annotations URI, so
            // local id 42 gives that URI with "/42" at the end.
            Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotation.getLocalId());
            presenter.onDeletedHighlightAnnotation(uri);
            // Deselecting leads to onAnnotationXUnselected, which closes the highlight action
            // mode.
            customToolManager.deselectAnnotation();
        }
    }

    private void highlightSelection() {
        List<Annotation.Position> positions = GeometryUtils.getPositionsForSelections(
                getSelections());
        // An empty selection creates nothing, but text selection is still stopped below either
        // way.
        if (!positions.isEmpty()) {
            Annotation.Position[] positionsArray = new ArrayBuilder<Annotation.Position>()
                    .append(positions).toArray(Annotation.Position.class);
            // New highlights use the presenter's current default color, which the color picker in
            // the text selection bar can change.
            presenter.onCreateHighlightAnnotation(presenter.getDefaultAnnotationColor(), positionsArray);
        }
        customToolManager.stopSelectingText();
    }

    private void addTextNoteForSelection() {
        List<Annotation.Position> positions = GeometryUtils.getPositionsForSelections(
                getSelections());
        if (!positions.isEmpty()) {
            Annotation.Position[] positionsArray = new ArrayBuilder<Annotation.Position>()
                    .append(positions).toArray(Annotation.Position.class);
            Profile meProfile = presenter.getMeProfile();
            final TextNoteDialogFragment fragment = TextNoteDialogFragment
                    .newInstanceForTextNoteAndHighlightCreation(
                            this, positionsArray, presenter.getDefaultAnnotationColor(),
                            meProfile.displayName, ProfilePhotoSelector.getSquare48PhotoUrl(meProfile.photos, true),
                            presenter.isReadOnlyMode());
            fragment.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
        customToolManager.deselectAnnotation();
        customToolManager.stopSelectingText();
    }

    /**
     * Opens the note dialog for the positions of the selected highlight so a note can be attached
     * to it; nothing opens when no annotation is selected.
     */
    private void editSelectedAnnotationNote() {
        AnnotationX selectedAnnotation = customToolManager.getSelectedAnnotationX();
        if (selectedAnnotation != null) {
            Annotation.Position[] positionsArray = new ArrayBuilder<Annotation.Position>()
                    .append(selectedAnnotation.getPositions()).toArray(Annotation.Position.class);
            Profile meProfile = presenter.getMeProfile();
            // Keeps the highlight's color only if it is one of the standard colors; any other
            // color is replaced by the default annotation color.
            int color = presenter.isEvmetorStandardColor(selectedAnnotation.getColor().intValue()) ?
                    selectedAnnotation.getColor() :
                    presenter.getDefaultAnnotationColor();
            // The dialog is read-only when the highlight belongs to someone else or the reader is
            // in read-only mode.
            boolean readOnly = !selectedAnnotation.getAuthor().isMe || presenter.isReadOnlyMode();
            TextNoteDialogFragment fragment = TextNoteDialogFragment
                    .newInstanceForTextNoteCreation(
                            this, positionsArray, color, meProfile.displayName,
                            ProfilePhotoSelector.getSquare48PhotoUrl(meProfile.photos, true),
                            readOnly);
            fragment.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
        // The annotation is deselected whether or not a dialog was shown, which also closes the
        // highlight action mode.
        customToolManager.deselectAnnotation();

    }
    // Actions delegated to the pdfViewCtrl instance
    // ---------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Notifies the presenter the reader is not visible before the configuration change is
        // applied.
        setUserVisibleHint(false);
        super.onConfigurationChanged(newConfig);
        pdfViewCtrl.onConfigurationChanged(newConfig);
        // Rebuilding the menu reruns onCreateOptionsMenu and setupSearchView, which restores any
        // active query.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (pdfViewCtrl != null) {
            pdfViewCtrl.purgeMemory();
        }
    }

    // Initialization
    // --------------

    private void initPdfNet() {
        try {
            // Needs the license key from getPdfNetLicenseKey; a decoding failure there is caught
            // by the Base64DecoderException branch.
            PDFNet.initialize(getActivity(), R.raw.pdfnet, getPdfNetLicenseKey());
            PDFNet.setDefaultDiskCachingEnabled(false);
            // The viewer cache is 100 * 1024 * 1024 = 104857600 bytes, with disk caching turned
            // off just before.
            PDFNet.setViewerCache(100 * 1024 * 1024, false);
            pdfNetInitialized = true;
        } catch (ExceptionInInitializerError e) {
            // The library version is added to the message, and getPdfNETVersion cannot throw,
            // returning "Unknown: " plus the error text instead.
            String errorMessage = "Could not initialise PDF Net library. Pdf Version: " + getPdfNETVersion();
            Crashlytics.log(errorMessage);
            Crashlytics.logException(e);
            presenter.onPdfLibraryInitializationError(new ReaderPresenter.PdfException(errorMessage, e));
        } catch (Base64DecoderException e) {
            Log.e(LOG_TAG, "Cannot decode obfuscated PDF Net license string", e);
            Crashlytics.logException(e);
            presenter.onPdfLibraryInitializationError(new ReaderPresenter.PdfException("Could not initialise PDF Net library", e));
        }
        catch(Throwable e) {
            presenter.onPdfLibraryInitializationError(new ReaderPresenter.PdfException("Could not initialise PDF Net library", e));
        }
    }

    private String getPdfNetLicenseKey() throws Base64DecoderException {
        // Decodes the key from a string resource with a second string supplied by PlatformUtils.
        return StringXOREncoderDecoder.decode(getString(R.string.cfg_pdfnet_obfuscated_license_key),
                PlatformUtils.getSecretString());
    }

    // View interface methods
    // ----------------------

    @Override
    public void openPdfFile(InputStream pdfStream) {
        try {
            Log.v(LOG_TAG, "Opening PDF...");
            // The stream is parsed into a document that the annotation manager and the viewer both
            // receive, so annotations written through the manager land in the shown document.
            PDFDoc pdfDoc = new PDFDoc(pdfStream);
            annotationManager.setDoc(pdfDoc);
            pdfViewCtrl.setDoc(pdfDoc);
            Log.v(LOG_TAG, "PDF opened");
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
            pdfViewCtrl.startAnimation(fadeInAnimation);
        } catch (PDFNetException e) {
            // A PDFNetException with the message "Header not found" is reported as an invalid
            // file, and every other library error as a general load failure.
            if ("Header not found".equals(e.getMessage())) {
                presenter.onCannotLoadInvalidPdfError();

            } else {
                presenter.onCannotLoadPdfError(new ReaderPresenter.PdfException("Could not load document", e));
            }
        } catch (Exception e) {
            // Any other exception, including a NullPointerException when the view was never built,
            // goes to the presenter unchanged.
            presenter.onCannotLoadPdfError(e);
        }
    }

    @Override
    public void scrollToDocPosition(float xPos, float yPos, int pageNum) {
        Log.d(LOG_TAG, "Scrolling to page: " + pageNum + ", page coord: " + xPos + ", " + yPos);
        if (pdfViewCtrl != null) {
            // Converts the page point to screen coordinates; index 1 is the vertical offset from
            // the top of the view.
            double[] coords = pdfViewCtrl.convPagePtToScreenPt(xPos, yPos, pageNum);
            // Adding that offset to the current scroll puts the point at the top edge; a point 250
            // px below the top with scroll 1000 gives scroll 1250.
            pdfViewCtrl.setVScrollPos((int) coords[1] + pdfViewCtrl.getVScrollPos());
        }
    }

    @Override
    public int[] getCurrentScrollPosition() {
        // Returns null until a document is set, so callers must handle a missing position.
        if (pdfViewCtrl.getDoc() == null)
            return null;

        // get document coordinates for top-left corner of screen
        double[] coords = pdfViewCtrl.convScreenPtToCanvasPt(0, 0);
        // The page under the top-left screen corner is taken from the same point, so the converted
        // coordinates are relative to that page.
        int pageNum = pdfViewCtrl.getPageNumberFromScreenPt(0, 0);
        coords = pdfViewCtrl.convCanvasPtToPagePt(coords[0], coords[1], pageNum);

        // The result is [x, y, page] with the page coordinates truncated to int, the same order
        // scrollToDocPosition takes them in.
        return new int[]{(int) coords[0], (int) coords[1], pageNum};
    }

    @Override
    public void showFilesFolderUnavailableError(int title, int message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.files_folder_change_storage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the settings screen so the user can pick
                        // another storage location; the negative button only closes the dialog.
                        activity.startActivity(new Intent(activity, SettingsActivity.class));
                    }
                })
                .setNegativeButton(R.string.ok, null)
                .show();
    }

    /**
     * Synchronized so two presenter calls cannot update annotations at once; the call is a no-op
     * when there is no viewer or no document yet.
     */
    @Override
    public synchronized void setAnnotations(List<AnnotationX> evmetorAnnotations) throws ReaderPresenter.PdfException {

        if (pdfViewCtrl != null && pdfViewCtrl.getDoc() != null) {
            try {
                int count = annotationManager.setAnnotations(evmetorAnnotations);
                Log.d(LOG_TAG, count + " pdf AnnotationX were changed.");
            } catch (PDFNetException e) {
                // Library errors are wrapped in the presenter's PdfException so the caller handles
                // one exception type.
                throw new ReaderPresenter.PdfException("Could not add AnnotationX", e);
            }
        }
    }

    @Override
    public void showError(int stringResourceId) {
        // Skipped when the fragment is detached, since getString needs an attached fragment.
        if (isAdded()) {
            Toast.makeText(activity, getString(stringResourceId), Toast.LENGTH_SHORT).show();
        }
    }

    // Event handling
    // --------------

    @Override
    public void onTextSelectionAvailable() {
        if (actionMode == null) {
            // A new text selection bar starts only when no action mode is already shown.
            actionMode = getActivity().startActionMode(textSelectionCallback);
        }
    }

    @Override
    public void onTextSelectingStopped() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onAnnotationXSelected(AnnotationX annotation) {
        boolean handled = true;
        try {
            switch (annotation.getType()) {
                case STICKY_NOTE:
                    // Tapping a note always opens it for editing, while a highlight opens its
                    // action bar only for the current user's own highlights.
                    editTextNote(annotation);
                    break;
                case HIGHLIGHT:
                    if (annotation.getAuthor().isMe) {
                        startHighlightActionMode();
                    }
                    break;
                default:
                    // Unhandled types return false so the tool manager can treat the tap itself.
                    handled = false;
            }
        } catch (PDFNetException e) {
            presenter.onPdfInteractionError(new ReaderPresenter.PdfException("Problem receiving annotation", e));
            // On a library error the event is reported to the presenter and marked unhandled.
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onAnnotationXUnselected(AnnotationX annotation) {
        boolean handled;
        switch (annotation.getType()) {
            case HIGHLIGHT:
                // Only highlights have an action mode to close, and closing always reports
                // handled.
                handled = endHighlightActionMode();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void editTextNote(AnnotationX annotation) {
        // The presenter is told which note is open before the dialog is shown.
        presenter.onSelectTextNoteAnnotation(annotation);
        Annotation.Position[] positions = new ArrayBuilder<Annotation.Position>()
                .append(annotation.getPositions()).toArray(Annotation.Position.class);
        Uri localUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotation.getLocalId());
        Profile authorProfile = annotation.getAuthor();
        // Same read-only rule as for highlights: someone else's note, or read-only mode, opens the
        // dialog read-only.
        boolean readOnly = !annotation.getAuthor().isMe || presenter.isReadOnlyMode();
        TextNoteDialogFragment.newInstanceForEdition(
                        this, localUri, positions, annotation.getColor(),
                        annotation.getText(), annotation.getLastModified(),
                        authorProfile.displayName, ProfilePhotoSelector.getSquare48PhotoUrl(authorProfile.photos, true),
                        readOnly)
                        .show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
    }

    private void startHighlightActionMode() {
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(highlightSelectionCallback);
        } else {
            // When an action mode is already open, its color picker is rebound to the newly
            // selected highlight instead of starting another mode.
            highlightSelectionCallback.refreshFromSelection();
        }
    }

    private boolean endHighlightActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        return true;
    }

    @Override
    public void onStartRepositioningAnnotationX(AnnotationX annotation) {
        // The tooltip is anchored to the viewer for the whole drag and dismissed in
        // onEndRepositioningAnnotationX.
        toolTipPopup.show(pdfViewCtrl);
    }

    @Override
    public void onEndRepositioningAnnotationX(AnnotationX annotation, Point point, boolean valid) {
        if (valid) {
            Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotation.getLocalId());
            // Only a valid drop saves the new point, with color and text passed as null so they
            // stay unchanged.
            presenter.onUpdateAnnotation(uri, null, null, point);
        }
        // The tooltip is dismissed whether the drop was valid or not.
        toolTipPopup.dismiss();
    }

    @Override
    public void onDocumentLoaded() {
        documentLoaded = true;
        // Rebuilding the menu lets onPrepareOptionsMenu show the search item now that
        // documentLoaded is true.
        activity.invalidateOptionsMenu();
        presenter.onDocumentLoaded();
    }

    @Override
    public void onScrollChanged(int horizontalScrollPos, int verticalScrollPos, int oldHorizontalScrollPos, int oldVerticalScrollPos) {
    }

    @Override
    public void onPageChange(int oldPageNum, int newPageNum, int pageChangeState) {
        // Page numbers from the event are ignored; updatePageBox reads the current page and count
        // from the viewer.
        updatePageBox();
    }

    @Override
    public void onLinkError() {
        String message = getString(R.string.error_with_pdf_link);
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSingleTap() {
        // A single tap is always consumed and only toggles the toolbar through the presenter.
        presenter.onToolbarVisibilityToggle();
        return true;
    }

    @Override
    public void onUriLinkClicked(String uri) {
        presenter.onExternalLinkClicked(uri);
    }

    @Override
    public void onInternalLinkClicked(Destination linkDest) {
        try {
            // Internal links jump to the destination's page index; a library error goes to the
            // presenter as an interaction error.
            pdfViewCtrl.setCurrentPage(linkDest.getPage().getIndex());
        } catch (PDFNetException e) {
            presenter.onPdfInteractionError(new ReaderPresenter.PdfException("Error when clicking on internal link", e));
        }
    }

    private void updatePageBox() {
        // Shows the current page over the page count, for example "3 / 12".
        pageBox.setText(pdfViewCtrl.getCurrentPage() + " / " + pdfViewCtrl.getPageCount());
    }

    /**
     * @return A list of all the selections currently in use - one for each page that is intersected
     * by the selection.
     */
    public List<PDFViewCtrl.Selection> getSelections() {
        int startPage = pdfViewCtrl.getSelectionBeginPage();
        int endPage = pdfViewCtrl.getSelectionEndPage();
        // One entry per page from the first to the last selected page; pages 3 to 5 give length 3
        // and selections for pages 3, 4 and 5.
        int length = endPage - startPage + 1;
        List<PDFViewCtrl.Selection> selectionList = new ArrayList<PDFViewCtrl.Selection>(length);
        for (int page = startPage; page <= endPage; page++) {
            selectionList.add(pdfViewCtrl.getSelection(page));
        }
        return selectionList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pageBox:
                // Tapping the page counter opens the go-to-page dialog with the current page and
                // page count; its result returns through onActivityResult.
                GoToPageDialogFragment goToPageDialogFragment = GoToPageDialogFragment.newInstance(this,
                        pdfViewCtrl.getCurrentPage(),
                        pdfViewCtrl.getPageCount());
                goToPageDialogFragment.show(getActivity().getSupportFragmentManager(), GoToPageDialogFragment.FRAGMENT_TAG);
                break;
            case R.id.searchBackward:
                // The arrow buttons repeat the current query, backward with true and forward with
                // false.
                pdfViewCtrl.findText(searchView.getQuery().toString(), true);
                break;
            case R.id.searchForward:
                pdfViewCtrl.findText(searchView.getQuery().toString(), false);
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every visibility change, including those from onStop and onConfigurationChanged, is
        // passed to the presenter.
        presenter.onVisibleToUserChanged(isVisibleToUser);
    }

    @Override
    public void onTextSearchStart() {
        // The dialog is cancelable, and cancelling it stops the search.
        progressDialog.show();
    }

    @Override
    public void onTextSearchProgress(int percent) {
    }

    @Override
    public void onTextSearchEnd(int resultCode) {
        // The dialog may already be gone after a cancel, so it is dismissed only while still
        // showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        pdfViewCtrl.requestFocus();
        // The result code is passed to the viewer before the messages below are chosen from it.
        pdfViewCtrl.setSearchSelection(resultCode);

        // 0: no matches, 2: invalid query, -1: search cancelled
        if (resultCode == 0) {
            Toast.makeText(getActivity(), getString(R.string.search_no_matches_found), Toast.LENGTH_SHORT).show();
        } else if (resultCode == 2) {
            Toast.makeText(getActivity(), getString(R.string.search_invalid_query), Toast.LENGTH_SHORT).show();
        } else if (resultCode == -1) {
            Toast.makeText(getActivity(), getString(R.string.search_cancelled), Toast.LENGTH_SHORT).show();
        }
    }

    public String getPdfNETVersion() {
        String version;
        try {
            // Catches any Throwable so it can be used in error messages even when the library
            // itself failed to load.
            version = String.valueOf(PDFNet.getVersion());
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Could not get pdfNET version", e);
            version = "Unknown: " + e.getMessage();
        }
        return version;
    }

    // Action mode callbacks
    // ----------------------------

    class HighlightSelectionCallback implements ActionMode.Callback, View.OnClickListener {

        private ColorPickerButton colorPickerButton;

        private HighlightSelectionCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View customActionBar = inflater.inflate(R.layout.cab_highlight_selection, null, false);
            mode.setCustomView(customActionBar);

            // Looked up anew on each action mode; refreshFromSelection binds it to the selected
            // highlight.
            colorPickerButton = (ColorPickerButton) customActionBar.findViewById(R.id.action_edit_color_of_highlight_selection);

            View addTextNoteButton = customActionBar.findViewById(R.id.action_add_text_note);
            // In read-only mode the note and remove buttons are hidden, leaving only the color
            // picker.
            addTextNoteButton.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addTextNoteButton.setOnClickListener(this);

            View removeHighlightButton = customActionBar.findViewById(R.id.action_remove_highlight);
            removeHighlightButton.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            removeHighlightButton.setOnClickListener(this);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            refreshFromSelection();
            // Returns false because the menu itself is not changed, only the custom view's color
            // picker.
            return false;
        }

        void refreshFromSelection() {
            AnnotationX annotation = customToolManager.getSelectedAnnotationX();
            // With no selected annotation the picker keeps its previous binding.
            if (annotation != null) {
                bindColorPicker(annotation);
            }
        }

        private void bindColorPicker(@NonNull final AnnotationX annotation) {
            colorPickerButton.setColor(annotation.getColor());
            colorPickerButton
                    .setOnColorSelectedListener(new ColorPickerButton.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            // The annotation is captured when binding, so the picked color goes to
                            // that highlight even if the selection changes later.
                            Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI,
                                    annotation.getLocalId());
                            presenter.onUpdateAnnotation(uri, color, null, null);
                            if (actionMode != null) {
                                // Closing the mode after a color pick runs onDestroyActionMode,
                                // which deselects the highlight.
                                actionMode.finish();
                            }
                        }
                    });
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When the view is being destroyed the tool manager is already null and onDestroyView
            // clears actionMode itself.
            if (customToolManager != null) {
                customToolManager.deselectAnnotation();
                actionMode = null;
            }
            if (colorPickerButton != null) {
                // Closes any open color popup so it does not outlive the action mode.
                colorPickerButton.closeColorPickerPopupWindow();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_add_text_note:
                    editSelectedAnnotationNote();
                    break;
                case R.id.action_remove_highlight:
                    deleteSelectedHighlight();
                    break;
            }
        }
    }

    class TextSelectionCallback implements ActionMode.Callback, View.OnClickListener,
                                                    ColorPickerButton.OnColorSelectedListener {

        private ColorPickerButton colorPickerButton;

        private TextSelectionCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View customActionBar = inflater.inflate(R.layout.cab_text_selection, null, false);
            mode.setCustomView(customActionBar);

            colorPickerButton = (ColorPickerButton)customActionBar.findViewById(R.id.action_edit_color_of_highlight_selection);
            // Read-only mode hides the color, highlight and note buttons, but the copy button
            // stays available.
            colorPickerButton.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            colorPickerButton.setOnColorSelectedListener(this);

            View addHighlightButton = customActionBar.findViewById(R.id.action_add_highlight);
            addHighlightButton.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addHighlightButton.setOnClickListener(this);

            View addTextNoteButton = customActionBar.findViewById(R.id.action_add_text_note);
            addTextNoteButton.setVisibility(presenter.isReadOnlyMode() ? View.GONE : View.VISIBLE);
            addTextNoteButton.setOnClickListener(this);

            View copySelectionButton = customActionBar.findViewById(R.id.action_copy_selection);
            copySelectionButton.setOnClickListener(this);
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Each time the mode is prepared the picker shows the current default annotation
            // color.
            colorPickerButton.setColor(presenter.getDefaultAnnotationColor());
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (customToolManager != null) {
                // Stopping text selection here also clears the selection shown in the viewer when
                // the bar is closed by the user.
                customToolManager.stopSelectingText();
                actionMode = null;
            }
            if (colorPickerButton != null) {
                colorPickerButton.closeColorPickerPopupWindow();
            }
        }

        @Override
        public void onColorSelected(int color) {
            // Only the default color changes; the highlight button then creates highlights in this
            // color.
            presenter.onDefaultAnnotationCreationColorChanged(color);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_add_highlight:
                    // Each action also stops text selection, which finishes this action mode.
                    highlightSelection();
                    break;
                case R.id.action_add_text_note:
                    addTextNoteForSelection();
                    break;
                case R.id.action_copy_selection:
                    copySelectedText();
                    break;
            }
        }
    }
}
