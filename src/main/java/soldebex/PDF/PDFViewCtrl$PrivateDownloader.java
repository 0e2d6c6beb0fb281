/*
 * Performs an HTTP request described by one SDF dictionary and writes the reply into another, both
 * reached through handles wrapped with Obj.__Create. The request dictionary supplies url, method
 * and an optional headers dictionary. The reply gets status and a headers dictionary, and for a
 * successful GET also the body and its length. Only HEAD and GET are sent. An exception during the
 * exchange is logged, and in the finally block it overwrites the status with 400 and adds its text
 * as message.
 */
package soldebex.PDF;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import soldebex.SDF.DictIterator;
import soldebex.SDF.Obj;

public class PDFViewCtrl$PrivateDownloader {

    protected PDFViewCtrl$PrivateDownloader() {
    }

    // internal utility to download external files.
    protected static void partDownloadRequested(long userData, long request)
    {
        // A zero handle on either side leaves nothing to read or write, so the method returns
        // without creating any Obj.
        if (userData == 0 || request == 0) return;

        Obj req = null;
        Obj req_url = null;
        Obj req_hdrs = null;
        Obj resp_msg = null;

        req = Obj.__Create(userData, null);
        resp_msg = Obj.__Create(request, null);

        String exc_msg = "";
        DataInputStream inStream = null;
        try {
            req_url = req.findObj("url");
            // Without a url the method returns with the reply untouched; exc_msg is still empty,
            // so the finally block adds no status.
            if (req_url == null) return;

            // Get the URL and Method
            String url = req_url.getAsPDFText();
            // A missing method entry makes findObj return null here, and the resulting exception
            // is reported as status 400 by the finally block.
            String method = req.findObj("method").getAsPDFText();

            // Create the request
            DefaultHttpClient httpclient = new DefaultHttpClient();
            Boolean get = false;
            HttpUriRequest hurl;
            if (method.equalsIgnoreCase("head"))
            {
                hurl = new HttpHead(url);
            } else if (method.equalsIgnoreCase("get"))
            {
                hurl = new HttpGet(url);
                get = true;
            } else {
                // An unsupported method leaves only this message in the reply, with no status,
                // because exc_msg stays empty.
                resp_msg.putString("message", "Unsupported HTTP Method called");
                return;
            }

            // Process Headers
            req_hdrs = req.findObj("headers");
            if (req_hdrs != null)
            {
                DictIterator hdrEntries = req_hdrs.getDictIterator();
                while (hdrEntries.hasNext()) {
                    // The value is read before next() advances the iterator, so each entry is
                    // copied once; setHeader replaces any earlier header of the same name.
                    hurl.setHeader(hdrEntries.key().getName(), hdrEntries.value().getAsPDFText());
                    hdrEntries.next();
                }
            }

            // Execute the request
            HttpResponse response = httpclient.execute(hurl);

            // Read the response
            StatusLine res_stat = response.getStatusLine();
            int status_code = res_stat.getStatusCode();
            resp_msg.putNumber("status", status_code);

            // Read the headers
            HeaderIterator hdrEntries = response.headerIterator();
            Obj resp_hdrs = resp_msg.putDict("headers");

            while (hdrEntries.hasNext())
            {
                Header hdr = hdrEntries.nextHeader();
                resp_hdrs.putString(hdr.getName(), hdr.getValue());
            }

            // Process Response
            if (get && (status_code == 200 || status_code == 206))
            {
                // Read the body
                HttpEntity he = response.getEntity();
                if (he != null)
                {
                    inStream = new DataInputStream(he.getContent());
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int read;
                    // Only the bytes actually read from each chunk are copied; read returns -1 at
                    // end of stream, which ends the loop with the whole body held in memory.
                    while ((read = inStream.read(chunk)) != -1) {
                        body.write(chunk, 0, read);
                    }
                    byte[] data = body.toByteArray();

                    resp_msg.putString("response_body", data);
                    resp_msg.putNumber("response_length", data.length);
                }
            }

        } catch(Exception ex)
        {
            // An exception without a message is reported by its name.
            exc_msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            if (exc_msg != null) {
                Log.e(PDFViewCtrl.a, exc_msg);
            }
        }
        finally {
            // Closing here releases the stream on both the normal and the exception path. A
            // failure to close also sets exc_msg, which turns the reply into status 400.
            if (inStream != null)
            {
                try {
                    inStream.close();
                }catch(Exception ex){
                    exc_msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                    if (exc_msg != null) {
                        Log.e(PDFViewCtrl.a, exc_msg);
                    }
                }
            }

            try {
                // Any exception turns the reply into status 400 with its message, or its name when
                // it has none; without one the earlier status stays as it is.
                if (exc_msg != null && exc_msg.length() > 0)
                {
                    resp_msg.putNumber("status", 400.0);
                    resp_msg.putString("message", exc_msg);
                }
            }
            catch (Exception ex1)
            {
                String msg = ex1.getMessage();
                if (msg != null) {
                    Log.e(PDFViewCtrl.a, ex1.getMessage() + "\n" + msg);
                }
            }
        }
    }
}
