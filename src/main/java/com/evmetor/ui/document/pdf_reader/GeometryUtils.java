/*
 * Converts between rectangle positions and the eight-number quad arrays used for PDF text markup.
 * A Position is an axis-aligned box on a page, and it expands to four corners in the order
 * top-left, top-right, bottom-right, bottom-left. Selection quads are read back by taking corners
 * 1 and 3 as top-left and bottom-right. createQuadPoints chains the expansion with wrapping each
 * group of eight numbers in a QuadPoint.
 */
package com.evmetor.ui.document.pdf_reader;

import com.evmetor.sdk.model.Annotation;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Point;
import com.soldebex.pdf.QuadPoint;

import java.util.ArrayList;
import java.util.List;

public class GeometryUtils {

    public static List<QuadPoint> createQuadPoints(Annotation.Position... positions) {
        double[] quads = getQuadsFromPosition(positions);
        return toQuadPoints(quads);
    }

    private static List<QuadPoint> toQuadPoints(double[] quads) {
        int numQuads = quads.length / 8;
        // No positions means no quads. That case is rejected here rather than returning an empty
        // list, because callers read element 0.
        if (numQuads == 0) {
            throw new IllegalArgumentException("Could not create valid quad points from the received box");
        }

        List<QuadPoint> quadPoints = new ArrayList<QuadPoint>(numQuads);

        int i = 0;
        for (int quadIndex = 0; quadIndex < numQuads; quadIndex++) {
            // Java evaluates arguments left to right, so i walks the x, y pairs in order and
            // advances by 8 for each quad.
            QuadPoint quadPoint = new QuadPoint(
                    new Point(quads[i++], quads[i++]),
                    new Point(quads[i++], quads[i++]),
                    new Point(quads[i++], quads[i++]),
                    new Point(quads[i++], quads[i++]));
            quadPoints.add(quadPoint);
        }

        return quadPoints;
    }

    public static double[] getQuadsFromPosition(Annotation.Position... positions) {
        double[] quads = new double[8 * positions.length];
        for (int i = 0; i < positions.length; i++) {
            Annotation.Position position = positions[i];
            // Example: topLeft (10, 20) and bottomRight (50, 30) give 10,20, 50,20, 50,30, 10,30.
            int c = 8 * i;
            quads[c + 0] = position.topLeft.x;
            quads[c + 1] = position.topLeft.y;
            quads[c + 2] = position.bottomRight.x;
            quads[c + 3] = position.topLeft.y;
            quads[c + 4] = position.bottomRight.x;
            quads[c + 5] = position.bottomRight.y;
            quads[c + 6] = position.topLeft.x;
            quads[c + 7] = position.bottomRight.y;
        }
        return quads;
    }

    public static List<Annotation.Position> getPositionsForSelections(List<PDFViewCtrl.Selection> selections) {
        List<Annotation.Position> positions = new ArrayList<Annotation.Position>();
        for (PDFViewCtrl.Selection selection : selections) {
            appendSelectionPositions(selection, positions);
        }
        return positions;
    }

    private static void appendSelectionPositions(PDFViewCtrl.Selection selection, List<Annotation.Position> positions) {
        double[] quads = selection.getQuads();

        int numQuads = quads.length / 8;
        for (int i = 0, j = 0; i < numQuads; i++, j += 8) {
            com.evmetor.sdk.model.Point topLeft = new com.evmetor.sdk.model.Point(quads[j + 0], quads[j + 1]);
            // Only corners 1 and 3 are kept, so a skewed or rotated quad becomes the axis-aligned
            // box between those two points.
            com.evmetor.sdk.model.Point bottomRight = new com.evmetor.sdk.model.Point(quads[j + 4], quads[j + 5]);
            Annotation.Position position = new Annotation.Position(topLeft, bottomRight, selection.getPageNum());
            positions.add(position);
        }
    }

}
