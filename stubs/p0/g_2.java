// Stand-in for the Flutter engine (not served by any registry): the sink of one listen on an
// event channel.
package p0;

import java.util.concurrent.atomic.AtomicBoolean;

import N.b_2;

public final class g_2 {
    /** Set once the Dart side cancelled this listen. */
    public final AtomicBoolean a = new AtomicBoolean();
    public final b_2 b;

    public g_2(b_2 stream) {
        this.b = stream;
    }

    /** Sends an error event, while this sink is still the active one. */
    public void a(String message) {
        if (a.get() || b.f.get() != this) {
            return;
        }
        h_2 channel = b.h;
        channel.a.r(channel.b, channel.c.error(message));
    }
}
