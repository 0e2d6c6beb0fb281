/*
 * Guards an upload stream: each read first asks the subclass's isCancelled() and, when it answers
 * true, throws IOException instead of reading, so whatever consumes the stream stops.
 */
package com.evmetor.sdk.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream that is being uploaded: once isCancelled() is true, reading fails, which stops
 * the upload.
 */
public abstract class CancellableInputStream extends InputStream {

    private final InputStream stream;

    public CancellableInputStream(InputStream stream) {
        this.stream = stream;
    }

    public abstract boolean isCancelled();

    /**
     * Called before every read, so a cancel takes effect at the next chunk and not only at the
     * start.
     */
    private void check() throws IOException {
        if (isCancelled()) {
            throw new IOException("Upload cancelled");
        }
    }

    @Override
    public int read() throws IOException {
        check();
        return stream.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        check();
        return stream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
