// Stand-in for the Flutter embedding's activity delegate (not served by any registry).
package app.render;

import android.app.Activity;
import android.view.ViewTreeObserver;

public final class HostDelegate {
    public final Activity activity;
    public boolean uiDisplayed;
    public boolean firstFrameRendered;
    /** The listener that holds the first draw, null once it removed itself. */
    public ViewTreeObserver.OnPreDrawListener preDrawListener;

    public HostDelegate(Activity activity) {
        this.activity = activity;
    }
}
