/*
 * Looks up the NotificationManager once, when constructed from a Context, and keeps it in a final
 * field.
 */
package notifications;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerHolder {
    public final NotificationManager manager;

    public NotificationManagerHolder(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }
}
