/*
 * Adapts callbacks into an RxJava FlowableSubscriber, so a backpressured Flowable can be consumed
 * with plain functions. The Subscription arrives through onSubscribe, which passes it to the
 * stored callback. Demand is whatever that callback requests, so a subscriber whose onSubscribe
 * callback is null, or requests nothing, receives no items. Each callback is wrapped so that its
 * exceptions go to InsertLogger.e. onError applies the isReportable filter before
 * CrashReporter.report, then calls the optional error callback. create supplies a request for all
 * items.
 */
package sdk.pendo.io.observer;

import androidx.annotation.NonNull;

import io.reactivex.FlowableSubscriber;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.security.cert.CertPathValidatorException;
import java.util.NoSuchElementException;

import org.reactivestreams.Subscription;

import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.util.CrashReporter;

public final class LambdaSubscriber<T> implements FlowableSubscriber<T> {

    public Consumer<? super T> onNext;
    public Consumer<Throwable> onError;
    public Action onComplete;
    public Consumer<? super Subscription> onSubscribe;

    public LambdaSubscriber(final Consumer<? super T> onNext,
                            final Consumer<Throwable> onError,
                            final Action onComplete,
                            final Consumer<? super Subscription> onSubscribe) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @NonNull
    public static <T> LambdaSubscriber<T> create(@NonNull final Consumer<T> onNext) {

        if (onNext == null) {
            throw new IllegalArgumentException("onNext can not be null");
        }

        // Only onNext and unbounded demand are set, so errors are reported but not handled further.
        LambdaSubscriberBuilder<T> builder = new LambdaSubscriberBuilder<T>().setOnNext(onNext);
        // This is assigned on the public field because the builder has a setter only for onNext.
        builder.onSubscribe = new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) {
                // Long.MAX_VALUE is the Reactive Streams value for unbounded demand, so the source
                // may emit without waiting for further requests. Without any request, no onNext
                // call would occur.
                subscription.request(Long.MAX_VALUE);
            }
        };
        return builder.build();
    }

    // Missing elements and certificate path failures are not reported.
    public final boolean isReportable(final Throwable cause) {
        return !(cause instanceof NoSuchElementException) && !(cause instanceof CertPathValidatorException);
    }

    @Override
    public void onComplete() {
        if (onComplete != null) {
            try {
                onComplete.run();
            } catch (Exception cause) {
                InsertLogger.e(cause, cause.getMessage());
            }
        }
    }

    @Override
    public void onError(Throwable cause) {

        // With create's defaults, a NoSuchElementException gets no report here and, since onError
        // is null, no other handling.
        if (isReportable(cause)) {
            CrashReporter.report(cause);
        }

        if (onError != null) {
            try {
                onError.accept(cause);
            } catch (Exception onErrorExc) {
                InsertLogger.e(onErrorExc, onErrorExc.getMessage());

            }
        }

    }

    @Override
    public void onNext(T t) {
        try {
            onNext.accept(t);
        } catch (Exception cause) {
            InsertLogger.e(cause, cause.getMessage());
        }
    }

    @Override
    public void onSubscribe(Subscription s) {
        // If this callback throws before calling request, the exception is only logged and the
        // subscription never gets demand, so no items are delivered.
        if (onSubscribe != null) {
            try {
                onSubscribe.accept(s);
            } catch (Exception cause) {
                InsertLogger.e(cause, cause.getMessage());
            }
        }
    }

    public final static class LambdaSubscriberBuilder<T> {
        public Consumer<Throwable> onError = null;
        public Action onComplete = null;
        public Consumer<? super T> onNext = null;
        public Consumer<? super Subscription> onSubscribe;

        public LambdaSubscriberBuilder<T> setOnNext(Consumer<? super T> onNext) {
            this.onNext = onNext;
            return this;
        }

        public LambdaSubscriber<T> build() {
            return new LambdaSubscriber<>(onNext, onError, onComplete, onSubscribe);
        }

    }
}
