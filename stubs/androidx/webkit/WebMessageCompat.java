package androidx.webkit;

/**
 * Stand-in for androidx.webkit's WebMessageCompat: the text a page posted.
 */
public final class WebMessageCompat {
    private final String data;

    public WebMessageCompat(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
