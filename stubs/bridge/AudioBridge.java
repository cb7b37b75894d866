// Stand-in for the Flutter engine (not served by any registry): a named channel, whose method
// handler or stream handler is registered on the messenger.
package bridge;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.IncomingStreamRequestHandler;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodCodec;

public final class AudioBridge {
    public final BinaryMessenger messenger;
    public final String name;

    public AudioBridge(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Handles the method calls on this channel; null detaches the handler. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodHandler(name, handler);
    }

    /** Handles listen and cancel of this channel's stream; null detaches the handler. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler == null ? null
                : new IncomingStreamRequestHandler(handler, new EventChannel(messenger, name, new MethodCodec())));
    }
}
