/*
 * Wraps a PayloadSender as a Callable. call runs the sender, passes its result to the optional
 * completion handler and returns it. On any exception it notifies the handler and returns null
 * instead of throwing. Two tasks count as equal when their senders' payloads are equal.
 */
package unnamed;

import com.newrelic.agent.android.payload.PayloadSender;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Callable that runs a payload sender and reports the outcome to an optional completion handler.
 */
public class PayloadSendTask implements Callable<PayloadSender> {
    public final PayloadSender payloadSender;
    public final PayloadSender.CompletionHandler completionHandler;

    public PayloadSendTask(PayloadSender payloadSender, PayloadSender.CompletionHandler completionHandler) {
        // A null sender fails here with a NullPointerException carrying this message; the
        // completion handler may be null.
        Objects.requireNonNull(payloadSender, "Must provide payload sender!");
        this.payloadSender = payloadSender;
        this.completionHandler = completionHandler;
    }

    @Override
    public PayloadSender call() throws Exception {
        try {
            PayloadSender sender = payloadSender.call();
            if (completionHandler != null) {
                // This call sits inside the try, so an exception thrown by onResponse is also
                // caught and reported through onException.
                completionHandler.onResponse(sender);
            }
            return sender;
        } catch (Exception ex) {
            if (completionHandler != null) {
                // The handler receives the wrapped sender rather than a result, because the failed
                // call produced none.
                completionHandler.onException(payloadSender, ex);
            }
        }

        return null;
    }

    public String getPayloadUuid() {
        return payloadSender.getPayload().getUuid();
    }

    @Override
    public boolean equals(Object other) {

        if (this == other)
            return true;

        if (!(other instanceof PayloadSendTask))
            return false;

        // Equality is decided by the payload objects alone, so tasks wrapping different senders of
        // equal payloads compare equal.
        return payloadSender.payload.equals(((PayloadSendTask) other).payloadSender.payload);
    }

}
