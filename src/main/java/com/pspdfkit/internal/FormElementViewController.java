/*
 * Contract for a controller of one form element's view: it finishes editing asynchronously with a
 * boolean result, clears focus, exposes its element and view, hides or shows, and hears form
 * editing-mode changes.
 */
package com.pspdfkit.internal;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.forms.FormElement;
import com.pspdfkit.ui.special_mode.manager.FormManager;

import io.reactivex.Single;

public interface FormElementViewController<T extends FormElement> extends FormManager.OnFormElementEditingModeChangeListener {
    @NonNull
    Single<Boolean> finishEditing();

    void clearFocus();

    @Nullable
    T getFormElement();

    @NonNull
    View getView();

    void hide();

    void show();
}
