/*
 * Hosts the PDF viewer control and connects it to a ReaderPresenter, which is picked in onCreate
 * from the file URI's authority. The call order matters: onCreate builds the presenter and starts
 * the PDF library, onCreateView builds the view, annotation manager and tool manager, and
 * onActivityCreated runs the presenter, which calls back openPdfFile. The tool manager reports
 * text and annotation selection, which starts an action mode. The menu items of that mode become
 * presenter calls or note dialogs. Dialog results come back through onActivityResult, keyed by
 * request code. The single actionMode field and the user-visible hint are state shared across
 * these paths.
 */
package com.evmetor.ui.reader;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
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

import com.evmetor.R;
import com.evmetor.api.model.Box;
import com.evmetor.api.model.Point;
import com.evmetor.content.ProfileX;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.AnnotationX;
import com.evmetor.ui.EvmetorFragment;
import com.evmetor.ui.reader.ReaderPresenter.PdfException;
import com.evmetor.ui.reader.tool.CustomToolManager;
import com.evmetor.ui.reader.tool.CustomToolManager.CustomToolManagerListener;
import com.evmetor.util.ArrayBuilder;
import com.evmetor.util.PlatformUtils;
import com.evmetor.util.UIUtils;
import com.evmetor.util.base64.Base64DecoderException;
import com.evmetor.util.base64.StringXOREncoderDecoder;
import com.evmetor.widget.ToolTipPopup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Destination;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.PDFViewCtrl.Selection;

public class ReaderFragment extends EvmetorFragment implements View.OnClickListener,
        ReaderView, CustomToolManagerListener, PDFViewCtrl.DocumentLoadListener, PDFViewCtrl.PageChangeListener {

    public static final String FRAGMENT_TAG = "readerFragment";
    private static final String LOG_TAG = ReaderFragment.class.getSimpleName();

    /**
     * Null before onCreateView and after onDestroyView; the lifecycle callbacks that may run
     * outside that window check for null.
     */
    private PDFViewCtrl pdfView;
    private CustomToolManager customToolManager;
    private AnnotationManager annotationManager;
    private ReaderPresenter presenter;
    /**
     * Holds the one action mode currently shown, or null; the start methods only open a new one
     * when this is null, and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private ToolTipPopup toolTipPopup;
    private TextView pageNumberText;
    private ActionMode.Callback highlightCallback;
    private ActionMode.Callback textSelectionCallback;

    /**
     * The URI travels in the fragment arguments under "fileUri", so it survives re-creation and is
     * read back by onCreate and getLoadedFile.
     */
    public static ReaderFragment createInstance(Uri fileUri) {
        ReaderFragment fragment = new ReaderFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable("fileUri", fileUri);
        fragment.setArguments(arguments);

        return fragment;
    }

    //--------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------

    public Uri getLoadedFile() {
        return getArguments().getParcelable("fileUri");
    }

    /**
     * The hint is reset through super rather than this class's override because that override
     * calls the presenter, which does not exist yet at that point.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //the hint starts as false; it is set to true once the fragment is actually shown
        super.setUserVisibleHint(false);

        Uri fileUri = getArguments().getParcelable("fileUri");
        // Only URIs with exactly this authority get the Evmetor presenter. Any other URI opens
        // with the read-only presenter.
        if (!"com.evmetor.EvmetorContentProvider".equals(fileUri.getAuthority())) {
            presenter = new PdfReaderPresenterImpl(getActivity(), this, fileUri);
        } else {
            presenter = new EvmetorReaderPresenterImpl(getActivity(), getLoaderManager(), this, fileUri);
        }
        // The host activity must implement ReaderListener; otherwise this cast throws
        // ClassCastException.
        presenter.setListener((ReaderPresenter.ReaderListener) getActivity());

        // Runs after the presenter is assigned because an initialisation failure is reported
        // through the presenter.
        initPdfNet();

        // Both callbacks are built once and reused for every action mode this fragment starts.
        textSelectionCallback = new TextSelectionActionModeCallback();
        highlightCallback = new HighlightActionModeCallback();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_view, container, false);

        pdfView = (PDFViewCtrl) view.findViewById(R.id.reader_view);
        pageNumberText = (TextView) view.findViewById(R.id.reader_current_page_number);
        pageNumberText.setOnClickListener(this);
        pageNumberText.setVisibility(View.INVISIBLE);

        // The annotation manager and tool manager share the same view; the tool manager reports
        // selection and repositioning events back to this fragment as its listener.
        annotationManager = new AnnotationManager(pdfView);
        customToolManager = new CustomToolManager(pdfView, annotationManager);
        customToolManager.setListener(this);

        pdfView.setImageSmoothing(true);
        pdfView.setToolManager(customToolManager);
        pdfView.setZoomLimits(2, 0.9, 10);   // set zoom limits
        pdfView.setPageViewMode(1);
        pdfView.setClientBackgroundColor(255, 255, 255, true);
        pdfView.setPageChangeListener(this);
        pdfView.setDocumentLoadListener(this);
        pdfView.setHapticFeedbackEnabled(true);

        // Shown over the PDF view while an annotation is being dragged, and dismissed when the
        // drag ends.
        toolTipPopup = new ToolTipPopup(inflater, R.layout.pdf_svr_move_tooltip);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // Must come after onCreateView, because run leads to openPdfFile, which uses the view and
        // annotation manager created there.
        presenter.run();
    }

    @Override
    public void onStart() {
        super.onStart();

        //when the fragment is shown, we manually call setUserVisibleHint(true)
        if (activity.isFragmentShown(this)) {
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pdfView != null) {
            pdfView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pdfView != null) {
            pdfView.pause();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        //when the fragment is being stopped it always becomes invisible to the user
        setUserVisibleHint(false);
    }

    /**
     * Finishing the action mode after the managers are nulled means onDestroyActionMode skips
     * deselecting an annotation, because it checks customToolManager for null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (pdfView != null) {
            pdfView.destroy();
        }
        pdfView = null;
        customToolManager = null;
        annotationManager = null;

        if (actionMode != null) {
            actionMode.finish();
        }

        // Told last, so the listener hears the reader is exiting only after the view is torn down.
        presenter.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Jumps to the page in the "selectedPage" extra; if the extra is missing, the current
            // page is kept.
            case 693:
                pdfView.setCurrentPage(data.getIntExtra("selectedPage", pdfView.getCurrentPage()));
                break;
            case 24998:
            case 24999:
            case 25000:
                handleAnnotationResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * All extras are read up front; missing colours default to -1 and missing strings or boxes to
     * null.
     */
    private void handleAnnotationResult(final int requestCode, final int resultCode, final Intent data) {
        Uri localUri = data.getParcelableExtra("localUri");
        String oldCommentText = data.getStringExtra("oldText");
        String newCommentText = data.getStringExtra("newText");
        int oldColor = data.getIntExtra("oldColor", -1);
        int newColor = data.getIntExtra("newColor", -1);
        Box[] positions = (Box[]) data.getParcelableArrayExtra("boxes");

        switch (requestCode) {
            case 24998:
                // Result code 6723, or an empty new comment, deletes the note instead of saving
                // it.
                if (6723 == resultCode || TextUtils.isEmpty(newCommentText)) {
                    presenter.onDeleteTextNoteAnnotation(localUri);
                } else if (Activity.RESULT_OK == resultCode) {
                    // Only changed fields are sent; null tells the presenter to leave a field
                    // untouched. Example: old text "a", new text "a", old colour 5, new colour 7
                    // gives onUpdateAnnotation(uri, 7, null, null).
                    String textToSave = newCommentText.equals(oldCommentText) ? null : newCommentText;

                    Integer colorToSave = newColor != oldColor ? Integer.valueOf(newColor) : null;

                    presenter.onUpdateAnnotation(localUri, colorToSave, textToSave, null);
                }
                break;
            case 24999:
                if (Activity.RESULT_OK == resultCode) {
                    // The chosen colour becomes the new default before creating; with an empty
                    // comment only the default changes and no note is made.
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);
                    if (!TextUtils.isEmpty(newCommentText)) {
                        presenter.onCreateTextNoteAnnotation(positions, newColor, newCommentText);
                    }
                }
                break;
            case 25000:
                if (Activity.RESULT_OK == resultCode) {
                    presenter.onDefaultAnnotationCreationColorChanged(newColor);
                    // The highlight is always created on success; a note over the same boxes and
                    // in the same colour is added only when a comment was entered.
                    presenter.onCreateHighlightAnnotation(positions, newColor);
                    if (!TextUtils.isEmpty(newCommentText)) {
                        presenter.onCreateTextNoteAnnotation(positions, newColor, newCommentText);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenuWhenActive(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.reader, menu);

        super.onCreateOptionsMenuWhenActive(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenuWhenActive(final Menu menu) {
        super.onPrepareOptionsMenuWhenActive(menu);

        //when the reader is being shown we use the reader's back arrow in the toolbar
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.standard_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_container_top_navigation_back);
    }

    /**
     * The super call's return value is ignored; only the full-screen and home items report as
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelectedWhenActive(MenuItem item) {
        super.onOptionsItemSelectedWhenActive(item);

        int id = item.getItemId();
        switch (id) {
            case R.id.action_full_screen:
                presenter.onFullScreenToggle();
                return true;
            case android.R.id.home:
                presenter.onUpPressed();
                return true;
        }
        return false;
    }

    //--------------------------------------------------------------------
    // Annotations
    //--------------------------------------------------------------------

    private void copySelectedText() {
        StringBuilder sb = new StringBuilder();
        List<Selection> selections = getSelections();
        for (Selection selection : selections) {
            sb.append(selection.getAsUnicode());
        }

        presenter.onCopyTextClicked(sb.toString());
        customToolManager.stopSelectingText();
    }

    private void deleteSelectedAnnotation() {
        AnnotationX annotationX = customToolManager.getSelectedAnnotationX();
        if (annotationX != null) {
            // The annotation URI is the annotations content URI with the local id appended; local
            // id 42 gives that URI followed by "/42".
            Uri annotationUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationX.getLocalId());

            presenter.onDeletedHighlightAnnotation(annotationUri);

            customToolManager.deselectAnnotation();
        }
    }

    /**
     * An empty selection creates nothing, but selecting still ends.
     */
    private void createHighlightFromSelection() {
        List<Box> allBoxes = GeometryUtils.getBoxesForSelections(getSelections());
        if (!allBoxes.isEmpty()) {
            Box[] positions = new ArrayBuilder<Box>().append(allBoxes).toArray(Box.class);
            presenter.onCreateHighlightAnnotation(positions, presenter.getDefaultAnnotationColor());
        }
        customToolManager.stopSelectingText();
    }

    private void createTextNoteFromSelection() {
        List<Box> allBoxes = GeometryUtils.getBoxesForSelections(getSelections());
        if (!allBoxes.isEmpty()) {
            // The profile's display name and photo are passed to the dialog, together with the
            // default colour and the presenter's read-only flag.
            Box[] positions = new ArrayBuilder<Box>().append(allBoxes).toArray(Box.class);
            ProfileX meProfile = presenter.getMeProfile();
            TextNoteDialogFragment.newInstanceForTextNoteAndHighlightCreation(this, positions, presenter.getDefaultAnnotationColor(),
                    meProfile.displayName, meProfile.photoUrl, presenter.isReadOnlyMode()).show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
        customToolManager.deselectAnnotation();
        customToolManager.stopSelectingText();
    }

    /**
     * Opens the note dialog over the selected highlight's own boxes and colour; does nothing but
     * deselect when no annotation is selected.
     */
    private void editTextNoteOfAnnotation() {
        AnnotationX annotationX = customToolManager.getSelectedAnnotationX();

        if (annotationX != null) {
            Box[] positions = new ArrayBuilder<Box>().append(annotationX.getPositions()).toArray(Box.class);
            ProfileX meProfile = presenter.getMeProfile();

            TextNoteDialogFragment.newInstanceForTextNoteCreation(this, positions, annotationX.getColor(),
                    meProfile.displayName, meProfile.photoUrl, presenter.isReadOnlyMode()).show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
        }
        customToolManager.deselectAnnotation();
    }

    //--------------------------------------------------------------------
    // Memory management
    //--------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Dereferences pdfView without a null check, so this relies on the view existing.
        pdfView.onConfigurationChanged(newConfig);

        //the toolbar height is recalculated manually for the new configuration
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.standard_toolbar);
        if (toolbar != null) {
            // The toolbar's minimum and fixed layout height are both set from the freshly computed
            // action bar size, since the fixed height would otherwise keep its old value.
            int actionBarHeight = UIUtils.calculateActionBarSize(getActivity());
            toolbar.setMinimumHeight(actionBarHeight);

            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height = actionBarHeight;
            toolbar.setLayoutParams(layoutParams);
        }

        //onPrepareOptionsMenuWhenActive will be called after this
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (pdfView != null) {
            // Drops the viewer's cached data.
            pdfView.purgeMemory();
        }
    }

    //--------------------------------------------------------------------
    // ReaderView implementation
    //--------------------------------------------------------------------

    private void initPdfNet() {
        try {
            try {
                PDFNet.initialize(getActivity(), R.raw.pdfnet, getLicenseKey());
            } catch (Base64DecoderException e) {
                Log.e(LOG_TAG, "Cannot decode obfuscated PDF Net license string");
            }
            PDFNet.setDefaultDiskCachingEnabled(false);
            PDFNet.setViewerCache(100 * 1024 * 1024, false);
        } catch (PDFNetException e) {
            presenter.onPdfLibraryInitializationError(new PdfException("Could not initialise PDF Net library", e));
        }
    }

    /**
     * Combines a string resource with PlatformUtils.getSecretString through
     * StringXOREncoderDecoder.decode, and throws Base64DecoderException when decoding fails.
     */
    private String getLicenseKey() throws Base64DecoderException {
        return StringXOREncoderDecoder.decode(getString(R.string.SOLDEBEX_LICENSE_KEY_HIDDEN), PlatformUtils.getSecretString());
    }

    @Override
    public void openPdfFile(final InputStream fileInputStream) {
        try {
            Log.v(LOG_TAG, "Opening pdf...");
            PDFDoc pdfDoc = new PDFDoc(fileInputStream);
            // The annotation manager receives the document before the view does, so it is ready
            // for annotations once the view starts loading.
            annotationManager.setDoc(pdfDoc);
            pdfView.setDoc(pdfDoc);

            //fade in effect
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            pdfView.startAnimation(fadeIn);
        } catch (PDFNetException e1) {
            // This exact library message is treated as an invalid or corrupt file; other library
            // errors are wrapped as generic load failures, and any other exception is passed on
            // unchanged.
            if ("Header not found".equals(e1.getMessage())) {
                presenter.onCannotLoadInvalidPdfError();
            } else {
                presenter.onCannotLoadPdfError(new PdfException("Could not load document", e1));
            }
        } catch (Exception e) {
            presenter.onCannotLoadPdfError(e);
        }
    }

    @Override
    public void scrollToDocPosition(final int positionX, final int positionY, final int pageNum) {
        Log.d(LOG_TAG, "Scrolling to page: " + pageNum + ", page coord: " + positionX + ", " + positionY);

        if (pdfView != null) {
            // Only the vertical offset is used: adding the point's screen y to the current scroll
            // brings that point to the top edge. Example: scroll 1000 and screen y 300 give a new
            // scroll of 1300. The x position is not applied.
            double[] screenPoint = pdfView.convPagePtToScreenPt(positionX, positionY, pageNum);

            pdfView.setVScrollPos(pdfView.getVScrollPos() + (int) screenPoint[1]);
        }
    }

    /**
     * Returns {x, y, page} in page coordinates for the screen's top-left corner, which is the same
     * form scrollToDocPosition takes, or null while no document is set.
     */
    @Override
    public int[] getCurrentScrollPosition() {
        final int[] res;

        if (pdfView.getDoc() == null) {
            res = null;
        } else {
            double canvasPt[] = pdfView.convScreenPtToCanvasPt(0, 0);
            int page = pdfView.getPageNumberFromScreenPt(0, 0);
            double[] pagePt = pdfView.convCanvasPtToPagePt(canvasPt[0], canvasPt[1], page);

            res = new int[]{(int) pagePt[0], (int) pagePt[1], page};
        }

        return res;
    }

    /**
     * Synchronized so concurrent updates to the annotation manager are serialized; library errors
     * are rethrown as PdfException.
     */
    @Override
    public synchronized void setAnnotations(final List<AnnotationX> annotations) throws PdfException {
        try {
            int changes = annotationManager.setAnnotations(annotations);
            Log.d(LOG_TAG, changes + " pdf AnnotationX were changed.");
        } catch (PDFNetException e) {
            throw new PdfException("Could not add AnnotationX", e);
        }
    }

    @Override
    public void showError(final int errorMessageResId) {
        // Skipped when detached, because getString needs an attached fragment and would throw
        // otherwise.
        if (isAdded()) {
            Toast.makeText(getActivity(), getString(errorMessageResId), Toast.LENGTH_SHORT).show();
        }
    }

    //--------------------------------------------------------------------
    // CustomToolManagerListener implementation
    //--------------------------------------------------------------------

    @Override
    public void onTextSelectionAvailable() {
        // Ignored while any action mode is already open, including the highlight one.
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(textSelectionCallback);
        }
    }

    @Override
    public void onTextSelectingStopped() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Highlights and sticky notes report true; any other type, or a library error while handling
     * one, reports false.
     */
    @Override
    public boolean onAnnotationXSelected(final AnnotationX annotationX) {
        boolean selected;

        try {
            switch (annotationX.getType()) {
                case HIGHLIGHT:
                    selected = true;
                    startHighlightActionMode();
                    break;
                case STICKY_NOTE:
                    selected = true;
                    openTextNoteEditor(annotationX);
                    break;
                default:
                    selected = false;
            }
        } catch (PDFNetException e) {
            selected = false;

            presenter.onPdfInteractionError(new PdfException("Problem receiving annotation", e));
        }

        return selected;
    }

    /**
     * Only highlights are handled here, and stopActionMode always returns true, so a highlight
     * always counts as unselected.
     */
    @Override
    public boolean onAnnotationXUnselected(final AnnotationX annotationX) {
        boolean unselected;

        switch (annotationX.getType()) {
            case HIGHLIGHT:
                unselected = stopActionMode();
                break;
            default:
                unselected = false;
        }

        return unselected;
    }

    /**
     * The presenter is told about the selection before the edit dialog opens with the annotation's
     * text, timestamp and author.
     */
    private void openTextNoteEditor(final AnnotationX annotationX) {
        presenter.onSelectTextNoteAnnotation(annotationX);

        Box[] positions = new ArrayBuilder<Box>().append(annotationX.getPositions()).toArray(Box.class);
        Uri annotationUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationX.getLocalId());
        ProfileX profile = annotationX.getAuthor();
        TextNoteDialogFragment dialog = TextNoteDialogFragment
                .newInstanceForEdition(this, annotationUri, positions, annotationX.getColor(), annotationX.getText(),
                        annotationX.getLastModified(), profile.displayName, profile.photoUrl, presenter.isReadOnlyMode());

        dialog.show(getActivity().getSupportFragmentManager(), "stickyNoteFragmentTag");
    }

    private void startHighlightActionMode() {
        if (actionMode == null) {
            actionMode = getActivity().startActionMode(highlightCallback);
        }
    }

    private boolean stopActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }

        return true;
    }

    @Override
    public void onStartRepositioningAnnotationX(final AnnotationX annotationX) {
        toolTipPopup.show(pdfView);
    }

    /**
     * Only a real move is saved; null colour and text leave those fields unchanged.
     */
    @Override
    public void onEndRepositioningAnnotationX(final AnnotationX annotationX, final Point translation, final boolean positionHasBeenModified) {
        if (positionHasBeenModified) {
            Uri annotationUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationX.getLocalId());
            presenter.onUpdateAnnotation(annotationUri, null, null, translation);
        }

        toolTipPopup.dismiss();
    }

    //--------------------------------------------------------------------
    // Listener registration
    //--------------------------------------------------------------------

    @Override
    public void onDocumentLoaded() {
        presenter.onDocumentLoaded();
    }

    @Override
    public void onPageChange(final int oldPage, final int newPage, final int trigger) {
        // Shown as "current / count", for example "3 / 12".
        updatePageNumberText();
    }

    @Override
    public void onScrollChanged(final int horizontalOld, final int verticalOld, final int horizontalReplacement, final int verticalReplacement) {
    }

    @Override
    public void onLinkError() {
        Toast.makeText(getActivity(), getString(R.string.dialog_title_cannot_find_link), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true so the tap is consumed after toggling the toolbar.
     */
    @Override
    public boolean onSingleTap() {
        presenter.onToolbarVisibilityToggle();
        return true;
    }

    @Override
    public void onUriLinkClicked(final String uriStr) {
        presenter.onExternalLinkClicked(uriStr);
    }

    /**
     * Jumps to the page index of the link's destination; library errors are reported as non-fatal
     * interaction errors.
     */
    @Override
    public void onInternalLinkClicked(final Destination destinationPage) {
        try {
            // internal link (such as table of content)
            pdfView.setCurrentPage(destinationPage.getPage().getIndex());
        } catch (PDFNetException e) {
            presenter.onPdfInteractionError(new PdfException("Error when clicking on internal link", e));
        }
    }

    private void updatePageNumberText() {
        pageNumberText.setText(pdfView.getCurrentPage() + " / " + pdfView.getPageCount());
    }

    /**
     * Collects one Selection per page from the first to the last selected page, inclusive; pages 3
     * to 5 give three entries, in order.
     */
    public List<Selection> getSelections() {
        int firstPage = pdfView.getSelectionBeginPage();
        int lastPage = pdfView.getSelectionEndPage();

        List<Selection> selections = new ArrayList<Selection>(lastPage - firstPage + 1);
        for (int pageNumber = firstPage; pageNumber <= lastPage; pageNumber++) {
            selections.add(pdfView.getSelection(pageNumber));
        }

        return selections;
    }

    //--------------------------------------------------------------------
    // Call backs from dialog fragments and action bars
    //--------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reader_current_page_number:
                GoToPageDialogFragment.newInstance(this, pdfView.getCurrentPage(), pdfView.getPageCount())
                        .show(getActivity().getSupportFragmentManager(), GoToPageDialogFragment.FRAGMENT_TAG);
                break;
        }
    }

    //--------------------------------------------------------------------
    // Notify the presenter when the visibility to the user changes
    //--------------------------------------------------------------------

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        final boolean hintHasChanged = getUserVisibleHint() ^ isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);

        if (hintHasChanged) {
            presenter.onVisibleToUserChanged(isVisibleToUser);
        }
    }

    //--------------------------------------------------------------------
    // Action mode callbacks
    //--------------------------------------------------------------------

    /**
     * Action mode callback for when the user is selecting a text.
     */
    private class TextSelectionActionModeCallback extends ActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actionmode_text_selection, menu);

            return true;
        }

        /**
         * Each handled item ends the text selection itself; unknown ids return false.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            int id = item.getItemId();

            switch (id) {
                case R.id.action_copy:
                    copySelectedText();
                    return true;
                case R.id.action_highlight:
                    createHighlightFromSelection();
                    return true;
                case R.id.action_text_note:
                    createTextNoteFromSelection();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Action mode callback for when the user is selecting a highlight.
     */
    private class HighlightActionModeCallback extends ActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actionmode_highlight, menu);

            return true;
        }

        /**
         * Both actions act on the annotation currently selected in the tool manager.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    deleteSelectedAnnotation();
                    return true;
                case R.id.action_text_note:
                    editTextNoteOfAnnotation();
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Shared look for both action modes: on tablet UI the content view is tinted and the toolbar
     * hidden; otherwise the mode gets a title and the toolbar is tinted.
     */
    private abstract class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            if (menu != null) {
                if (UIUtils.useTabletUI(getActivity())) {
                    //the content view is animated instead of the toolbar, which is hidden
                    animate(activity.getContentView());

                    activity.findViewById(R.id.standard_toolbar).setVisibility(View.GONE);
                } else {
                    mode.setTitle(R.string.actionmode_title);

                    animate(activity.getToolbar());
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false signals that the menu needed no update.
            return false;
        }

        /**
         * Fades the view's background tint from the primary colour to the lighter contrast colour,
         * applying the tint on every animation frame.
         */
        private void animate(final View view) {
            ValueAnimator colorFade = ValueAnimator.ofObject(new ArgbEvaluator(), activity.getColorPrimary(), activity.getColorPrimaryContrastLighter());
            colorFade.setDuration(Constants.ACTION_BAR_COLOR_TRANSITION_DURATION);
            colorFade.start();

            colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    UIUtils.setBackgroundTint(view, (int) animator.getAnimatedValue());
                }
            });
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Cleared first so the next selection can start a new action mode.
            actionMode = null;

            // Null after onDestroyView, which finishes the mode after releasing the managers.
            if (customToolManager != null) {
                customToolManager.deselectAnnotation();
            }

            // Undoes onCreateActionMode: tablet UI shows the toolbar again, and other layouts fade
            // the toolbar tint back to the primary colour.
            if (UIUtils.useTabletUI(getActivity())) {
                activity.findViewById(R.id.standard_toolbar).setVisibility(View.VISIBLE);
            } else {
                ValueAnimator colorFade = ValueAnimator.ofObject(new ArgbEvaluator(), activity.getColorPrimaryContrastLighter(), activity.getColorPrimary());
                colorFade.setDuration(Constants.ACTION_BAR_COLOR_TRANSITION_DURATION);
                colorFade.start();

                colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        UIUtils.setBackgroundTint(activity.getToolbar(), (int) animator.getAnimatedValue());
                    }
                });
            }
        }
    }
}
