/*
 * Dispatches Flutter UI display events to one of four targets chosen by kind: 0 updates a
 * HostDelegate's flags, 1 updates a HostView and relays the event to each listener in its
 * displayListeners set, 2 reveals a SurfaceHost's view on first display and then unregisters
 * itself, and any other value toggles a FlutterRenderer's isDisplayingFlutterUi. The target must
 * have the type its kind casts to, or the callback throws ClassCastException.
 */
package app.render;

import android.app.Activity;
import android.os.Build;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

import java.util.HashSet;

/** Reacciona cuando la UI de Flutter se muestra o deja de mostrarse; {@code kind} elige el destino. */
public final class RenderStateListener implements FlutterUiDisplayListener {
   public final int kind;
   public final Object target;

   public RenderStateListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   private final void reset() {
   }

   @Override
   public final void onFlutterUiNoLongerDisplayed() {
      switch (this.kind) {
         case 0: {
            HostDelegate delegate = (HostDelegate)this.target;
            delegate.uiDisplayed = false;
            break;
         }
         case 1: {
            HostView view = (HostView)this.target;
            view.uiDisplayed = false;

            // The field is cast to a HashSet, so listeners are called in the set's unspecified
            // iteration order.
            for (FlutterUiDisplayListener listener : (HashSet<FlutterUiDisplayListener>)view.displayListeners) {
               listener.onFlutterUiNoLongerDisplayed();
            }
            break;
         }
         // Kind 2 reacts only to the first display; a hide event leaves the surface as it is.
         case 2:
            break;
         default: {
            FlutterRenderer renderer = (FlutterRenderer)this.target;
            renderer.isDisplayingFlutterUi = false;
         }
      }
   }

   @Override
   public final void onFlutterUiDisplayed() {
      switch (this.kind) {
         case 0: {
            HostDelegate delegate = (HostDelegate)this.target;
            Activity activity = delegate.activity;
            // reportFullyDrawn is called only on API 29 and above.
            if (Build.VERSION.SDK_INT >= 29) {
               activity.reportFullyDrawn();
            }

            delegate.uiDisplayed = true;
            // Nothing here clears firstFrameRendered, so unlike uiDisplayed it stays true after
            // the UI is hidden.
            delegate.firstFrameRendered = true;
            break;
         }
         case 1: {
            HostView view = (HostView)this.target;
            view.uiDisplayed = true;

            for (FlutterUiDisplayListener listener : (HashSet<FlutterUiDisplayListener>)view.displayListeners) {
               listener.onFlutterUiDisplayed();
            }
            break;
         }
         case 2: {
            SurfaceHost surface = (SurfaceHost)this.target;
            surface.view.setAlpha(1.0F);
            FlutterRenderer renderer = surface.renderer;
            // With no renderer the listener stays registered, and a later display runs this branch
            // again.
            if (renderer != null) {
               renderer.removeIsDisplayingFlutterUiListener(this);
            }
            break;
         }
         default:
            ((FlutterRenderer)this.target).isDisplayingFlutterUi = true;
      }
   }
}
