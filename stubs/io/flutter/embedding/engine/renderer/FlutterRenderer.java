// Stand-in for the Flutter engine's renderer (not served by any registry; no renderer is rebuilt):
// it only tells its listeners when the engine reports a first frame or that the UI is hidden.
package io.flutter.embedding.engine.renderer;

import app.render.RenderStateListener;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FlutterRenderer {
    /** Kept by the renderer's own listener. */
    public boolean isDisplayingFlutterUi;
    private final Set<FlutterUiDisplayListener> listeners = new LinkedHashSet<>();

    public FlutterRenderer() {
        listeners.add(new RenderStateListener(3, this));
    }

    /** A listener added while the UI shows is told at once. */
    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
        if (isDisplayingFlutterUi) {
            listener.onFlutterUiDisplayed();
        }
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }

    /** The engine's signal that a first frame was shown. */
    public void onFirstFrame() {
        // A copy, since a listener may remove itself meanwhile.
        for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
            listener.onFlutterUiDisplayed();
        }
    }

    /** The engine's signal that the UI is no longer shown. */
    public void onUiNoLongerDisplayed() {
        for (FlutterUiDisplayListener listener : new ArrayList<>(listeners)) {
            listener.onFlutterUiNoLongerDisplayed();
        }
    }
}
