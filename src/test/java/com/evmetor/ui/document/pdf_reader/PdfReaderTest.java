/*
 * Builds a small PDF with PDFBox, one Helvetica text line per page, and opens it in the document
 * screen the same way an imported file is opened. The tests then check the reader fragment: its
 * page count, its page box and a search that jumps to the matching page. openReader runs the
 * pending main-looper work so the reader fragment exists before it is looked up. It then polls
 * until the embedded PDF fragment has loaded a document. After each test, stopWhenIdle runs with
 * null because no server is started here.
 */
package com.evmetor.ui.document.pdf_reader;

import static com.evmetor.ui.root.StartTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.root.StartTest;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The reader in the document screen, on a PDF made here (one line of text per page). */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    @After
    public void closeDatabase() throws InterruptedException {
        StartTest.stopWhenIdle(null);
    }

    /**
     * Writes one page per argument into a fresh temp file, each page with a single text line, and
     * returns the saved file.
     */
    public static File pdf(String... pageTexts) throws Exception {
        File file = File.createTempFile("doc", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // PDF user space counts in points of 1/72 inch, so the text starts one inch
                    // from the left edge and 700 points up from the bottom of the default page.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            // Saving has to happen inside the try block, because the document is closed when the
            // block ends.
            document.save(file);
        }
        return file;
    }

    /** The document screen opens the reader on the file, as it does for an imported PDF. */
    static PsPdfReaderFragment openReader(File file) throws InterruptedException {
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class)).setup().get();
        activity.openReaderFragment(Uri.fromFile(file));
        // Running the queued main-looper work lets the fragment transaction started by
        // openReaderFragment finish, so findReaderFragment can return the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PsPdfReaderFragment reader = activity.findReaderFragment();
        // The document loads asynchronously, so this polls until both the inner fragment and its
        // document are there.
        waitFor(() -> reader.pdfFragment != null && reader.pdfFragment.getDocument() != null);
        return reader;
    }

    @Test
    public void theReaderOpensThePdfWithThePagesOfTheFile() throws Exception {
        PsPdfReaderFragment reader = openReader(pdf("one", "two", "three"));

        // Three page texts give three PDF pages.
        assertEquals(3, reader.pdfFragment.getDocument().getPageCount());
        // the page box shows where the reader stands
        waitFor(() -> "1 / 3".equals(reader.pageBoxView.getText().toString()) && reader.pageBoxView.isShown());
    }

    @Test
    public void aSearchFindsTheTextAndGoesToItsPage() throws Exception {
        PsPdfReaderFragment reader = openReader(pdf("one", "two algae", "three"));
        waitFor(() -> reader.searchView != null);

        // The query is capitalised while the page text is lower case, so the test relies on
        // case-insensitive matching. Passing true submits the query at once.
        reader.searchView.setQuery("Algae", true);

        waitFor(() -> reader.searchResults != null && !reader.searchResults.isEmpty());
        assertEquals(1, reader.searchResults.size());
        // Only the second page (zero-based index 1) holds the word, so there is exactly one
        // result, and the reader moves to that page.
        assertEquals(1, reader.searchResults.get(0).pageIndex);
        assertEquals(1, reader.pdfFragment.getPageIndex());
    }
}
