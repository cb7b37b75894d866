package h;

import android.graphics.Typeface;

/** Receives a loaded Typeface. */
public interface s {
    void b(Typeface typeface);
}
