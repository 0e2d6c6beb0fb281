/*
 * Forwards each Android activity lifecycle callback to the shared ActivityTracker and
 * ActivityEventBroadcaster, logging the activity's local class name first. Resume and pause push
 * and remove the activity on the tracker's stack. Create and destroy keep a process-wide count of
 * live activities, and destroy may end the session when that count reaches zero. The single
 * instance comes from getInstance, and once registered the platform drives its callbacks.
 */
package sdk.pendo.io.listeners;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.trello.rxlifecycle3.android.ActivityEvent;

import java.util.concurrent.atomic.AtomicInteger;

import sdk.pendo.io.Pendo;
import sdk.pendo.io.events.DirectLinkEventManager;
import sdk.pendo.io.logging.InsertLogger;
import sdk.pendo.io.screen.ScreenStateTracker;
import sdk.pendo.io.util.ActivityStateUtils;

public final class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Lazily created by getInstance, which is synchronized so two threads cannot build separate
     * instances.
     */
    public static volatile ActivityLifeCycleListener instance;
    /**
     * Static count of activities created and not yet destroyed; create raises it and destroy
     * lowers it.
     */
    public static AtomicInteger activeActivityCount = new AtomicInteger(0);

    public static synchronized ActivityLifeCycleListener getInstance() {
        if (instance == null) {
            instance = new ActivityLifeCycleListener();
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        InsertLogger.i(activity.getLocalClassName());
        DirectLinkEventManager.getInstance().updateDirectLinkIfNeeded(activity);

        // The gate activity is recognized by a substring of its local class name, so any class
        // whose name contains it marks the gate active.
        if (activity.getLocalClassName().contains("PendoGateActivity")) {
            sdk.pendo.io.gate.GateState.setActive(true);
        }
        ActivityTracker.getInstance().emitEvent(ActivityEvent.CREATE);
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.CREATE);
        incrementActivityCount();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        InsertLogger.i(activity.getLocalClassName());
        // Runs before DESTROY is emitted, so subscribers to that event no longer find a same-named
        // activity stored as the foreground one.
        ActivityTracker.getInstance().clearIfTop(activity.getLocalClassName());

        ActivityTracker.getInstance().emitEvent(ActivityEvent.DESTROY);
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.DESTROY);

        endSessionIfIdle(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        InsertLogger.i(activity.getLocalClassName());
        ActivityTracker.getInstance().emitEvent(ActivityEvent.PAUSE);
        // Takes the activity off the tracker's stack; if it was the only one, the tracker keeps it
        // as the foreground activity.
        ActivityTracker.getInstance().removeActivity(activity);
        ScreenStateTracker.getInstance().onActivityPaused(activity.getClass().getName());
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.PAUSE);
        ActivityStateUtils.onActivityPaused(activity.getApplicationContext());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        InsertLogger.i(activity.getLocalClassName());
        DirectLinkEventManager.getInstance().updateDirectLinkIfNeeded(activity);
        // Pushed before RESUME is emitted, so subscribers reacting to that event find this
        // activity on top of the stack.
        ActivityTracker.getInstance().pushActivity(activity);
        ActivityTracker.getInstance().emitEvent(ActivityEvent.RESUME);
        ActivityTracker.getInstance().setEnabled(true);
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.RESUME);
        ActivityStateUtils.onActivityResumed(activity.getApplicationContext());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        InsertLogger.i(activity.getLocalClassName());
        ActivityTracker.getInstance().emitEvent(ActivityEvent.STOP);
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        InsertLogger.i(activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        InsertLogger.i(activity.getLocalClassName());
        ScreenStateTracker.getInstance().onActivityStarted();
        ActivityTracker.getInstance().emitEvent(ActivityEvent.START);
        ActivityEventBroadcaster.getInstance().notifyEvent(activity, ActivityEvent.START);
    }

    public final void incrementActivityCount() {
        activeActivityCount.incrementAndGet();
    }

    // Ends the session when the last activity is destroyed and auto session end detection is enabled.
    public final void endSessionIfIdle(Activity activity) {
        // The count drops on every destroy, whether or not the session ends.
        activeActivityCount.decrementAndGet();
        // Ending needs auto end detection on, no live activity left, a start through the
        // no-visitor init, and an activity not torn down for a configuration change, so rotating
        // the last activity keeps the session.
        if (Pendo.getPendoOptions() != null && Pendo.getPendoOptions().getEnableAutoSessionEndDetection() && activeActivityCount.get() == 0 && Pendo.getStartedFromInitNoVisitor() && activity != null && !activity.isChangingConfigurations()) {
            Pendo.endSession();
        }
    }
}
