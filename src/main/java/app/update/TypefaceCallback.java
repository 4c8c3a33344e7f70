/*
 * A single-method callback through which a retrieved Typeface is delivered.
 */
package app.update;

import android.graphics.Typeface;

/**
 * Handed in by the caller of UpdateTask's task 0: receives the typeface it retrieved.
 */
public interface TypefaceCallback {
    void onTypefaceRetrieved(Typeface typeface);
}
