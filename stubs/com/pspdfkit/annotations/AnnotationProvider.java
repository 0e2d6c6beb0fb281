/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.annotations;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

/** The annotations of a document, per page: the file's own ones first, then those added. */
public final class AnnotationProvider {

    /** Reads the annotations a page holds in the file. */
    public interface PageReader {
        List<Annotation> read(int pageIndex);
    }

    private final PageReader fileReader;
    private final SparseArray<List<Annotation>> pages = new SparseArray<>();
    private final List<Runnable> changeListeners = new ArrayList<>();

    public AnnotationProvider(PageReader fileReader) {
        this.fileReader = fileReader;
    }

    public List<Annotation> getAnnotations(int pageIndex) {
        synchronized (pages) {
            return new ArrayList<>(page(pageIndex));
        }
    }

    public void addAnnotationToPage(Annotation annotation) {
        synchronized (pages) {
            page(annotation.getPageIndex()).add(annotation);
        }
        changed();
    }

    public Completable removeAnnotationFromPageAsync(final Annotation annotation) {
        return Completable.fromAction(() -> {
            synchronized (pages) {
                page(annotation.getPageIndex()).remove(annotation);
            }
            changed();
        });
    }

    /** Called (on any thread) after each change; the page view redraws. */
    public void addChangeListener(Runnable listener) {
        synchronized (changeListeners) {
            changeListeners.add(listener);
        }
    }

    private List<Annotation> page(int pageIndex) {
        List<Annotation> list = pages.get(pageIndex);
        if (list == null) {
            list = new ArrayList<>(fileReader.read(pageIndex));
            pages.put(pageIndex, list);
        }
        return list;
    }

    private void changed() {
        List<Runnable> listeners;
        synchronized (changeListeners) {
            listeners = new ArrayList<>(changeListeners);
        }
        for (Runnable r : listeners) {
            r.run();
        }
    }
}
