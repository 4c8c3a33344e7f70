package app.crash;

/**
 * Holds the store of the render-crash budget, shared by MainActivity's retry and the WebView
 * client's crash recovery.
 */
public final class ContentPayload {
    public final Object updatePrefs;

    public ContentPayload(Object updatePrefs) {
        this.updatePrefs = updatePrefs;
    }
}
