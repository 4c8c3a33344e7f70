/*
 * Holds one UpdatePrefs reference, fixed at construction, as the single place the render-crash
 * budget is kept.
 */
package app.crash;

import app.prefs.UpdatePrefs;

/**
 * Holds the store of the render-crash budget, shared by MainActivity's retry and the WebView
 * client's crash recovery.
 */
public final class RenderCrashGuard {
    public final UpdatePrefs store;

    public RenderCrashGuard(UpdatePrefs store) {
        this.store = store;
    }
}
