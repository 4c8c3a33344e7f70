package themes;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Stand-in for AppCompat's ContextThemeWrapper: the framework's, telling which theme it wraps in.
 */
public class ThemedContextWrapper extends ContextThemeWrapper {
    public final int themeResId;

    public ThemedContextWrapper(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
