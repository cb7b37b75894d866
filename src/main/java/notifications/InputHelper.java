/*
 * A static forwarder that sets the remote-input history lines on a Notification.Builder. The class
 * has no instances.
 */
package notifications;

import android.app.Notification;

public final class InputHelper {
    private InputHelper() {
    }

    public static void setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        builder.setRemoteInputHistory(history);
    }
}
