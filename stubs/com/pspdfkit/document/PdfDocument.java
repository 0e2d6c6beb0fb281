/*
 * Stand-in for PSPDFKit (not served by any registry): only the members the app calls. Facts of the
 * document (pages, page sizes, text, search hits, the files own annotations) come from Apache PDFBox;
 * the page view is a plain view, no renderer.
 */
package com.pspdfkit.document;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.utils.Size;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** An opened PDF file, read with PDFBox. Access to the PDFBox document is serialised. */
public final class PdfDocument implements Closeable {
    private static final Map<PdfDocument, Boolean> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

    private final PDDocument document;
    private final Size[] pageSizes;
    private final PageText[] pageTexts;
    private final AnnotationProvider annotationProvider;

    private PdfDocument(PDDocument document) {
        this.document = document;
        int count = document.getNumberOfPages();
        pageSizes = new Size[count];
        pageTexts = new PageText[count];
        for (int i = 0; i < count; i++) {
            PDRectangle box = document.getPage(i).getCropBox();
            boolean turned = document.getPage(i).getRotation() % 180 != 0;
            pageSizes[i] = turned ? new Size(box.getHeight(), box.getWidth()) : new Size(box.getWidth(), box.getHeight());
        }
        annotationProvider = new AnnotationProvider(this::readFileAnnotations);
        OPEN.put(this, Boolean.TRUE);
    }

    /** Opens the PDF behind a file or content URI. */
    public static PdfDocument open(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return new PdfDocument(Loader.loadPDF(new RandomAccessReadBuffer(in)));
        }
    }

    public static void clearTextCaches() {
        synchronized (OPEN) {
            for (PdfDocument d : OPEN.keySet()) {
                synchronized (d.pageTexts) {
                    java.util.Arrays.fill(d.pageTexts, null);
                }
            }
        }
    }

    public int getPageCount() {
        return pageSizes.length;
    }

    public Size getPageSize(int pageIndex) {
        return pageSizes[pageIndex];
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    /** The page's text with the place of each character, read on first use. */
    public PageText getPageText(int pageIndex) throws IOException {
        synchronized (pageTexts) {
            if (pageTexts[pageIndex] == null) {
                pageTexts[pageIndex] = readPageText(pageIndex);
            }
            return pageTexts[pageIndex];
        }
    }

    private PageText readPageText(int pageIndex) throws IOException {
        final float pageHeight = pageSizes[pageIndex].height;
        final StringBuilder text = new StringBuilder();
        final List<RectF> boxes = new ArrayList<>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String string, List<TextPosition> positions) {
                for (TextPosition p : positions) {
                    String unicode = p.getUnicode();
                    float top = pageHeight - (p.getYDirAdj() - p.getHeightDir());
                    RectF box = new RectF(p.getXDirAdj(), top, p.getXDirAdj() + p.getWidthDirAdj(), pageHeight - p.getYDirAdj());
                    for (int i = 0; i < unicode.length(); i++) {
                        text.append(unicode.charAt(i));
                        boxes.add(box);
                    }
                }
            }

            @Override
            protected void writeWordSeparator() {
                text.append(' ');
                boxes.add(null);
            }

            @Override
            protected void writeLineSeparator() {
                text.append('\n');
                boxes.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(pageIndex + 1);
        stripper.setEndPage(pageIndex + 1);
        synchronized (document) {
            stripper.getText(document);
        }
        return new PageText(pageIndex, text.toString(), boxes);
    }

    /** Highlights and notes stored in the file itself; they carry the file's names (/NM), if any. */
    private List<Annotation> readFileAnnotations(int pageIndex) {
        List<Annotation> result = new ArrayList<>();
        synchronized (document) {
            try {
                PDPage page = document.getPage(pageIndex);
                for (PDAnnotation a : page.getAnnotations()) {
                    PDRectangle r = a.getRectangle();
                    if (r == null) {
                        continue;
                    }
                    RectF rect = new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
                    Annotation annotation;
                    if (a instanceof PDAnnotationHighlight) {
                        // A highlight from the file becomes a single rectangle, its /Rect box
                        // rather than its quad points, so a highlight over several lines shows as
                        // one block; PSPDFKit keeps a rectangle per quad.
                        annotation = new HighlightAnnotation(pageIndex, Collections.singletonList(rect));
                    } else if (a instanceof PDAnnotationText) {
                        // The icon is always "Note" and the file's colour is never read, so
                        // getColor gives 0; PSPDFKit takes both the icon name and the colour from
                        // the file.
                        annotation = new NoteAnnotation(pageIndex, rect, a.getContents(), "Note");
                    } else {
                        // Every annotation kind other than highlights and text notes is dropped
                        // here, while PSPDFKit loads the other standard PDF annotation types from
                        // the file too.
                        continue;
                    }
                    annotation.setName(a.getAnnotationName());
                    result.add(annotation);
                }
            } catch (IOException e) {
                android.util.Log.e("PdfDocument", "annotations of page " + pageIndex, e);
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        OPEN.remove(this);
        synchronized (document) {
            document.close();
        }
    }

    /** The text of one page; boxes holds each character's rectangle (PDF points), null for breaks. */
    public static final class PageText {
        public final int pageIndex;
        public final String text;
        public final List<RectF> boxes;

        PageText(int pageIndex, String text, List<RectF> boxes) {
            this.pageIndex = pageIndex;
            this.text = text;
            this.boxes = boxes;
        }

        /** One rectangle per line covered by the characters [start, end). */
        public List<RectF> rectsOf(int start, int end) {
            List<RectF> rects = new ArrayList<>();
            RectF line = null;
            for (int i = start; i < end; i++) {
                RectF b = boxes.get(i);
                if (b == null) {
                    continue;
                }
                if (line != null && Math.abs(line.bottom - b.bottom) < 1f) {
                    line.set(Math.min(line.left, b.left), Math.max(line.top, b.top),
                            Math.max(line.right, b.right), Math.min(line.bottom, b.bottom));
                } else {
                    line = new RectF(b);
                    rects.add(line);
                }
            }
            return rects;
        }
    }
}
