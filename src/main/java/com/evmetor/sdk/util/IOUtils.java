/*
 * Reads a byte stream as text, line by line with the platform default charset, and joins the lines
 * into one String.
 */
package com.evmetor.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IOUtils {
    public static String readInputStream(InputStream inputStream) throws IOException {
        StringBuffer response = new StringBuffer();
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and nothing is added back, so input "a\nb"
                // comes out as "ab".
                response.append(line);
            }
        } finally {
            // Closing happens in finally, so the caller's stream is closed even when reading
            // throws.
            inputStream.close();
            inputStreamReader.close();
            reader.close();
        }
        return response.toString();
    }

}
