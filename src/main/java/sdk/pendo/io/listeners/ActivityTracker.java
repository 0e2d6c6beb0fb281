/*
 * Keeps the app's resumed activities as a stack published through RxJava BehaviorSubjects, along
 * with the latest lifecycle event, an enabled flag and the activity that last emptied the stack.
 * The lifecycle listener pushes on resume, removes on pause, emits each event and clears the
 * foreground entry on destroy. Readers either query the current values or subscribe and get the
 * latest one replayed. Mutating methods and getTopActivity synchronize on the single instance from
 * getInstance.
 */
package sdk.pendo.io.listeners;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

import com.trello.rxlifecycle3.RxLifecycle;
import com.trello.rxlifecycle3.android.ActivityEvent;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sdk.pendo.io.filters.ActivityEventFilter;
import sdk.pendo.io.lifecycle.ActivityPresenceMonitor;
import sdk.pendo.io.util.OptionalValue;
import sdk.pendo.io.util.ViewRegistry;

public final class ActivityTracker {

    public static volatile ActivityTracker instance;

    /**
     * Replays the latest lifecycle event to each new subscriber and is the stream that ends
     * observeTopActivity.
     */
    public final BehaviorSubject<ActivityEvent> lifecycleEvents = BehaviorSubject.create();
    /**
     * One list instance lives here for the tracker's lifetime: push and remove change it in place
     * and re-emit the same object, so holders of an earlier emission see later changes.
     */
    public final BehaviorSubject<ArrayList<Activity>> activities = BehaviorSubject.createDefault(new ArrayList<Activity>());
    /**
     * Empty until a pause removes the last stacked activity, then holds that activity until a
     * destroy with its name clears it.
     */
    public final BehaviorSubject<OptionalValue<Activity>> foregroundActivity = BehaviorSubject.createDefault(new OptionalValue<Activity>(null));
    public final BehaviorSubject<Boolean> enabled = BehaviorSubject.createDefault(true);
    /**
     * One-shot flag: the next push or remove, whichever comes first, clears it and is skipped.
     */
    public final AtomicBoolean skipUpdate = new AtomicBoolean(false);

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }

        return instance;
    }

    public ActivityTracker() {
        // The monitor receives the resumed, paused and created streams here, and the tracker keeps
        // no reference to it.
        new ActivityPresenceMonitor(observeResumed(), observePaused(), observeCreated());
    }

    public Observable<Boolean> observeEnabled() {
        return enabled;
    }

    /**
     * Emits the top activity of the stack whenever the stack changes and isn't empty,
     * until the given lifecycle event is emitted.
     *
     * @param event the lifecycle event that ends the stream.
     */
    public Observable<Activity> observeTopActivity(ActivityEvent event) {
        // The list is replayed on subscription, so a non-empty stack yields its top at once and
        // again after each push or remove; since lifecycleEvents also replays, passing the event
        // emitted most recently ends the stream immediately.
        return activities.filter(new Predicate<List<Activity>>() {
            @Override
            public boolean test(List<Activity> list) {
                return list != null && !list.isEmpty();
            }
        }).map(new Function<List<Activity>, Activity>() {
            @Override
            public Activity apply(List<Activity> list) {
                return list.get(list.size() - 1);
            }
        }).compose(RxLifecycle.bindUntilEvent(lifecycleEvents, event));
    }

    public void emitEvent(ActivityEvent event) {
        lifecycleEvents.onNext(event);
    }

    public Observable<ActivityEvent> observeCreated() {
        return observeLifecycle().filter(new ActivityEventFilter(ActivityEvent.CREATE));
    }

    public Observable<ActivityEvent> observePaused() {
        return observeLifecycle().filter(new ActivityEventFilter(ActivityEvent.PAUSE));
    }

    public Observable<ActivityEvent> observeResumed() {
        return observeLifecycle().filter(new ActivityEventFilter(ActivityEvent.RESUME));
    }

    /**
     * Returns the live list, read outside the lock that push and remove hold.
     */
    public List<Activity> getActivities() {
        return activities.getValue();
    }

    public synchronized Activity getTopActivity() {
        List<Activity> activities = this.activities.getValue();
        // True only for a non-empty list, whose last element is the top.
        if (activities.size() - 1 >= 0) {
            return activities.get(activities.size() - 1);
        }
        return null;
    }

    public String getTopActivityName() {
        Activity topActivity = getTopActivity();
        if (topActivity == null) {
            return null;
        } else {
            return topActivity.getLocalClassName();
        }
    }

    @Nullable
    public View getTopActivityView() {
        Activity topActivity = getTopActivity();
        return topActivity != null ? ViewRegistry.instance.getActivityView(topActivity) : null;
    }

    public Observable<ActivityEvent> observeLifecycle() {
        return lifecycleEvents;
    }

    public synchronized void ignoreNextUpdate() {
        skipUpdate.set(true);
    }

    public synchronized void removeActivity(Activity activity) {
        // getAndSet clears the flag in the same step that reads it, so only one update is skipped.
        if (skipUpdate.getAndSet(false)) {
            return;
        }

        ArrayList<Activity> activities = this.activities.getValue();
        activities.remove(activity);
        // Example: with stack [A], pausing A empties it, so A becomes the foreground activity
        // before the empty list is emitted.
        if (activities.isEmpty()) {
            foregroundActivity.onNext(new OptionalValue<>(activity));
        }
        this.activities.onNext(activities);
    }

    /**
     * Push an activity to the activities stack. By pushing an activity to the stack - the activity becomes the top
     * activity.
     *
     * @param activity the activity that should be added to the stack.
     */
    public synchronized void pushActivity(Activity activity) {
        // Skip this update if it was flagged to be ignored.
        if (skipUpdate.getAndSet(false)) {
            return;
        }

        ArrayList<Activity> activities = this.activities.getValue();
        activities.add(activity);
        this.activities.onNext(activities);
    }

    /**
     * Clears the stored foreground activity if it has the given name.
     * @param activityName the name of the activity that is supposed to be removed.
     */
    public synchronized void clearIfTop(String activityName) {
        OptionalValue<Activity> foregroundActivity = this.foregroundActivity.getValue();

        // Matches by local class name, so another instance of the same class also clears the
        // entry.
        if (!foregroundActivity.isEmpty() && foregroundActivity.get().getLocalClassName().equals(activityName)) {
            this.foregroundActivity.onNext(new OptionalValue<Activity>(null));
        }
    }

    public synchronized Activity getForegroundActivity() {
        return foregroundActivity.getValue().get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.onNext(enabled);
    }
}
