package app.render;

import android.view.ViewTreeObserver;

/** Retiene el dibujo de la vista hasta que la UI de Flutter se muestra; entonces se quita a sí mismo. */
public final class PreDrawGate implements ViewTreeObserver.OnPreDrawListener {
   public final HostDelegate holder;
   public final HostView view;

   public PreDrawGate(HostDelegate holder, HostView view) {
      this.holder = holder;
      this.view = view;
   }

   @Override
   public final boolean onPreDraw() {
      // Clearing preDrawListener keeps the listener from being removed a second time.
      if (this.holder.uiDisplayed && this.holder.preDrawListener != null) {
         this.view.getViewTreeObserver().removeOnPreDrawListener(this);
         this.holder.preDrawListener = null;
      }

      // Returning false cancels this draw pass, so the view stays undrawn until the UI is
      // displayed.
      return this.holder.uiDisplayed;
   }
}
