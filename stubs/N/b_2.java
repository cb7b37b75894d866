// Stand-in for the Flutter engine (not served by any registry): an event channel's handler of the
// Dart side's listen and cancel requests.
package N;

import java.util.concurrent.atomic.AtomicReference;

import p0.StreamHandler;
import p0.g_2;
import p0.h_2;

public final class b_2 {
    /** The active sink, null while nobody listens. */
    public final AtomicReference<g_2> f = new AtomicReference<>();
    public final h_2 h;
    public final StreamHandler handler;

    public b_2(StreamHandler handler, h_2 channel) {
        this.handler = handler;
        this.h = channel;
    }

    public void listen(Object arguments) {
        g_2 sink = new g_2(this);
        f.set(sink);
        handler.onListen(arguments, sink);
    }

    public void cancel(Object arguments) {
        g_2 sink = f.getAndSet(null);
        if (sink == null) {
            return;
        }
        sink.a.set(true);
        handler.onCancel(arguments);
    }
}
