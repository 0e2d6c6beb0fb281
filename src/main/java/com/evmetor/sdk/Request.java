/*
 * Wraps one web API call: subclasses do the work in doRun(), and run() wraps it with the
 * cancellation checks and the done flag. runAsync() calls run() on a new thread named after the
 * request class and posts the outcome to the main looper. cancel() may be called from any thread,
 * and the two volatile flags carry the state between the caller, the worker and whoever polls
 * isDone().
 */
package com.evmetor.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.exceptions.UserCancelledException;

import java.util.Date;

/**
 * A web API request. run() blocks and returns the Response or throws an (unchecked)
 * EvmetorException; runAsync() runs it on a background thread and reports on the main thread.
 */
public abstract class Request<T> {

    /**
     * What a request produced: the resource, the next page (Link rel="next") or null, the Location
     * header (a redirection or a created resource) and the server's Date header.
     */
    public class Response {
        /**
         * Response is an inner, non-static class, so it must be created from a Request instance,
         * for example inside doRun(), and its resource has that request's type T.
         */
        public final T resource;
        /**
         * Null when there is no further page; a paging loop stops there.
         */
        public final Uri next;
        public final Uri location;
        public final Date serverDate;

        public Response(T resource, Uri next, Uri location, Date serverDate) {
            this.resource = resource;
            this.next = next;
            this.location = location;
            this.serverDate = serverDate;
        }
    }

    public interface RequestCallback<T> {
        void onSuccess(T result, Uri redirectionLocation, Date serverDate);

        void onCancelled();

        void onFailure(EvmetorException e);
    }

    /**
     * Volatile, so a cancel() on one thread is seen by run() on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Set in the finally block, so isDone() turns true after success, failure or cancellation
     * alike.
     */
    private volatile boolean done;

    /**
     * Runs the request on the calling thread.
     */
    public final Response run() {
        try {
            // A request cancelled before it starts never reaches doRun().
            if (cancelled) {
                throw new UserCancelledException("Request cancelled");
            }
            Response response = doRun();
            // Cancellation during doRun() discards its result: the caller gets
            // UserCancelledException even if the server already answered.
            if (cancelled) {
                throw new UserCancelledException("Request cancelled");
            }
            return response;
        } finally {
            done = true;
        }
    }

    protected abstract Response doRun();

    /**
     * Runs the request on a new thread; the callback is called on the main thread.
     */
    public void runAsync(final RequestCallback<T> callback) {
        // Created on the calling thread but bound to the main looper, so callbacks run on the main
        // thread whichever thread calls runAsync().
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response response = Request.this.run();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response.resource, response.location, response.serverDate);
                        }
                    });
                } catch (final UserCancelledException e) {
                    // This catch has to come before the EvmetorException one, because
                    // UserCancelledException is a subclass and Java rejects a catch that can never
                    // be reached.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCancelled();
                        }
                    });
                } catch (final EvmetorException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        }, getClass().getSimpleName()).start();
    }

    public void cancel() {
        cancelled = true;
        // The flag is set before onCancel(), so a doRun() that returns after its transfer was
        // stopped still ends in UserCancelledException.
        onCancel();
    }

    /**
     * Called by cancel(); a request in flight stops its transfer here.
     */
    protected void onCancel() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }
}
