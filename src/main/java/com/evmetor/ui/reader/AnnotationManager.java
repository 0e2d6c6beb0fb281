/*
 * Keeps the annotations drawn in an open PDF in step with a list of AnnotationX model objects,
 * using a map from local id to AnnotationX as shared state. setDoc must come first, because every
 * page operation goes through the doc it stores. setAnnotations compares the given list with the
 * map, deletes the annotations that are gone and draws the new ones as highlights (one per page)
 * or sticky notes. Each drawn annotation gets the unique id "evmetor" plus its local id, which is
 * how findAnnotationX, removal and the stale-annotation scan map a PDF annotation back to its
 * model object.
 */
package com.evmetor.ui.reader;

import android.graphics.Color;

import com.evmetor.api.model.Box;
import com.evmetor.model.AnnotationX;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Highlight;
import soldebex.PDF.Annots.Text;
import soldebex.PDF.Annots.TextMarkup;
import soldebex.PDF.ColorPt;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.PageIterator;
import soldebex.PDF.Point;
import soldebex.PDF.QuadPoint;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

/**
 * Utility class to manage annotations on a {@link soldebex.PDF.PDFViewCtrl}
 */
public class AnnotationManager {

    /**
     * May be null; attachAnnotation and removeAnnotationFromPage then change the document without
     * refreshing any view.
     */
    private final PDFViewCtrl viewCtrl;
    /**
     * Null until setDoc is called; every method that reaches a page dereferences it, so calls
     * before setDoc throw NullPointerException.
     */
    private PDFDoc doc;
    /**
     * Holds one entry per AnnotationX currently drawn, keyed by its Long local id; its values are
     * the baseline that setAnnotations compares against.
     */
    private final Map annotationsByLocalId;

    public AnnotationManager(PDFViewCtrl viewCtrl) {
        this.viewCtrl = viewCtrl;
        this.annotationsByLocalId = new HashMap();
    }

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        // Runs on every new document. Annotations that carry no "evmetor" unique id are stripped,
        // except links; the map of tracked annotations is left as is.
        removeStaleAnnotations();
    }

    void removeStaleAnnotations() {
        // Visits every page of the document and looks at its annotations.
        PageIterator pageIterator = doc.getPageIterator();

        while (pageIterator.hasNext()) {
            Page page = (Page) pageIterator.next();

            int numOfAnnotations = page.getNumAnnots();
            // The annotations are copied into a list before any are removed, so removing one does
            // not shift the indices of those still to be visited.
            List annotations = new ArrayList(numOfAnnotations);
            for (int index = 0; index < numOfAnnotations; index++) {
                annotations.add(page.getAnnot(index));
            }

            for (Iterator iterator = annotations.iterator(); iterator.hasNext();) {
                Annot annot = (Annot) iterator.next();

                // Invalid annotations are left alone.
                if (!annot.isValid()) {
                    continue;
                }

                // Any annotation with a parseable "evmetor" id stays, whether or not it is in the
                // map.
                Long localId = extractLocalId(annot);
                if (localId == null) {
                    switch (annot.getType()) {
                        case Annot.e_Link:
                            break; // Links are kept, every other annotation not created here is removed
                        default:
                            page.annotRemove(annot);
                    }
                }
            }
        }
    }

    /**
     * Finds the {@link com.evmetor.model.AnnotationX} object from the annotation in the PDF file
     * @param annot annotation of the PDF document
     * @return the model object if found, null otherwise
     */
    public AnnotationX findAnnotationX(Annot annot) {
        // Returns null either when the annotation has no "evmetor" id or when that id is not in
        // the map, for example after it was removed by setAnnotations.
        AnnotationX annotation = null;
        Long localId = extractLocalId(annot);
        if (localId != null) {
            annotation = (AnnotationX) annotationsByLocalId.get(localId);
        }
        return annotation;
    }

    /**
     * Receives list of annotations and adds and removes the annotations in the SoldeBex view in
     * order to keep it in sync with the provided annotations
     * @param annotations annotations that should be shown in the SoldeBex view
     * @return the number of changes made to the SoldeBex view
     */
    public int setAnnotations(List annotations) {
        // Removals run before additions, because deleteAnnotations matches by local id on the
        // pages; adding first would let a removed entry that shares a local id with a new one wipe
        // out the freshly drawn annotation. The comparison relies on AnnotationX.equals.
        List annotationsToBeRemoved = new LinkedList(annotationsByLocalId.values());
        annotationsToBeRemoved.removeAll(annotations);
        removeAnnotations(annotationsToBeRemoved);

        List annotationsToBeAdded = new LinkedList(annotations);
        // Worked example: tracked {A, B} and given {B, C} removes A, then adds C, and returns 2. B
        // stays drawn untouched.
        annotationsToBeAdded.removeAll(annotationsByLocalId.values());
        addAnnotations(annotationsToBeAdded);

        int numOfChanges = annotationsToBeRemoved.size() + annotationsToBeAdded.size();
        return numOfChanges;
    }

    /**
     * Each annotation is erased from every page named by its boxes, and only then is its map entry
     * dropped.
     */
    private void removeAnnotations(List annotations) {
        for (Iterator iterator = annotations.iterator(); iterator.hasNext();) {
            AnnotationX annotation = (AnnotationX) iterator.next();
            // A page that holds several boxes is scanned once per box; after the first scan there
            // is nothing left on it to match.
            deleteAnnotations(annotation.getLocalId(), annotation.getPositions());
            annotationsByLocalId.remove(annotation.getLocalId());
        }
    }

    private void addAnnotations(List annotations) {
        for (Iterator iterator = annotations.iterator(); iterator.hasNext();) {
            AnnotationX annotation = (AnnotationX) iterator.next();
            // The map entry is added even when drawAnnotation draws nothing for the type.
            drawAnnotation(annotation);
            annotationsByLocalId.put(annotation.getLocalId(), annotation);
        }
    }

    private void drawAnnotation(AnnotationX annotation) {
        // Only HIGHLIGHT and STICKY_NOTE are drawn; any other type produces no PDF annotation.
        switch (annotation.getType()) {
            case HIGHLIGHT:
                createHighlights(annotation.getLocalId(), annotation.getPositions(), annotation.getColor());
                break;
            case STICKY_NOTE:
                // A sticky note uses only its first position, so an empty positions list throws
                // IndexOutOfBoundsException.
                createStickyNote(annotation.getLocalId(), (Box) annotation.getPositions().get(0), annotation.getText(), annotation.getColor());
                break;
        }
    }

    /**
     * Worked example: boxes on pages 3, 3 and 5 give two highlight annotations. The one on page 3
     * has two quads, the one on page 5 has one, and both carry the id "evmetor" plus localId. The
     * order in which pages are handled follows the HashMap and is not defined.
     */
    void createHighlights(long localId, List boxes, int color) {
        // Create one highlight annotation per page, but link them all to the same AnnotationX entry
        Map boxesByPage = new HashMap();
        for (Iterator iterator = boxes.iterator(); iterator.hasNext();) {
            Box box = (Box) iterator.next();
            List boxesForPage = (List) boxesByPage.get(box.page);
            if (boxesForPage == null) {
                boxesForPage = new LinkedList();
                boxesByPage.put(box.page, boxesForPage);
            }
            boxesForPage.add(box);
        }

        for (Iterator iterator = boxesByPage.keySet().iterator(); iterator.hasNext();) {
            Integer pageIndex = (Integer) iterator.next();
            List boxesForPage = (List) boxesByPage.get(pageIndex);
            addHighlightMarkup(localId, pageIndex, color, (Box[]) boxesForPage.toArray(new Box[boxesForPage.size()]));
        }
    }

    private void addHighlightMarkup(long localId, Integer pageIndex, int color, Box... boxes) {
        TextMarkup highlightAnnot = createTextMarkup(boxes);
        // Android color channels from 0 to 255 are scaled to 0 to 1. For example, 0xFF8000 becomes
        // (1.0, about 0.502, 0.0).
        ColorPt colorPt = new ColorPt(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f);
        highlightAnnot.setColor(colorPt, 3);
        // An opacity of 1 draws the highlight fully opaque.
        highlightAnnot.setOpacity(1);
        // The appearance is rebuilt after color and opacity are set, so the drawn highlight
        // reflects them before it is attached.
        highlightAnnot.refreshAppearance();
        attachAnnotation(pageIndex.intValue(), Long.valueOf(localId), highlightAnnot);
    }

    private TextMarkup createTextMarkup(Box... boxes) {
        // Throws IllegalArgumentException when no boxes are given.
        List quadPoints = GeometryUtils.createQuadPoints(boxes);
        QuadPoint quadPoint = (QuadPoint) quadPoints.get(0);
        // The annotation rectangle is taken from the first quad's p1 and p3 only, which are the
        // first box's top-left and bottom-right corners. A box from (10,700) to (200,688) gives
        // Rect(10,700,200,688). Every quad is then set on the annotation by index.
        Rect annotRect = new Rect(quadPoint.p1.x, quadPoint.p1.y, quadPoint.p3.x, quadPoint.p3.y);
        TextMarkup highlightAnnot = Highlight.create(this.doc, annotRect);
        for (int i = 0; i < quadPoints.size(); i++) {
            quadPoint = (QuadPoint) quadPoints.get(i);
            highlightAnnot.setQuadPoint(i, quadPoint);
        }
        return highlightAnnot;
    }

    void createStickyNote(long localId, Box box, String text, int color) {
        // The note is anchored at the box's top-left corner.
        Text stickyNote = Text.create(doc, new Point(box.topLeft.x, box.topLeft.y));
        stickyNote.setContents(text);
        stickyNote.setIcon(0);
        stickyNote.setColor(new ColorPt(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f), 3);
        // The library's default rectangle is widened by 10 units in X2 and in Y2.
        Rect rect = stickyNote.getRect();
        rect.setX2(rect.getX2() + 10);
        rect.setY2(rect.getY2() + 10);
        stickyNote.setRect(rect);
        attachAnnotation(box.page.intValue(), Long.valueOf(localId), stickyNote);
    }

    /**
     * The id is assigned before the annotation is pushed onto the page, so lookups and removals
     * can find it as soon as it exists.
     */
    private void attachAnnotation(int pageIndex, Long localId, Annot superAnnot) {
        assignUniqueId(superAnnot, localId.longValue());
        Page page = this.doc.getPage(pageIndex);
        page.annotPushBack(superAnnot);
        if (this.viewCtrl != null) {
            this.viewCtrl.update(superAnnot, pageIndex);
        }
    }

    void deleteAnnotations(long localId, List boxes) {
        for (Iterator iterator = boxes.iterator(); iterator.hasNext();) {
            Box box = (Box) iterator.next();
            Page page = this.doc.getPage(box.page.intValue());
            // Boxes whose page index gives no page are skipped.
            if (page != null) removeAnnotationFromPage(page, Long.valueOf(localId));
        }
    }

    private void removeAnnotationFromPage(Page page, Long localId) {
        // getNumAnnots is re-read on each pass, and i is stepped back after a removal. For
        // example, with [a, b] where a matches, b shifts to index 0, i becomes -1, and the loop's
        // increment brings it back to 0 so b is still checked.
        for (int i = 0; i < page.getNumAnnots(); i++) {
            Annot annot = page.getAnnot(i);
            if ((annot.isValid()) && (localId.equals(extractLocalId(annot)))) {
                page.annotRemove(annot);
                i--;
                if (this.viewCtrl != null) {
                    // The view is refreshed with the removed annotation so its area is redrawn
                    // without it.
                    this.viewCtrl.update(annot, page.getIndex());
                }
            }
        }
    }

    private void assignUniqueId(Annot annot, long localId) {
        // Local id 42 becomes "evmetor42"; extractLocalId reverses this.
        annot.setUniqueID("evmetor" + localId);
    }

    private Long extractLocalId(Annot annot) {
        // Returns null when there is no unique id or it lacks the "evmetor" prefix.
        Long id = null;
        String uniqueId = getUniqueIdText(annot);
        if ((uniqueId != null) && (uniqueId.startsWith("evmetor"))) {
            // A suffix that is not a number, such as "evmetorX", throws NumberFormatException.
            id = Long.valueOf(Long.parseLong(uniqueId.substring("evmetor".length())));
        }
        return id;
    }

    private String getUniqueIdText(Annot annot) {
        // Tolerates a null annotation and an annotation with no unique id, returning null for
        // both.
        String uniqueIdText = null;
        if (annot != null) {
            Obj uniqueIdObj = annot.getUniqueID();
            if (uniqueIdObj != null) {
                uniqueIdText = uniqueIdObj.getAsPDFText();
            }
        }
        return uniqueIdText;
    }
}
