/*
 * Reports through the given manager whether the user allows this app's notifications.
 */
package notifications;

import android.app.NotificationManager;

public final class NotificationStatus {
    private NotificationStatus() {
    }

    public static boolean areEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
