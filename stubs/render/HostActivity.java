// Stand-in for the Flutter embedding's host activity (not served by any registry). It holds the
// engine's messenger, wires the view, surface and renderer as the embedding does, and calls
// configureFlutterEngine, where the app registers its channels. With no Dart renderer, the
// engine reports its first frame once the activity is resumed, and that the UI is no longer
// shown when the activity stops.
package render;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import app.render.HostDelegate;
import app.render.HostView;
import app.render.PreDrawGate;
import app.render.RenderStateListener;
import app.render.SurfaceHost;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;

public class HostActivity extends Activity {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final FlutterRenderer renderer = new FlutterRenderer();
    public HostDelegate delegate;
    public HostView view;
    public SurfaceHost surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new HostDelegate(this);
        view = new HostView(this);
        surface = new SurfaceHost(new SurfaceView(this), renderer);
        view.addView(surface.view);
        setContentView(view);
        renderer.addIsDisplayingFlutterUiListener(new RenderStateListener(1, view));
        renderer.addIsDisplayingFlutterUiListener(new RenderStateListener(2, surface));
        view.displayListeners.add(new RenderStateListener(0, delegate));
        delegate.preDrawListener = new PreDrawGate(delegate, view);
        view.getViewTreeObserver().addOnPreDrawListener(delegate.preDrawListener);
        configureFlutterEngine(messenger);
    }

    /** Where the app registers its channels. */
    public void configureFlutterEngine(BinaryMessenger messenger) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!renderer.isDisplayingFlutterUi) {
            renderer.onFirstFrame();
        }
    }

    @Override
    protected void onStop() {
        renderer.onUiNoLongerDisplayed();
        super.onStop();
    }
}
