package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The notifications a failed file download posts; one implementation per notification style
 * (Android O channels or earlier), chosen by FileDownloadNotificationsHelper.
 */
public interface FileDownloadNotifier {

    void showFileDownloadFailedDueToCopyRightedFile(Context context, NotificationManager notificationManager, String fileName);

    void showFileDownloadFailedDueToFolderUnavailableNotification(Context context, NotificationManager notificationManager);

    void showFileDownloadFailedDueToNoInternetConnection(Context context, NotificationManager notificationManager);

    void showFileDownloadFailedDueToRefreshTokenErrorNotification(Context context, NotificationManager notificationManager);
}
