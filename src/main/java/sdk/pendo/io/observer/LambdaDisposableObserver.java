/*
 * Adapts three callback functions into an RxJava DisposableObserver, so that a stream's items, its
 * error and its completion each go to a supplied callback, while an exception thrown by one of
 * those callbacks is caught and passed to InsertLogger.e instead of reaching the stream. The
 * nested builder collects the callbacks, and the constructor stores them in public fields that can
 * be reassigned after construction. create pairs a given item callback with an ErrorReporter as
 * the error handler. onError checks the throwable with isReportable before CrashReporter sees it,
 * then hands it to the error callback.
 */
package sdk.pendo.io.observer;

import androidx.annotation.NonNull;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.security.cert.CertPathValidatorException;
import java.util.NoSuchElementException;

import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.errors.ErrorReporter;
import sdk.pendo.io.util.CrashReporter;

public final class LambdaDisposableObserver<T> extends DisposableObserver<T> {

    public Consumer<? super T> onNext;
    public Consumer<Throwable> onError;
    public Action onComplete;

    public LambdaDisposableObserver(final Consumer<? super T> onNext, final Consumer<Throwable> onError,
                                    final Action onComplete) {
        this.onNext = onNext;
        this.onError = onError;
        this.onComplete = onComplete;
    }

    @NonNull
    public static <T> LambdaDisposableObserver<T> create(@NonNull final Consumer<T> onNext) {

        // The annotation does not stop a null at run time, so this check throws before any builder
        // is made.
        if (onNext == null) {
            throw new IllegalArgumentException("onNext can not be null");
        }

        return new LambdaDisposableObserver.LambdaDisposableObserverBuilder<T>().setOnNext(onNext)
                .setOnError(new ErrorReporter()).build();
    }

    // Missing elements and certificate path failures are not reported.
    public static boolean isReportable(final Throwable cause) {
        return !(cause instanceof NoSuchElementException) && !(cause instanceof CertPathValidatorException);
    }

    @Override
    public void onNext(T t) {
        // Only Exception is caught, so an Error thrown by the callback still propagates. A null
        // onNext field makes accept throw NullPointerException, which is caught here and logged.
        try {
            onNext.accept(t);
        } catch (Exception cause) {
            InsertLogger.e(cause, cause.getMessage());
        }
    }

    @Override
    public void onError(Throwable cause) {

        // Reporting happens before the error callback and does not depend on it, so a reportable
        // error reaches CrashReporter even when onError is null or throws.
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

    public final static class LambdaDisposableObserverBuilder<T> {
        /**
         * The builder has no setter for onComplete, so it stays null unless assigned directly, and
         * the built observer then ignores completion.
         */
        public Consumer<Throwable> onError = null;
        public Action onComplete = null;
        public Consumer<? super T> onNext = null;

        public LambdaDisposableObserverBuilder<T> setOnNext(Consumer<? super T> onNext) {
            this.onNext = onNext;
            return this;
        }

        public LambdaDisposableObserverBuilder<T> setOnError(Consumer<Throwable> onError) {
            this.onError = onError;
            return this;
        }

        public LambdaDisposableObserver<T> build() {
            return new LambdaDisposableObserver<>(onNext, onError, onComplete);
        }

    }

}
