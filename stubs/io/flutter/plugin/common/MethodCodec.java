// Stand-in for the Flutter engine (not served by any registry): encodes events for the Dart side,
// a one-byte tag and then the payload.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class MethodCodec {
    public static final byte SUCCESS = 0;
    public static final byte ERROR = 1;

    /** A success event; the stand-in carries byte arrays, as the app's streams send. */
    public ByteBuffer encodeSuccessEnvelope(Object value) {
        if (!(value instanceof byte[])) {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
        return tagged(SUCCESS, (byte[]) value);
    }

    public ByteBuffer encodeErrorEnvelope(String message) {
        return tagged(ERROR, String.valueOf(message).getBytes(StandardCharsets.UTF_8));
    }

    /** The Dart side's reading of an error event: its message. */
    public static String errorMessage(ByteBuffer event) {
        return new String(event.array(), 1, event.limit() - 1, StandardCharsets.UTF_8);
    }

    /**
     * Unlike Flutter's codec, raw bytes follow the tag, not typed values.
     */
    private static ByteBuffer tagged(byte tag, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 1);
        buffer.put(tag).put(payload).flip();
        return buffer;
    }
}
