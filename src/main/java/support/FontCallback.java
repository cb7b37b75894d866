package support;

import android.graphics.Typeface;

/** Receives a loaded Typeface. */
public interface FontCallback {
    /**
     * Called once the typeface has loaded.
     */
    void onFontRetrieved(Typeface typeface);
}
