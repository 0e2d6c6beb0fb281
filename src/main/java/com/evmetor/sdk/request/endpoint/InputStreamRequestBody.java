/*
 * Wraps an InputStream as an OkHttp request body whose bytes are copied only when OkHttp writes
 * the body.
 */
package com.evmetor.sdk.request.endpoint;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body streamed from an InputStream (length unknown, sent chunked).
 */
public class InputStreamRequestBody {

    /**
     * contentLength is not overridden, so it stays -1 (unknown) and the length is never computed.
     */
    public static RequestBody create(final MediaType mediaType, final InputStream inputStream) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the Okio source also closes inputStream, even after a failed write, so
                // one body can be written only once.
                Source source = Okio.source(inputStream);
                try {
                    sink.writeAll(source);
                } finally {
                    source.close();
                }
            }
        };
    }
}
