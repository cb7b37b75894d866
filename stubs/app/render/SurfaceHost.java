// Stand-in for the Flutter embedding's render surface (not served by any registry): the view the
// engine draws into, transparent until the first frame.
package app.render;

import android.view.View;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class SurfaceHost {
    public final View view;
    public final FlutterRenderer renderer;

    public SurfaceHost(View view, FlutterRenderer renderer) {
        this.view = view;
        this.renderer = renderer;
        view.setAlpha(0f);
    }
}
