/*
 * Holds one process-wide CompositeDisposable so Rx subscriptions added from anywhere can be
 * released together.
 */
package com.evmetor.ui.document.pdf_reader.tool;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public final class DisposableManager {
    public static final CompositeDisposable disposables = new CompositeDisposable();

    public static void add(final Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * clear() disposes every added subscription but keeps the container usable for later adds.
     */
    public static void dispose() {
        disposables.clear();
    }
}
