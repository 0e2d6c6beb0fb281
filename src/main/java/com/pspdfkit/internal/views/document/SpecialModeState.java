/*
 * Parcelable snapshot of an annotation special mode: the active tool and variant, selected
 * annotations, the annotation behind a focused form element, and a text selection. Annotations are
 * kept as AnnotationReference values rather than live objects, and loadAnnotations and
 * loadFormElement resolve them back against a document, dropping any that resolve to nothing.
 * writeToParcel and the Parcel constructor must write and read fields in the same order.
 */
package com.pspdfkit.internal.views.document;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.datastructures.TextSelection;
import com.pspdfkit.forms.FormElement;
import com.pspdfkit.internal.AnnotationReference;
import com.pspdfkit.internal.InternalDocument;
import com.pspdfkit.internal.InternalModules;
import com.pspdfkit.ui.special_mode.controller.AnnotationTool;
import com.pspdfkit.ui.special_mode.controller.AnnotationToolVariant;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpecialModeState implements Parcelable {
    public static final Parcelable.Creator<SpecialModeState> CREATOR = new Parcelable.Creator<SpecialModeState>() {
        @Override
        public SpecialModeState createFromParcel(Parcel parcel) {
            return new SpecialModeState(parcel);
        }

        @Override
        public SpecialModeState[] newArray(int size) {
            return new SpecialModeState[size];
        }
    };
    @Nullable
    private final AnnotationTool annotationTool;
    @Nullable
    private final AnnotationToolVariant annotationToolVariant;
    @NonNull
    private final List<AnnotationReference> annotations;
    @Nullable
    private final AnnotationReference formElementAnnotation;
    @Nullable
    private final TextSelection textSelection;

    /**
     * A null document yields an empty result instead of an error, so each reference is simply
     * skipped.
     */
    private static MaybeSource<Annotation> resolveAnnotation(InternalDocument document, AnnotationReference reference) throws Exception {
        return document == null ? Maybe.empty() : reference.resolve(document);
    }

    /**
     * Only widget annotations carry a form element; any other type resolves to nothing.
     */
    private static MaybeSource<FormElement> toFormElement(Annotation annotation) throws Exception {
        return annotation.getType() == AnnotationType.WIDGET ? ((WidgetAnnotation) annotation).getFormElementAsync() : Maybe.empty();
    }

    /**
     * The form element is kept only as a reference to its annotation, and each annotation in the
     * list becomes its own reference in the same order.
     */
    public SpecialModeState(@Nullable AnnotationTool annotationTool, @Nullable AnnotationToolVariant annotationToolVariant, @NonNull List<Annotation> list, @Nullable FormElement formElement, @Nullable TextSelection textSelection) {
        this.annotationTool = annotationTool;
        this.annotationToolVariant = annotationToolVariant;
        this.formElementAnnotation = formElement != null ? new AnnotationReference(formElement.getAnnotation()) : null;
        this.textSelection = textSelection;
        this.annotations = new ArrayList(list.size());
        for (Annotation annotation : list) {
            this.annotations.add(new AnnotationReference(annotation));
        }
    }

    @Nullable
    public AnnotationTool getAnnotationTool() {
        return this.annotationTool;
    }

    @Nullable
    public AnnotationToolVariant getAnnotationToolVariant() {
        return this.annotationToolVariant;
    }

    @Nullable
    public TextSelection getTextSelection() {
        return this.textSelection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasAnnotations() {
        return !this.annotations.isEmpty();
    }

    public boolean hasFormElement() {
        return this.formElementAnnotation != null;
    }

    @NonNull
    public Single<List<Annotation>> loadAnnotations(@Nullable final InternalDocument document) {
        // Returns at once without scheduling any work.
        if (this.annotations.isEmpty()) {
            return Single.just(Collections.emptyList());
        }
        // Resolution runs on the scheduler from InternalModules; references that resolve empty are
        // left out, so three stored references with one unresolved give a list of two, and a null
        // document gives an empty list. flatMapMaybe may emit results out of stored order when
        // resolves finish asynchronously.
        return Observable.fromIterable(this.annotations).subscribeOn(InternalModules.getSchedulerProvider().getScheduler()).flatMapMaybe(reference -> resolveAnnotation(document, reference)).toList();
    }

    @NonNull
    public Maybe<FormElement> loadFormElement(@Nullable final InternalDocument document) {
        AnnotationReference reference = this.formElementAnnotation;
        // Empty when no form element was saved or no document is given; unlike loadAnnotations, no
        // scheduler is applied here.
        return (reference == null || document == null) ? Maybe.empty() : reference.resolve(document).flatMap(annotation -> toFormElement(annotation));
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        AnnotationTool annotationTool = this.annotationTool;
        // The tool enum is stored by name, with null kept as a null string; the Parcel constructor
        // maps it back with valueOf.
        parcel.writeString(annotationTool == null ? null : annotationTool.name());
        parcel.writeParcelable(this.annotationToolVariant, 0);
        parcel.writeTypedList(this.annotations);
        parcel.writeParcelable(this.formElementAnnotation, flags);
        parcel.writeParcelable(this.textSelection, flags);
    }

    public SpecialModeState(Parcel parcel) {
        String readString = parcel.readString();
        AnnotationTool annotationTool = null;
        // valueOf throws IllegalArgumentException for a name that AnnotationTool does not declare,
        // so such a parcel cannot be read back.
        if (readString != null) {
            annotationTool = AnnotationTool.valueOf(readString);
        }
        this.annotationTool = annotationTool;
        this.annotationToolVariant = (AnnotationToolVariant) parcel.readParcelable(AnnotationToolVariant.class.getClassLoader());
        // Reads in the same sequence writeToParcel wrote: tool name, variant, reference list, form
        // element reference, text selection.
        this.annotations = parcel.createTypedArrayList(AnnotationReference.CREATOR);
        this.formElementAnnotation = (AnnotationReference) parcel.readParcelable(AnnotationReference.class.getClassLoader());
        this.textSelection = (TextSelection) parcel.readParcelable(TextSelection.class.getClassLoader());
    }
}
