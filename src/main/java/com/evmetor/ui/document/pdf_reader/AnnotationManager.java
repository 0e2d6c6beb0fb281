/*
 * Mirrors a list of AnnotationX objects into a PDF as highlight and sticky-note annotations. It
 * keeps a map, by local id, of every annotation it has placed. setDoc must come first: it sets the
 * document and strips annotations that carry no Evmetor id, except those of type 1. setAnnotations
 * takes the difference between the map and the wanted list, then removes and creates PDF
 * annotations to match. findAnnotationX goes the other way, from a PDF annotation back to its
 * AnnotationX through the id stored in it. When a view control is present, each change is pushed
 * to it so the page redraws.
 */
package com.evmetor.ui.document.pdf_reader;

import android.graphics.Color;

import com.evmetor.model.AnnotationX;
import com.evmetor.sdk.model.Annotation;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ColorPt;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Highlight;
import com.soldebex.pdf.annots.Text;
import com.soldebex.pdf.annots.TextMarkup;
import com.soldebex.sdf.Obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the PDF's annotations in step with a set of AnnotationX objects. Every annotation it
 * creates is tagged with the unique id "evmetor" plus the local id, for example "evmetor42".
 * That tag is how these annotations are found and removed again.
 */
public class AnnotationManager {

    private final static String UID_EVMETOR_PREFIX = "evmetor";

    private final PDFViewCtrl viewCtrl;
    /**
     * Holds what this manager has put into the document, keyed by local id. setAnnotations takes
     * its difference against this map.
     */
    private final Map<Long, AnnotationX> annotationsById;
    /**
     * Null until setDoc is called; every method that touches pages needs it.
     */
    private PDFDoc doc;

    public AnnotationManager(PDFViewCtrl pdfDoc) {
        this.viewCtrl = pdfDoc;
        this.annotationsById = new HashMap<Long, AnnotationX>();
    }

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        removeInvalidAnnotations();
    }

    /**
     * Removes every valid annotation that carries no Evmetor id, except annotations of type 1.
     */
    void removeInvalidAnnotations() {
        PageIterator pageIterator = doc.getPageIterator();
        while (pageIterator.hasNext()) {
            Page page = (Page)pageIterator.next();
            int numAnnots = page.getNumAnnots();
            // Annotations are copied first because removing them while indexing up to getNumAnnots
            // would shift later indexes and skip some.
            List<Annot> annotCopy = new ArrayList<Annot>(numAnnots);
            for (int i = 0; i < numAnnots; i++) {
                annotCopy.add(page.getAnnot(i));
            }

            for (Annot annot : annotCopy) {
                if (annot.isValid() && (readLocalId(annot) == null)) {
                    switch (annot.getType()) {
                        case 1:
                            break;
                        default:
                            page.annotRemove(annot);
                    }
                }
            }
        }
    }

    public AnnotationX findAnnotationX(Annot annot) {
        Long localId = readLocalId(annot);
        // Returns null for an annotation without an Evmetor id, and also for one whose id is not
        // in the map.
        return localId == null ? null : annotationsById.get(localId);
    }

    /**
     * Sets the annotations that must be present in the document.
     * @param targetAnnotations - Annotations to be present in the document
     * @return - The number of annotations that have been added/removed to make it match
     */
    public int setAnnotations(List<AnnotationX> targetAnnotations) {
        int annotationsAdded = 0;
        int annotationsRemoved = 0;

        // Remove annotations that should not be present
        List<AnnotationX> toRemove = new LinkedList<AnnotationX>(annotationsById.values());
        // Both differences compare with AnnotationX.equals. Example: placed {A, B} and target {B,
        // C} removes A and adds C, so the method returns 2.
        toRemove.removeAll(targetAnnotations);
        removeAnnotations(toRemove);
        annotationsRemoved = toRemove.size();

        // Add required annotations
        List<AnnotationX> toAdd = new LinkedList<AnnotationX>(targetAnnotations);
        toAdd.removeAll(annotationsById.values());
        addAnnotations(toAdd);
        annotationsAdded = toAdd.size();

        return annotationsAdded + annotationsRemoved;
    }

    private void removeAnnotations(List<AnnotationX> toRemove) {
        for (AnnotationX annotationX : toRemove) {
            // The stored positions give the pages to search; on each page the PDF annotation is
            // found by the id stored in it.
            removeFromPages(annotationX.getLocalId(), annotationX.getPositions());
            annotationsById.remove(annotationX.getLocalId());
        }
    }

    private void addAnnotations(List<AnnotationX> toAdd) {
        for (AnnotationX annotationX : toAdd) {
            createAnnotation(annotationX);
            // Recorded in the map even when the type is neither highlight nor sticky note and
            // nothing was drawn, so it is not added again on the next call.
            annotationsById.put(annotationX.getLocalId(), annotationX);
        }
    }

    private void createAnnotation(AnnotationX annotationX) {
        switch (annotationX.getType()) {
            case HIGHLIGHT:
                createHighlights(annotationX.getLocalId(), annotationX.getPositions(), annotationX.getColor());
                break;

            case STICKY_NOTE:
                // A sticky note uses only the first position, so an empty position list makes
                // get(0) throw.
                createStickyNote(annotationX.getLocalId(), annotationX.getPositions().get(0), annotationX.getText(), annotationX.getColor());
                break;

            default:
                break;
        }
    }

    void createHighlights(long localId, List<Annotation.Position> positions, int color) {
        // Positions are grouped by page, giving one highlight annotation per page. A selection
        // spanning pages 2 and 3 becomes two annotations that carry the same id.
        Map<Integer, List<Annotation.Position>> positionsPerPage = new HashMap<Integer, List<Annotation.Position>>();
        for (Annotation.Position position : positions) {
            List<Annotation.Position> pageList = positionsPerPage.get(position.page);
            if (pageList == null) {
                pageList = new LinkedList<Annotation.Position>();
                positionsPerPage.put(position.page, pageList);
            }
            pageList.add(position);
        }

        for (Integer page : positionsPerPage.keySet()) {
            List<Annotation.Position> pageList = positionsPerPage.get(page);
            createHighlight(localId, page, color, pageList.toArray(new Annotation.Position[pageList.size()]));
        }
    }

    private void createHighlight(long localId, Integer page, int color, Annotation.Position... positions) {
        TextMarkup highlight = createMarkup(positions);
        // Android's 0–255 channels are scaled to the 0–1 range; the alpha in the int is not read,
        // and opacity is set separately.
        highlight.setColor(new ColorPt(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f), 3);
        highlight.setOpacity(1); // fully opaque
        // The appearance is regenerated after the colour and opacity are set, so it reflects them.
        highlight.refreshAppearance();

        addToPage(page, localId, highlight);
    }

    private TextMarkup createMarkup(Annotation.Position... positions) {
        List<QuadPoint> quadPoints = GeometryUtils.createQuadPoints(positions);

        QuadPoint topLeftPoint = quadPoints.get(0);
        // The initial rectangle uses only the first quad's p1 and p3 corners; the quad points set
        // below describe the full marked area.
        Rect bbox = new Rect(topLeftPoint.p1.x, topLeftPoint.p1.y, topLeftPoint.p3.x, topLeftPoint.p3.y);
        TextMarkup highlight = Highlight.create(doc, bbox);

        for (int i = 0; i < quadPoints.size(); i++) {
            highlight.setQuadPoint(i, quadPoints.get(i));
        }

        return highlight;
    }

    void createStickyNote(long localId, Annotation.Position position, String text, int color) {
        Text note = Text.create(doc, new Point(position.topLeft.x, position.topLeft.y));
        note.setContents(text);
        note.setIcon(0);
        note.setColor(new ColorPt(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f), 3);

        addToPage(position.page, localId, note);
    }

    private void addToPage(int pageNum, Long localId, Annot annot) {
        // If the page does not exist, the annotation is not added, but addAnnotations still
        // records it in the map.
        assignUniqueId(annot, localId);
        Page page = doc.getPage(pageNum);
        if (page != null) {
            page.annotPushBack(annot);
            if (viewCtrl != null) viewCtrl.update(annot, pageNum);
        }
    }

    void removeFromPages(long localId, List<Annotation.Position> targetPositions) {
        for (Annotation.Position position : targetPositions) {
            Page page = doc.getPage(position.page);
            if (page != null) removeFromPage(page, localId);
        }
    }

    private void removeFromPage(Page page, Long localId) {
        // The page is indexed live, so after a removal the index steps back, because the next
        // annotation shifts into the removed slot.
        for (int i = 0; i < page.getNumAnnots(); i++) {
            Annot annot = page.getAnnot(i);
            if (annot.isValid() && localId.equals(readLocalId(annot))) {
                page.annotRemove(annot);
                i--;
                if (viewCtrl != null) viewCtrl.update(annot, page.getIndex());
            }
        }
    }

    private void assignUniqueId(Annot annot, long localId) {
        annot.setUniqueID(UID_EVMETOR_PREFIX + localId);
    }

    private Long readLocalId(Annot annot) {
        String text = getUniqueIdText(annot);

        Long localId = null;
        // Example: "evmetor42" gives 42, and text without the prefix gives null. A suffix that is
        // not a decimal number makes Long.parseLong throw NumberFormatException.
        if (text != null && text.startsWith(UID_EVMETOR_PREFIX)) {
            String idText = text.substring(UID_EVMETOR_PREFIX.length());
            localId = Long.parseLong(idText);
        }
        return localId;
    }

    private String getUniqueIdText(Annot annot) {
        String uniqueIdText = null;

        if (annot != null) {
            Obj uid = annot.getUniqueID();
            if (uid != null) uniqueIdText = uid.getAsPDFText();
        }

        return uniqueIdText;
    }


}
