/*
 * IOException subtype that carries only a message, with no cause.
 */
package sdk.pendo.io.error;

import java.io.IOException;

public class StreamException extends IOException {

    public StreamException(String message) {
        super(message);
    }
}
