/*
 * Wraps four callbacks as an RxJava MaybeObserver, for a source that ends with one value, with no
 * value, or with an error. Each callback is optional except the value callback, which create
 * requires. Every callback runs inside a try block, so an exception it throws goes to
 * InsertLogger.e rather than into the source. onSubscribe forwards the Disposable to its callback,
 * which is the only way a caller gets it, since the observer keeps no reference to it. onError
 * sends reportable throwables to CrashReporter and then calls the error callback.
 */
package sdk.pendo.io.observer;

import androidx.annotation.NonNull;

import io.reactivex.MaybeObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.security.cert.CertPathValidatorException;
import java.util.NoSuchElementException;

import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.errors.ErrorReporter;
import sdk.pendo.io.util.CrashReporter;

public final class LambdaMaybeObserver<T> implements MaybeObserver<T> {

    public Consumer<? super T> onSuccess;
    public Consumer<Throwable> onError;
    public Action onComplete;
    public Consumer<? super Disposable> onSubscribe;

    public LambdaMaybeObserver(final Consumer<? super T> onSuccess, final Consumer<Throwable> onError,
                               final Action onComplete, final Consumer<? super Disposable> onSubscribe) {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.onComplete = onComplete;
        this.onSubscribe = onSubscribe;
    }

    @NonNull
    public static <T> LambdaMaybeObserver<T> create(@NonNull final Consumer<T> onSuccess) {

        if (onSuccess == null) {
            throw new IllegalArgumentException("onSuccess can not be null");
        }

        // Neither onComplete nor onSubscribe is set here, so an empty result is ignored and the
        // Disposable is not kept.
        return new LambdaMaybeObserverBuilder<T>().setOnSuccess(onSuccess).setOnError(new ErrorReporter()).build();
    }

    // Missing elements and certificate path failures are not reported.
    public final boolean isReportable(final Throwable cause) {
        return !(cause instanceof NoSuchElementException) && !(cause instanceof CertPathValidatorException);
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (onSubscribe != null) {
            try {
                onSubscribe.accept(d);
            } catch (Exception cause) {
                InsertLogger.e(cause, cause.getMessage());
            }
        }
    }

    @Override
    public void onSuccess(T t) {
        // A Maybe calls at most one of onSuccess, onError or onComplete, so for one subscription
        // this callback and the completion callback never both fire.
        try {
            onSuccess.accept(t);
        } catch (Exception cause) {
            InsertLogger.e(cause, cause.getMessage());
        }
    }

    @Override
    public void onError(Throwable cause) {

        // The check runs before the callback, so a NoSuchElementException or
        // CertPathValidatorException still reaches the error callback but skips CrashReporter.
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
    public void onComplete() {
        if (onComplete != null) {
            try {
                onComplete.run();
            } catch (Exception cause) {
                InsertLogger.e(cause, cause.getMessage());
            }
        }
    }


    public final static class LambdaMaybeObserverBuilder<T> {
        public Consumer<Throwable> onError = null;
        public Action onComplete = null;
        public Consumer<? super T> onSuccess = null;
        /**
         * Unlike the other builder fields it has no explicit null initializer, but a reference
         * field defaults to null anyway. With no setter, it can only be assigned directly.
         */
        public Consumer<? super Disposable> onSubscribe;

        public LambdaMaybeObserverBuilder<T> setOnSuccess(Consumer<? super T> onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        public LambdaMaybeObserverBuilder<T> setOnError(Consumer<Throwable> onError) {
            this.onError = onError;
            return this;
        }

        public LambdaMaybeObserver<T> build() {
            return new LambdaMaybeObserver<>(onSuccess, onError, onComplete, onSubscribe);
        }

    }
}
