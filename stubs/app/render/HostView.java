// Stand-in for the Flutter embedding's view (not served by any registry): a view group that
// forwards the renderer's display events to its own listeners.
package app.render;

import android.content.Context;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

import java.util.HashSet;

public final class HostView extends FrameLayout {
    public boolean uiDisplayed;
    public final HashSet<FlutterUiDisplayListener> displayListeners = new HashSet<>();

    public HostView(Context context) {
        super(context);
    }
}
