/*
 * Opens one app-private SharedPreferences file and exposes it directly, with no accessors of its
 * own.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One of the app's preference stores. Kind 0 keeps the saved locale, kind 1 the update check and
 * dismissed updates, kind 2 the render-crash budget.
 */
public final class UpdatePrefs {
    public final SharedPreferences prefs;

    public UpdatePrefs(Context context, int kind) {
        // Any kind other than 0 or 1, such as 5, falls through to the render-crash file.
        String name = kind == 0 ? "app_locale" : kind == 1 ? "app_update" : "render_crash_guard";
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
