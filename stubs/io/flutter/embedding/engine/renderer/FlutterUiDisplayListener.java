// Stand-in for the Flutter engine (not served by any registry): told when Flutter's UI shows.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
