/*
 * Wraps a native selection handle together with its PDFViewCtrl. Page number, quads and HTML come
 * straight from static PDFViewCtrl calls on the handle. When the control reports a right-to-left
 * language, the Unicode text is post-processed: brackets are mirrored, then the characters of each
 * Bidi run at level 0 or 2 are reversed, while the runs themselves stay in logical order.
 */
package soldebex.PDF;

import java.text.Bidi;

public class PDFViewCtrl$Selection {

    long handle;

    PDFViewCtrl$Selection(long handle, PDFViewCtrl viewCtrl)
    {
        this.handle = handle;
        this.viewCtrl = viewCtrl;
    }

    public int getPageNum()
    {
        return PDFViewCtrl.SelectionGetPageNum(handle);
    }

    public double[] getQuads()
    {
        return PDFViewCtrl.SelectionGetQuads(handle);
    }

    public String getAsUnicode()
    {
        String selText = PDFViewCtrl.SelectionGetAsUnicode(handle);

        if (viewCtrl.getRightToLeftLanguage()) {
            // Each of the six bracket characters is swapped with its partner, so "(x)" becomes
            // ")x(".
            char[] text = new char[selText.length()];

            for(int i=0;i<text.length;i++) {
                char c = selText.charAt(i);
                switch(c)
                {
                    case '(' : c =')'; break;
                    case '[' : c =']'; break;
                    case '{' : c ='}'; break;
                    case ')' : c ='('; break;
                    case ']' : c ='['; break;
                    case '}' : c ='{'; break;
                }
                text[i] = c;
            }
            selText = new String(text);

            // DIRECTION_DEFAULT_RIGHT_TO_LEFT lets the first strong character set the base
            // direction and falls back to right-to-left only when the text has no strong
            // character.
            Bidi bidi = new Bidi(selText, Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            byte[] levels = new byte[bidi.getRunCount()];
            String[] reordered = new String[levels.length];

            // Collect the run information
            for (int i = 0; i < levels.length; i++) {
                int start = bidi.getRunStart(i);
                int limit = bidi.getRunLimit(i);
                int level = bidi.getRunLevel(i);
                String str = selText.substring(start, limit);
                levels[i] = (byte) level;

                // Reverse the characters of left-to-right runs
                if (level == 2 || level == 0) {
                    StringBuffer sb = new StringBuffer(str);
                    sb = sb.reverse();
                    str = sb.toString();
                }
                reordered[i] = str;
            }

            // Join the runs into one string
            for (int i = 0; i < reordered.length; i++) {
                if (i == 0) {
                    selText = reordered[i];
                } else {
                    selText += reordered[i];
                }
            }
        }

        return selText;
    }

    public String getAsHtml()
    {
        return PDFViewCtrl.SelectionGetAsHtml(handle);
    }

    private PDFViewCtrl viewCtrl;
};
