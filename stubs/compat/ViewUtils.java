package compat;

import java.util.WeakHashMap;

/**
 * Stand-in for AndroidX's ViewCompat static state: its per-view cache, which the project only reads.
 */
public final class ViewUtils {
    public static final WeakHashMap viewCache = new WeakHashMap();

    private ViewUtils() {
    }
}
