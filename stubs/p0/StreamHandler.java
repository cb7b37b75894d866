// Stand-in for the Flutter engine (not served by any registry): what an event channel tells the
// app when the Dart side listens or cancels.
package p0;

public interface StreamHandler {
    void onListen(Object arguments, g_2 events);

    void onCancel(Object arguments);
}
