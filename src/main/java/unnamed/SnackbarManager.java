package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Tracks one shown record and at most one pending record, both guarded by lock. Callbacks are held
 * weakly, so a collected callback is treated as gone.
 */
public class SnackbarManager {

  public interface Callback {
    void dismiss(int event);
    void show();
  }

  public static SnackbarManager instance;

  public static SnackbarManager getInstance() {
    if (instance == null) {
      instance = new SnackbarManager();
    }
    return instance;
  }

  @NonNull public final Object lock = new Object();
  /**
   * Timeouts are delivered on the main thread. Each message's obj is its record, so
   * removeCallbacksAndMessages(record) cancels only that record's timeout.
   */
  @NonNull public final Handler handler =
      new Handler(
          Looper.getMainLooper(),
          new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
              switch (message.what) {
                case MSG_TIMEOUT:
                  handleTimeout((SnackbarRecord) message.obj);
                  return true;
                default:
                  // Do nothing.
              }
              return false;
            }
          });

  @Nullable public SnackbarRecord current;
  @Nullable public SnackbarRecord next;

  /**
   * If the callback is already current, only its duration and timeout change. Otherwise it becomes
   * the single pending record, replacing any earlier one. The current record is asked to dismiss,
   * and the pending one is shown when onDismissed arrives. If nothing is current, or the current
   * callback was collected, it is shown at once.
   */
  public void show(int duration, Callback callback) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        // Means that the callback is already in the queue. We'll just update the duration.
        current.duration = duration;

        // If this is the Snackbar currently being shown, call re-schedule it's timeout
        handler.removeCallbacksAndMessages(current);
        scheduleTimeoutLocked(current);
        return;
      } else if (nextMatches(callback)) {
        // Means that the callback is already in the queue. We'll just update the duration.
        next.duration = duration;
      } else {
        // Else, we need to create a new record and queue it
        next = new SnackbarRecord(duration, callback);
      }

      // 4: dismissed because another snackbar is shown
      if (current == null || !dismissRecord(current, 4)) {
        // If we currently don't have a snackbar, or we try to queue this to be show() then we can
        // assume it's been dismissRecord()'d
        current = null;
        showNext();
      }
    }
  }

  public void dismiss(Callback callback, int event) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        dismissRecord(current, event);
      } else if (nextMatches(callback)) {
        dismissRecord(next, event);
      }
    }
  }

  public boolean isCurrent(Callback callback) {
    synchronized (lock) {
      return currentMatches(callback);
    }
  }

  public boolean isCurrentOrNext(Callback callback) {
    synchronized (lock) {
      return currentMatches(callback) || nextMatches(callback);
    }
  }

  /**
   * Only the current record's dismissal advances the queue. A dismissed pending record just stays
   * pending.
   */
  public void onDismissed(Callback callback) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        // If this is the Snackbar currently being shown, call show()
        current = null;
        if (next != null) {
          showNext();
        }
      }
    }
  }

  public void onShown(Callback callback) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        scheduleTimeoutLocked(current);
      }
    }
  }

  /**
   * The paused flag lets restoreTimeoutIfPaused reschedule only a timeout that was actually
   * cancelled here.
   */
  public void cancelTimeout(Callback callback) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        SnackbarRecord record = current;
        if (!record.paused) {
          record.paused = true;
          handler.removeCallbacksAndMessages(record);
        }
      }
    }
  }

  public void restoreTimeoutIfPaused(Callback callback) {
    synchronized (lock) {
      if (currentMatches(callback)) {
        SnackbarRecord record = current;
        if (record.paused) {
          record.paused = false;
          scheduleTimeoutLocked(record);
        }
      }
    }
  }

  private static final int MSG_TIMEOUT = 0;

  private static final int SHORT_DURATION_MS = 1500;

  private static final int LONG_DURATION_MS = 2750;

  public final void showNext() {
    if (next != null) {
      current = next;
      next = null;

      // The weak reference may already be cleared. In that case nothing is shown and both slots
      // end up null.
      final Callback callback = current.callbackRef.get();
      if (callback != null) {
        callback.show();
      } else {
        // The callback doesn't exist any more, clear out the Snackbar
        current = null;
      }
    }
  }

  /**
   * Returns false when the callback was collected, so show() treats the record as already
   * dismissed.
   */
  public final boolean dismissRecord(@NonNull SnackbarRecord r, int event) {
    final Callback callback = r.callbackRef.get();
    if (callback != null) {
      // Make sure we remove any timeouts for the SnackbarRecord
      handler.removeCallbacksAndMessages(r);
      callback.dismiss(event);
      return true;
    }
    return false;
  }

  public final boolean currentMatches(Callback callback) {
    return current != null && current.matches(callback);
  }

  public final boolean nextMatches(Callback callback) {
    return next != null && next.matches(callback);
  }

  public void handleTimeout(@NonNull SnackbarRecord record) {
    synchronized (lock) {
      // Ignores timeouts for records that are no longer current or pending.
      if (current == record || next == record) {
        // 2: dismissed by timeout
        dismissRecord(record, 2);
      }
    }
  }

  /**
   * Callers must hold lock. -2 means no timeout, -1 means 1500 ms, and a positive value is used as
   * milliseconds. Anything else gets 2750 ms, for example 0 becomes 2750.
   */
  public final void scheduleTimeoutLocked(@NonNull SnackbarRecord r) {
    if (r.duration == -2) {
      // If we're set to indefinite, we don't want to set a timeout
      return;
    }

    int durationMs = LONG_DURATION_MS;
    if (r.duration > 0) {
      durationMs = r.duration;
    } else if (r.duration == -1) {
      // short duration
      durationMs = SHORT_DURATION_MS;
    }

    // Clearing first ensures a record never has two pending timeouts.
    handler.removeCallbacksAndMessages(r);
    handler.sendMessageDelayed(Message.obtain(handler, MSG_TIMEOUT, r), durationMs);
  }

  public static class SnackbarRecord {
    @NonNull public final WeakReference<Callback> callbackRef;
    public int duration;
    public boolean paused;

    public SnackbarRecord(int duration, Callback callback) {
      this.callbackRef = new WeakReference<>(callback);
      this.duration = duration;
    }

    /**
     * Matches by identity. A null or collected callback never matches.
     */
    public boolean matches(@Nullable Callback callback) {
      return callback != null && callbackRef.get() == callback;
    }
  }
}
