/*
 * Central hub holding six listener collections for annotation selection, deselection, creation
 * mode, creation-mode settings, editing mode and annotation updates, fanning each notify call out
 * to the matching collection on the UI thread. It also listens to the current document's
 * annotation provider and relays created, removed, updated and z-order events to its own update
 * listeners, hopping to the main thread through a Handler when the provider calls from another
 * thread. Registration with the provider follows the update listeners: setDocument and the
 * callback given to that collection both run updateProviderRegistration. canSelectAnnotation lets
 * selection listeners veto a selection, separately from notifyAnnotationSelected. clearListeners
 * empties every collection and drops update events still queued for the main thread.
 */
package com.pspdfkit.internal.views.document;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.internal.AnnotationListenerRegistry;
import com.pspdfkit.internal.ListenerCollection;
import com.pspdfkit.internal.UiThreadUtils;
import com.pspdfkit.ui.special_mode.controller.AnnotationCreationController;
import com.pspdfkit.ui.special_mode.controller.AnnotationEditingController;
import com.pspdfkit.ui.special_mode.controller.AnnotationSelectionController;
import com.pspdfkit.ui.special_mode.manager.AnnotationManager;

import java.util.Iterator;
import java.util.List;

/**
 * Plays two roles: the registry other code adds and removes listeners through, and a listener on
 * the document's annotation provider whose events it re-broadcasts.
 */
public class AnnotationListenerDispatcher implements AnnotationListenerRegistry, AnnotationProvider.OnAnnotationUpdatedListener {
    /**
     * Document whose annotation provider this dispatcher may be registered with; null until
     * setDocument is first called, and while it is null updateProviderRegistration does nothing.
     */
    @Nullable
    private PdfDocument document;
    /**
     * Only this collection gets a callback, and that callback runs updateProviderRegistration, so
     * whether this dispatcher subscribes to the provider depends on whether any update listener
     * exists.
     */
    @NonNull
    private final ListenerCollection<AnnotationProvider.OnAnnotationUpdatedListener> updatedListeners = new ListenerCollection<>(listeners -> onListenersChanged(listeners));
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeChangeListener> creationModeListeners = new ListenerCollection<>();
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> creationModeSettingsListeners = new ListenerCollection<>();
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationEditingModeChangeListener> editingModeListeners = new ListenerCollection<>();
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationSelectedListener> selectedListeners = new ListenerCollection<>();
    @NonNull
    private final ListenerCollection<AnnotationManager.OnAnnotationDeselectedListener> deselectedListeners = new ListenerCollection<>();
    /**
     * Bound to the main looper; carries provider events raised off the UI thread over to it, and
     * clearListeners removes every task still queued on it.
     */
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The collection argument is ignored; updateProviderRegistration re-reads updatedListeners
     * itself.
     */
    private void onListenersChanged(ListenerCollection listeners) {
        updateProviderRegistration();
    }

    @Override
    public void addOnAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener onAnnotationCreationModeChangeListener) {
        this.creationModeListeners.addListener(onAnnotationCreationModeChangeListener);
    }

    @Override
    public void addOnAnnotationCreationModeSettingsChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeSettingsChangeListener onAnnotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.addListener(onAnnotationCreationModeSettingsChangeListener);
    }

    @Override
    public void addOnAnnotationDeselectedListener(@NonNull AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.addListener(onAnnotationDeselectedListener);
    }

    @Override
    public void addOnAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.addListener(onAnnotationEditingModeChangeListener);
    }

    @Override
    public void addOnAnnotationSelectedListener(@NonNull AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.addListener(onAnnotationSelectedListener);
    }

    @Override
    public void addOnAnnotationUpdatedListener(@NonNull AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        this.updatedListeners.addListener(onAnnotationUpdatedListener);
    }

    /**
     * Asks each selection listener in turn and stops at the first that returns false, so later
     * listeners are not consulted; with no listeners the answer is true. Example: listeners A, B,
     * C where B returns false gives false and C is never asked.
     */
    public boolean canSelectAnnotation(@NonNull AnnotationSelectionController annotationSelectionController, @NonNull Annotation annotation, boolean selectedByUser) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            if (!it.next().onPrepareAnnotationSelection(annotationSelectionController, annotation, selectedByUser)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empties all six collections and removes pending tasks from mainHandler, so an update posted
     * from a background thread but not yet run is dropped rather than delivered.
     */
    public void clearListeners() {
        this.updatedListeners.clear();
        this.creationModeListeners.clear();
        this.creationModeSettingsListeners.clear();
        this.editingModeListeners.clear();
        this.selectedListeners.clear();
        this.deselectedListeners.clear();
        this.mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls every deselection listener in collection order; there is no veto step for deselection.
     */
    public void notifyAnnotationDeselected(@NonNull Annotation annotation, boolean deselectedByUser) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationDeselectedListener> it = this.deselectedListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationDeselectedListener next = it.next();
            next.onAnnotationDeselected(annotation, deselectedByUser);
        }
    }

    /**
     * Calls onAnnotationSelected on every listener and does not call canSelectAnnotation itself,
     * so any veto has to be checked by the caller beforehand.
     */
    public void notifyAnnotationSelected(@NonNull Annotation annotation, boolean selectedByUser) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationSelectedListener> it = this.selectedListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationSelectedListener next = it.next();
            next.onAnnotationSelected(annotation, selectedByUser);
        }
    }

    /**
     * Sends onChangeAnnotationCreationMode; notifyCreationModeChangedImmediately and
     * notifyExitCreationMode use the same collection with the enter and exit callbacks.
     */
    public void notifyCreationModeChanged(@NonNull AnnotationCreationController annotationCreationController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationCreationModeChangeListener next = it.next();
            next.onChangeAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Uses its own collection, separate from creationModeListeners, so settings listeners get none
     * of the enter, change or exit callbacks.
     */
    public void notifyCreationModeSettingsChanged(@NonNull AnnotationCreationController annotationCreationController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeSettingsChangeListener> it = this.creationModeSettingsListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationCreationModeSettingsChangeListener next = it.next();
            next.onAnnotationCreationModeSettingsChange(annotationCreationController);
        }
    }

    /**
     * Each creation-mode listener receives onEnterAnnotationCreationMode from this method.
     */
    public void notifyCreationModeChangedImmediately(@NonNull AnnotationCreationController annotationCreationController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationCreationModeChangeListener next = it.next();
            next.onEnterAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Sends onChangeAnnotationEditingMode; the enter and exit variants below share the same
     * editing-mode collection.
     */
    public void notifyEditingModeChanged(@NonNull AnnotationEditingController annotationEditingController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationEditingModeChangeListener next = it.next();
            next.onChangeAnnotationEditingMode(annotationEditingController);
        }
    }

    /**
     * Each editing-mode listener receives onEnterAnnotationEditingMode.
     */
    public void notifyEnterEditingModeImmediately(@NonNull AnnotationEditingController annotationEditingController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationEditingModeChangeListener next = it.next();
            next.onEnterAnnotationEditingMode(annotationEditingController);
        }
    }

    /**
     * Each creation-mode listener receives onExitAnnotationCreationMode.
     */
    public void notifyExitCreationMode(@NonNull AnnotationCreationController annotationCreationController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationCreationModeChangeListener> it = this.creationModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationCreationModeChangeListener next = it.next();
            next.onExitAnnotationCreationMode(annotationCreationController);
        }
    }

    /**
     * Each editing-mode listener receives onExitAnnotationEditingMode.
     */
    public void notifyExitEditingMode(@NonNull AnnotationEditingController annotationEditingController) {
        UiThreadUtils.ensureUiThread("Annotation listeners touched on non ui thread.");
        Iterator<AnnotationManager.OnAnnotationEditingModeChangeListener> it = this.editingModeListeners.iterator();
        while (it.hasNext()) {
            AnnotationManager.OnAnnotationEditingModeChangeListener next = it.next();
            next.onExitAnnotationEditingMode(annotationEditingController);
        }
    }

    // Update events are forwarded on the main thread; calls from other threads are posted there.
    @Override
    public void onAnnotationCreated(@NonNull final Annotation annotation) {
        // On the UI thread listeners run synchronously before this returns, so such an event can
        // reach listeners ahead of events posted earlier from other threads whose tasks have not
        // run yet.
        if (UiThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                AnnotationProvider.OnAnnotationUpdatedListener next = it.next();
                next.onAnnotationCreated(annotation);
            }
            return;
        }
        // The task iterates updatedListeners only when it runs, so a listener removed in the
        // meantime misses the event and one added in the meantime gets it; posted tasks run in the
        // order they were posted.
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                notifyAnnotationCreated(annotation);
            }
        });
    }

    @Override
    public void onAnnotationRemoved(@NonNull final Annotation annotation) {
        // Same thread split as onAnnotationCreated, forwarding onAnnotationRemoved.
        if (UiThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                AnnotationProvider.OnAnnotationUpdatedListener next = it.next();
                next.onAnnotationRemoved(annotation);
            }
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                notifyAnnotationRemoved(annotation);
            }
        });
    }

    @Override
    public void onAnnotationUpdated(@NonNull final Annotation annotation) {
        // Same thread split as onAnnotationCreated, forwarding onAnnotationUpdated.
        if (UiThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                AnnotationProvider.OnAnnotationUpdatedListener next = it.next();
                next.onAnnotationUpdated(annotation);
            }
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                notifyAnnotationUpdated(annotation);
            }
        });
    }

    @Override
    public void onAnnotationZOrderChanged(final int pageIndex, @NonNull final List<Annotation> oldOrder, @NonNull final List<Annotation> newOrder) {
        // Same thread split; the posted task hands listeners the same pageIndex and the same list
        // objects it received, not copies.
        if (UiThreadUtils.isUiThread()) {
            Iterator<AnnotationProvider.OnAnnotationUpdatedListener> it = this.updatedListeners.iterator();
            while (it.hasNext()) {
                AnnotationProvider.OnAnnotationUpdatedListener next = it.next();
                next.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
            }
            return;
        }
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                notifyZOrderChanged(pageIndex, oldOrder, newOrder);
            }
        });
    }

    /**
     * These four helpers run only from tasks posted to mainHandler, so they execute on the main
     * thread even though they carry no UI-thread check of their own.
     */
    private void notifyAnnotationCreated(Annotation annotation) {
        for (AnnotationProvider.OnAnnotationUpdatedListener listener : this.updatedListeners) {
            listener.onAnnotationCreated(annotation);
        }
    }

    private void notifyAnnotationRemoved(Annotation annotation) {
        for (AnnotationProvider.OnAnnotationUpdatedListener listener : this.updatedListeners) {
            listener.onAnnotationRemoved(annotation);
        }
    }

    private void notifyAnnotationUpdated(Annotation annotation) {
        for (AnnotationProvider.OnAnnotationUpdatedListener listener : this.updatedListeners) {
            listener.onAnnotationUpdated(annotation);
        }
    }

    private void notifyZOrderChanged(int pageIndex, List oldOrder, List newOrder) {
        for (AnnotationProvider.OnAnnotationUpdatedListener listener : this.updatedListeners) {
            listener.onAnnotationZOrderChanged(pageIndex, oldOrder, newOrder);
        }
    }

    @Override
    public void removeOnAnnotationCreationModeChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeChangeListener onAnnotationCreationModeChangeListener) {
        this.creationModeListeners.removeListener(onAnnotationCreationModeChangeListener);
    }

    @Override
    public void removeOnAnnotationCreationModeSettingsChangeListener(@NonNull AnnotationManager.OnAnnotationCreationModeSettingsChangeListener onAnnotationCreationModeSettingsChangeListener) {
        this.creationModeSettingsListeners.removeListener(onAnnotationCreationModeSettingsChangeListener);
    }

    @Override
    public void removeOnAnnotationDeselectedListener(@NonNull AnnotationManager.OnAnnotationDeselectedListener onAnnotationDeselectedListener) {
        this.deselectedListeners.removeListener(onAnnotationDeselectedListener);
    }

    @Override
    public void removeOnAnnotationEditingModeChangeListener(@NonNull AnnotationManager.OnAnnotationEditingModeChangeListener onAnnotationEditingModeChangeListener) {
        this.editingModeListeners.removeListener(onAnnotationEditingModeChangeListener);
    }

    @Override
    public void removeOnAnnotationSelectedListener(@NonNull AnnotationManager.OnAnnotationSelectedListener onAnnotationSelectedListener) {
        this.selectedListeners.removeListener(onAnnotationSelectedListener);
    }

    /**
     * The only remove method acting on the collection that holds the updateProviderRegistration
     * callback.
     */
    @Override
    public void removeOnAnnotationUpdatedListener(@NonNull AnnotationProvider.OnAnnotationUpdatedListener onAnnotationUpdatedListener) {
        this.updatedListeners.removeListener(onAnnotationUpdatedListener);
    }

    /**
     * Detaches from the previous document's provider only when the document actually changes, then
     * lets updateProviderRegistration attach to the new one if any update listener exists.
     * Example: with one update listener, switching from A to B removes this from A's provider and
     * adds it to B's; passing A again skips the removal and adds to A's provider again.
     */
    public void setDocument(@NonNull PdfDocument pdfDocument) {
        PdfDocument previousDocument = this.document;
        if (previousDocument != null && previousDocument != pdfDocument) {
            previousDocument.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        }
        this.document = pdfDocument;
        updateProviderRegistration();
    }

    // Only listens to the document's annotation provider while someone listens to this dispatcher.
    private void updateProviderRegistration() {
        // With no document there is no provider to touch, so the call does nothing; the listener
        // state is applied on the next setDocument.
        PdfDocument pdfDocument = this.document;
        if (pdfDocument == null) {
            return;
        }
        // An empty collection means nobody needs provider events, so this stops receiving them.
        if (this.updatedListeners.isEmpty()) {
            this.document.getAnnotationProvider().removeOnAnnotationUpdatedListener(this);
        } else {
            pdfDocument.getAnnotationProvider().addOnAnnotationUpdatedListener(this);
        }
    }
}
