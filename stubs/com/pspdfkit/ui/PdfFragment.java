/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.ui;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.listeners.scrolling.DocumentScrollListener;
import com.pspdfkit.listeners.scrolling.ScrollState;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;
import com.pspdfkit.ui.special_mode.manager.TextSelectionManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows a PDF file: the document is opened off the main thread, its pages are laid out one under
 * the other in a plain view (page outlines, annotations, selection and search marks; no page
 * rendering), and the listeners hear of loading, page changes, scrolling, taps and text selection.
 */
public class PdfFragment extends Fragment {
    private static final String ARG_URI = "PSPDFKit.uri";
    private static final String ARG_CONFIGURATION = "PSPDFKit.configuration";

    final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    final List<DocumentScrollListener> scrollListeners = new CopyOnWriteArrayList<>();
    final List<TextSelectionManager.OnTextSelectionChangeListener> selectionListeners = new CopyOnWriteArrayList<>();
    final List<AnnotationManager.OnAnnotationDeselectedListener> deselectionListeners = new CopyOnWriteArrayList<>();
    final List<PdfDrawableProvider> drawableProviders = new CopyOnWriteArrayList<>();

    private PdfDocument document;
    private Disposable loading;
    private PdfPagesView pagesView;
    private int pageIndex;
    private TextSelection textSelection;
    private boolean changingSelection;
    private Annotation selectedAnnotation;

    public static PdfFragment newInstance(Uri documentUri, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, documentUri);
        args.putSerializable(ARG_CONFIGURATION, configuration);
        fragment.setArguments(args);
        return fragment;
    }

    public PdfConfiguration getConfiguration() {
        return (PdfConfiguration) getArguments().getSerializable(ARG_CONFIGURATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getArguments().getParcelable(ARG_URI);
        final android.content.Context context = requireContext().getApplicationContext();
        loading = Single.fromCallable(() -> PdfDocument.open(context, uri))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, this::onLoadFailed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pagesView = new PdfPagesView(requireContext(), this);
        return pagesView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pagesView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loading.dispose();
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.e("PdfFragment", "close", e);
            }
        }
    }

    private void onLoaded(PdfDocument loaded) {
        document = loaded;
        document.getAnnotationProvider().addChangeListener(() -> {
            PdfPagesView view = pagesView;
            if (view != null) {
                view.postInvalidate();
            }
        });
        if (pagesView != null) {
            pagesView.onDocumentChanged();
        }
        for (DocumentListener l : documentListeners) {
            l.onDocumentLoaded(document);
        }
        for (DocumentListener l : documentListeners) {
            l.onPageChanged(document, pageIndex);
        }
    }

    private void onLoadFailed(Throwable error) {
        for (DocumentListener l : documentListeners) {
            l.onDocumentLoadFailed(error);
        }
    }

    public PdfDocument getDocument() {
        return document;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, true);
    }

    public void setPageIndex(int pageIndex, boolean animated) {
        // The animated flag is ignored and the view jumps straight to the page; PSPDFKit animates
        // the scroll when it is true.
        if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) {
            return;
        }
        changePage(pageIndex);
        if (pagesView != null) {
            pagesView.scrollToPage(pageIndex);
        }
    }

    public void scrollTo(RectF pdfRect, int pageIndex, long duration, boolean zoom) {
        // Both duration and zoom are ignored, so the view jumps to the rectangle without zooming;
        // PSPDFKit animates over the duration and zooms in when zoom is true.
        if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) {
            return;
        }
        changePage(pageIndex);
        if (pagesView != null) {
            pagesView.scrollToRect(pageIndex, pdfRect);
        }
    }

    public void notifyLayoutChanged() {
        if (pagesView != null) {
            pagesView.onDocumentChanged();
        }
    }

    public void addAnnotationToPage(Annotation annotation, boolean selectAnnotation) {
        document.getAnnotationProvider().addAnnotationToPage(annotation);
        if (selectAnnotation) {
            selectedAnnotation = annotation;
        }
    }

    public void clearSelectedAnnotations() {
        Annotation deselected = selectedAnnotation;
        selectedAnnotation = null;
        if (deselected != null) {
            for (AnnotationManager.OnAnnotationDeselectedListener l : deselectionListeners) {
                l.onAnnotationDeselected(deselected, false);
            }
        }
    }

    public TextSelection getTextSelection() {
        return textSelection;
    }

    /** Leaves text selection (the only special mode of this viewer). */
    public void exitCurrentlyActiveMode() {
        setTextSelection(null);
    }

    public void addDocumentListener(DocumentListener l) { documentListeners.add(l); }
    public void removeDocumentListener(DocumentListener l) { documentListeners.remove(l); }
    public void addDocumentScrollListener(DocumentScrollListener l) { scrollListeners.add(l); }
    public void removeDocumentScrollListener(DocumentScrollListener l) { scrollListeners.remove(l); }
    public void addOnTextSelectionChangeListener(TextSelectionManager.OnTextSelectionChangeListener l) { selectionListeners.add(l); }
    public void removeOnTextSelectionChangeListener(TextSelectionManager.OnTextSelectionChangeListener l) { selectionListeners.remove(l); }
    public void addOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener l) { deselectionListeners.add(l); }
    public void removeOnAnnotationDeselectedListener(AnnotationManager.OnAnnotationDeselectedListener l) { deselectionListeners.remove(l); }

    public void addDrawableProvider(PdfDrawableProvider provider) {
        drawableProviders.add(provider);
        if (pagesView != null) {
            pagesView.invalidate();
        }
    }

    public void removeDrawableProvider(PdfDrawableProvider provider) {
        drawableProviders.remove(provider);
        if (pagesView != null) {
            pagesView.invalidate();
        }
    }

    // Called by the page view.

    void setTextSelection(TextSelection selection) {
        if (changingSelection || selection == textSelection) {
            return;
        }
        changingSelection = true;
        try {
            TextSelection current = textSelection;
            for (TextSelectionManager.OnTextSelectionChangeListener l : selectionListeners) {
                if (!l.onBeforeTextSelectionChange(selection, current)) {
                    return;
                }
            }
            textSelection = selection;
            for (TextSelectionManager.OnTextSelectionChangeListener l : selectionListeners) {
                l.onAfterTextSelectionChange(selection, current);
            }
        } finally {
            changingSelection = false;
        }
        if (pagesView != null) {
            pagesView.invalidate();
        }
    }

    void onPageClick(int page, MotionEvent event, PointF pdfPoint, Annotation annotation) {
        boolean handled = false;
        for (DocumentListener l : documentListeners) {
            handled |= l.onPageClick(document, page, event, pdfPoint, annotation);
        }
        if (!handled) {
            clearSelectedAnnotations();
            selectedAnnotation = annotation;
        }
    }

    void onViewScrolled(int x, int y, int maxY, int height, int page) {
        for (DocumentScrollListener l : scrollListeners) {
            // Each listener hears DRAGGED, one scroll and then IDLE for every move, with maxX and
            // extendX always 0; PSPDFKit reports state changes only as they happen and passes real
            // horizontal values.
            l.onScrollStateChanged(this, ScrollState.DRAGGED);
            l.onDocumentScrolled(this, x, y, 0, maxY, 0, height);
            l.onScrollStateChanged(this, ScrollState.IDLE);
        }
        changePage(page);
    }

    private void changePage(int page) {
        if (page != pageIndex && document != null) {
            pageIndex = page;
            for (DocumentListener l : documentListeners) {
                l.onPageChanged(document, page);
            }
        }
    }
}
