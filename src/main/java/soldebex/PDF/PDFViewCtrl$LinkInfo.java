/*
 * Holds a link's URL and the corners of its rectangle as four doubles. getRect builds a Rect from
 * them in x1, y1, x2, y2 order and returns null if the Rect constructor throws PDFNetException.
 */
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class PDFViewCtrl$LinkInfo {

    private PDFViewCtrl$LinkInfo()
    {
        mX1 = 0;
        mX2 = 0;
        mY1 = 0;
        mY2 = 0;
        mUrl = "";
    }

    public String getURL()
    {
        return mUrl;
    }

    public Rect getRect()
    {
        Rect rect = null;
        try {
            rect = new Rect(mX1, mY1, mX2, mY2);
        }
        catch (PDFNetException ex)
        {
        }

        return rect;
    }

    private double mX1;
    private double mX2;
    private double mY1;
    private double mY2;
    private String mUrl;
};
