package audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** Platform calls for the playback service and the channel its notification is posted on. */
public final class PlatformCompat {
    /**
     * Every notification posted for the service must use this id, or it lands on no channel.
     */
    public static final String CHANNEL_ID = "brivodor_audio";

    private PlatformCompat() {
    }

    /**
     * A service started this way must call startForeground soon afterwards, or the system stops
     * it.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** Nothing is needed before the channel is made: createChannel builds it whole. */
    public static void prepareChannel() {
    }

    /** Low importance, so the ongoing notification stays out of the way. */
    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "BrivoDor", NotificationManager.IMPORTANCE_LOW);
    }

    /** The channel plays no sound of its own. */
    public static void configureChannel(NotificationChannel channel) {
        // A null URI and null attributes leave the channel silent.
        channel.setSound(null, null);
    }

    /** Nor does it light the LED or vibrate. */
    public static void applyChannelOptions(NotificationChannel channel) {
        channel.enableLights(false);
        channel.enableVibration(false);
    }
}
