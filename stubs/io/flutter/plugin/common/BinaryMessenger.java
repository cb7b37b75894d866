// Stand-in for the Flutter engine (not served by any registry): the messenger between the app's
// channels and the Dart side. With no Dart code here, its Dart side is a small API that a caller
// uses to invoke methods, listen to and cancel streams, and read the events the app sent.
package io.flutter.plugin.common;

import io.flutter.plugin.common.EventChannel.IncomingStreamRequestHandler;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, IncomingStreamRequestHandler> streamHandlers = new HashMap<>();
    private final Map<String, List<ByteBuffer>> received = new HashMap<>();

    /** Registers the handler of a method channel; null detaches it. */
    public void setMethodHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    /** Registers the handler of an event channel; null detaches it. */
    public void setStreamHandler(String channel, IncomingStreamRequestHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Hands a message from the app to the Dart side. */
    public void send(String channel, ByteBuffer message) {
        received.computeIfAbsent(channel, name -> new ArrayList<>()).add(message);
    }

    // The Dart side.

    /**
     * Calls a method; a channel with no handler answers not implemented, and a handler that throws
     * answers an error.
     */
    public void invokeMethod(String channel, String method, Map<String, Object> arguments, Result reply)
            throws InterruptedException {
        MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // Flutter's method channel also answers a thrown RuntimeException with code "error"
            // and its message, but adds its stack trace, which this stub drops.
            reply.error("error", e.getMessage(), null);
        }
    }

    /** Starts listening to a stream; false when no handler is registered for it. */
    public boolean listen(String channel, Object arguments) {
        IncomingStreamRequestHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.listen(arguments);
        }
        return handler != null;
    }

    /** Cancels a stream; false when no handler is registered for it. */
    public boolean cancel(String channel, Object arguments) {
        IncomingStreamRequestHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.cancel(arguments);
        }
        return handler != null;
    }

    /** The messages received on a channel since the last call, oldest first. */
    public List<ByteBuffer> takeReceived(String channel) {
        List<ByteBuffer> messages = received.remove(channel);
        return messages == null ? new ArrayList<>() : messages;
    }
}
