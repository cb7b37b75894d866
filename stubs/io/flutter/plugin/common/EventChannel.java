// Stand-in for the Flutter engine (not served by any registry): an event channel, the handler of
// the Dart side's listen and cancel requests, and the sink of one listen.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** What an event channel tells the app when the Dart side listens or cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public static final class IncomingStreamRequestHandler {
        /** The active sink, null while nobody listens. */
        public final AtomicReference<EventSink> activeSink = new AtomicReference<>();
        public final EventChannel channel;
        public final StreamHandler handler;

        public IncomingStreamRequestHandler(StreamHandler handler, EventChannel channel) {
            this.handler = handler;
            this.channel = channel;
        }

        /**
         * A repeated listen replaces the sink without calling onCancel, unlike Flutter, which
         * cancels the earlier listen first.
         */
        public void listen(Object arguments) {
            EventSink sink = new EventSink(this);
            activeSink.set(sink);
            handler.onListen(arguments, sink);
        }

        public void cancel(Object arguments) {
            EventSink sink = activeSink.getAndSet(null);
            if (sink == null) {
                return;
            }
            sink.hasEnded.set(true);
            handler.onCancel(arguments);
        }
    }

    public static final class EventSink {
        /** Set once the Dart side cancelled this listen. */
        public final AtomicBoolean hasEnded = new AtomicBoolean();
        public final IncomingStreamRequestHandler requestHandler;

        public EventSink(IncomingStreamRequestHandler requestHandler) {
            this.requestHandler = requestHandler;
        }

        /** Sends an error event, while this sink is still the active one. */
        public void error(String message) {
            if (hasEnded.get() || requestHandler.activeSink.get() != this) {
                return;
            }
            EventChannel channel = requestHandler.channel;
            channel.messenger.send(channel.name, channel.codec.encodeErrorEnvelope(message));
        }
    }
}
