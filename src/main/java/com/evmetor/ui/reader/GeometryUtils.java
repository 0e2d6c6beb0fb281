/*
 * Converts between Box values, which hold two corners and a page, and the flat arrays of 8 doubles
 * per quad that the PDF library uses. getQuadsFromBox writes each box's four corners in the order
 * top-left, top-right, bottom-right, bottom-left. toQuadPoints regroups those numbers into
 * QuadPoint objects, and createQuadPoints chains the two steps. getBoxesForSelections goes the
 * other way, keeping only the first and third corner of each selection quad.
 */
package com.evmetor.ui.reader;

import com.evmetor.api.model.Box;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Point;
import soldebex.PDF.QuadPoint;

/**
 * Utility class with convenience methods to deal with physical PDF coordinates
 */
public class GeometryUtils {
    public static List createQuadPoints(Box... boxes) {
        double[] allHighlightQuads = getQuadsFromBox(boxes);
        List quadPoints = toQuadPoints(allHighlightQuads);
        return quadPoints;
    }

    private static List toQuadPoints(double[] highlightQuads) {
        // Integer division drops a trailing partial quad. Zero boxes yield zero quads, which
        // throws.
        int quadCount = highlightQuads.length / 8;
        if (quadCount == 0) {
            throw new IllegalArgumentException("Could not create valid quad points from the received box");
        }

        List quadPoints = new ArrayList(quadCount);

        for (int i = 0; i < quadCount; i++) {
            int index = i * 8;
            Point p1 = new Point(highlightQuads[(index + 0)], highlightQuads[(index + 1)]);
            Point p2 = new Point(highlightQuads[(index + 2)], highlightQuads[(index + 3)]);
            Point p3 = new Point(highlightQuads[(index + 4)], highlightQuads[(index + 5)]);
            Point p4 = new Point(highlightQuads[(index + 6)], highlightQuads[(index + 7)]);
            quadPoints.add(new QuadPoint(p1, p2, p3, p4));
        }

        return quadPoints;
    }

    public static double[] getQuadsFromBox(Box... boxes) {
        // Worked example: a box from top-left (10,700) to bottom-right (200,688) fills [10,700,
        // 200,700, 200,688, 10,688].
        double[] highlightQuads = new double[8 * boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            Box box = boxes[i];

            int index = i * 8;
            highlightQuads[(index + 0)] = box.topLeft.x;
            highlightQuads[(index + 1)] = box.topLeft.y;

            highlightQuads[(index + 2)] = box.bottomRight.x;
            highlightQuads[(index + 3)] = box.topLeft.y;

            highlightQuads[(index + 4)] = box.bottomRight.x;
            highlightQuads[(index + 5)] = box.bottomRight.y;

            highlightQuads[(index + 6)] = box.topLeft.x;
            highlightQuads[(index + 7)] = box.bottomRight.y;
        }
        return highlightQuads;
    }

    public static List getBoxesForSelections(List selections) {
        List boxes = new ArrayList();
        for (Iterator iterator = selections.iterator(); iterator.hasNext(); ) {
            PDFViewCtrl.Selection selection = (PDFViewCtrl.Selection) iterator.next();
            addBoxesFromSelection(selection, boxes);
        }
        return boxes;
    }

    private static void addBoxesFromSelection(PDFViewCtrl.Selection selection, List boxes) {
        double[] quads = selection.getQuads();
        // Only points 1 and 3 of each quad are kept, as the opposite top-left and bottom-right
        // corners; points 2 and 4 are discarded.
        int numberOfQuads = quads.length / 8;
        for (int j = 0; j < numberOfQuads; j++) {
            int index = j * 8;
            com.evmetor.api.model.Point topLeft = new com.evmetor.api.model.Point(quads[(index + 0)], quads[(index + 1)]);

            com.evmetor.api.model.Point bottomRight = new com.evmetor.api.model.Point(quads[(index + 4)], quads[(index + 5)]);

            // Every box made from one selection gets that selection's page number.
            int pageIndex = selection.getPageNum();

            Box box = new Box(topLeft, bottomRight, Integer.valueOf(pageIndex));
            boxes.add(box);
        }
    }
}
