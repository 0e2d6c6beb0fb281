/*
 * Stand-in for the app's web API server (not to be had): metadata extraction from a PDF.
 * POST /metadata/action/extract takes the PDF's bytes and answers a document read from the file
 * with Apache PDFBox: the title and author of its document information, else the first line of
 * its first page's text as the title. Anything but a PDF gets 415.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public class MetadataExtractionHandler extends ApiHandler {

    public MetadataExtractionHandler(ApiState state) {
        super(state, "/metadata/action/extract");
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (!call.method.equals("POST") || !call.path.isEmpty()) {
            throw notFound();
        }
        PDDocument pdf;
        try {
            pdf = Loader.loadPDF(call.body);
        } catch (IOException notPdf) {
            throw ApiError.message(415, "Not a PDF");
        }
        try (pdf) {
            PDDocumentInformation info = pdf.getDocumentInformation();
            String title = info.getTitle();
            if (title == null || title.isBlank()) {
                PDFTextStripper stripper = new PDFTextStripper();
                stripper.setStartPage(1);
                stripper.setEndPage(1);
                title = stripper.getText(pdf).strip().split("\\R", 2)[0].strip();
            }
            JsonObject document = new JsonObject();
            document.addProperty("type", "journal");
            document.addProperty("title", title);
            String author = info.getAuthor();
            if (author != null && !author.isBlank()) {
                String[] names = author.strip().split("\\s+");
                JsonObject person = new JsonObject();
                person.addProperty("first_name", String.join(" ", java.util.Arrays.copyOf(names, names.length - 1)));
                person.addProperty("last_name", names[names.length - 1]);
                JsonArray authors = new JsonArray();
                authors.add(person);
                document.add("authors", authors);
            }
            sendJson(call, 200, document);
        }
    }
}
