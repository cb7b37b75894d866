/*
 * Runnable, posted to the main thread, that does one of three jobs by kind. Kind 0 reports the
 * payload exception's message as an error on the sink, and kind 1 sends a PCM byte chunk on the
 * sink's event channel. Any other kind passes a Typeface to a FontCallback.
 */
package app.audio;

import android.graphics.Typeface;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.IncomingStreamRequestHandler;

import support.FontCallback;

public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public PostedTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((EventSink) this.target).error(((Exception) this.payload).getMessage());
                return;
            case 1:
                EventSink sink = (EventSink) this.target;
                byte[] pcm = (byte[]) this.payload;
                IncomingStreamRequestHandler stream = sink.requestHandler;
                // Solo se entrega si el destino sigue activo y es el actual.
                if (!sink.hasEnded.get() && stream.activeSink.get() == sink) {
                    EventChannel sender = stream.channel;
                    // Encodes the bytes with the channel's codec as a success envelope and sends
                    // them through its messenger under the channel name.
                    sender.messenger.send(sender.name, sender.codec.encodeSuccessEnvelope(pcm));
                    return;
                }
                return;
            default:
                ((FontCallback) this.target).onFontRetrieved((Typeface) this.payload);
                return;
        }
    }
}
