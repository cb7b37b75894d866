/*
 * A static forwarder that sets a notification's large icon from an Icon. The class has no
 * instances.
 */
package notifications;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class IconHelper {
    private IconHelper() {
    }

    public static void setLargeIcon(Notification.Builder builder, Icon icon) {
        builder.setLargeIcon(icon);
    }
}
