// Stand-in for the Flutter engine (not served by any registry): an event channel.
package p0;

public final class h_2 {
    public final BinaryMessenger a;
    public final String b;
    public final EventCodec c;

    public h_2(BinaryMessenger messenger, String name, EventCodec codec) {
        this.a = messenger;
        this.b = name;
        this.c = codec;
    }
}
