/*
 * Makes producers wait on a full queue instead of having their offers refused.
 */
package com.evmetor.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded work queue for a ThreadPoolExecutor: offer() waits for room instead of refusing, so
 * a producer that gets ahead of the workers blocks rather than having its task rejected.
 */
public class LimitedQueue<E> extends LinkedBlockingQueue<E> {

    public LimitedQueue(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean offer(E e) {
        try {
            // Waits for room. Because offer then never reports a full queue, a ThreadPoolExecutor
            // using this queue never starts extra threads because the queue is full.
            put(e);
            return true;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and returns false, which the executor treats like a full
            // queue.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
