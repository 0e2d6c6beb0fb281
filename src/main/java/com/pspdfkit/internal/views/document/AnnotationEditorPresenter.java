/*
 * Single-method contract for opening an editor on an annotation, animated or not.
 */
package com.pspdfkit.internal.views.document;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.Annotation;

public interface AnnotationEditorPresenter {
    void showEditor(@NonNull Annotation annotation, boolean animated);
}
