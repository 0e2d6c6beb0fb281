/*
 * Each call is given the Context and the NotificationManager to post through by its caller. The
 * failure variants take an optional error message, which may be null. Progress updates carry their
 * text as a non-null string.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The notifications a sync posts; one implementation per notification style (Android O channels
 * or earlier), chosen by SyncServiceNotificationsHelper.
 */
public interface SyncNotifier {

    void clearNotifications(@NonNull Context context, @NonNull NotificationManager notificationManager);

    void showSyncCancelledNotification(@NonNull Context context, @NonNull NotificationManager notificationManager);

    void showSyncCompletedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager);

    /**
     * Only the general failure takes shouldShowCancel. Refresh-token and server errors have their
     * own methods, so the caller picks the method by the kind of failure.
     */
    void showSyncFailedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage, boolean shouldShowCancel);

    void showSyncFailedRefreshTokenErrorNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage);

    void showSyncFailedServerErrorNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @Nullable String errorMessage);

    void showSyncStartNotification(@NonNull Context context, @NonNull NotificationManager notificationManager);

    void showSyncStartProgressChangedNotification(@NonNull Context context, @NonNull NotificationManager notificationManager, @NonNull String text);
}
