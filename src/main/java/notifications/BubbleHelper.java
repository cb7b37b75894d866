/*
 * Static forwarders that set system-generated contextual actions and bubble metadata on a
 * Notification.Builder. The class has no instances.
 */
package notifications;

import android.app.Notification;

public final class BubbleHelper {
    private BubbleHelper() {
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        builder.setBubbleMetadata(data);
    }
}
