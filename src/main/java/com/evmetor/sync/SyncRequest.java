/*
 * Base of a tree of sync steps. Each request registers with its parent on construction. sync()
 * skips doSync when this request or any ancestor is cancelled or has an error, and after doSync
 * rethrows an error recorded through onError. cancel and onError set their flag under the
 * request's lock, then spread to the children and, when asked, up to the parent.
 */
package com.evmetor.sync;

import com.evmetor.internal_sdk.RequestsFactoryEx;

import java.util.ArrayList;
import java.util.List;

public abstract class SyncRequest {

    public static final String TAG = "Sync";
    public static final int PAGE_SIZE = 150;

    public final RequestsFactoryEx requestsFactory;
    public final List<SyncRequest> children;
    public final SyncRequest parent;

    public Throwable error;
    public boolean cancelled;

    public SyncRequest(RequestsFactoryEx requestsFactory, SyncRequest parent) {
        this.requestsFactory = requestsFactory;
        children = new ArrayList<>();
        this.parent = parent;

        if (parent != null){
            parent.addChild(this);
        }
    }

    public final synchronized void addChild(SyncRequest syncRequest) {
        children.add(syncRequest);
    }

    public abstract void doSync() throws Throwable;

    public void onCancelled() {
    }

    /**
     * Cancels the request and its subrequests.
     */
    public final void cancel() {
        cancel(true);
    }

    public RequestsFactoryEx getRequestsFactoryEx() {
        return requestsFactory;
    }

    public final synchronized boolean isInterrupted() {
        return cancelled || error != null || (parent != null && parent.isInterrupted());
    }

    /**
     * Children are copied under the lock and walked after it is released, so no lock is held while
     * calling into other requests. Going up with toParent true makes the parent reach all its
     * children, this one included, a second time with false.
     */
    public final void onError(Throwable error, boolean toParent) {
        List<SyncRequest> subRequests;
        synchronized (this) {
            this.error = error;
            subRequests = new ArrayList<>(children);
        }

        if (toParent && parent != null) {
            parent.onError(error, true);
        }

        for (SyncRequest subRequest : subRequests) {
            subRequest.onError(error, false);
        }
    }

    /**
     * Does the sync step and/or triggers the sub syncs.
     */
    public final void sync() throws Throwable {
        if (isInterrupted()) {
            return;
        }

        doSync();

        if (error != null) {
            throw error;
        }
    }

    /**
     * With fromParent true the parent is cancelled too, and it then cancels every child with
     * false, so this request and its subtree are visited twice; onCancelled runs each time.
     */
    public final void cancel(boolean fromParent) {
        List<SyncRequest> subRequests;
        synchronized (this) {
            onCancelled();

            cancelled = true;
            subRequests = new ArrayList<>(children);
        }

        if (fromParent && parent != null) {
            parent.cancel(true);
        }

        for (SyncRequest subRequest : subRequests) {
            subRequest.cancel(false);
        }
    }
}
