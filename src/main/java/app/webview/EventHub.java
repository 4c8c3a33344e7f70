package app.webview;

import kotlin.jvm.functions.Function0;

import androidx.fragment.app.F;

import com.evvivex.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Enabled flag and listener list, created either for the main activity or for a fragment owner.
 */
public final class EventHub {
    public boolean silentAndroid;
    /**
     * Iteration sees a snapshot, so listeners can be added or removed during dispatch.
     */
    public final CopyOnWriteArrayList listeners;
    public Function0 callback;
    public int mode;
    public Object host;

    public EventHub(boolean silentAndroid) {
        this.silentAndroid = silentAndroid;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Activity host: silentAndroid true, mode 0.
     */
    public EventHub(MainActivity activity) {
        this(true);
        this.mode = 0;
        this.host = activity;
    }

    /**
     * Fragment owner host: silentAndroid false, mode 1.
     */
    public EventHub(F owner) {
        this(false);
        this.mode = 1;
        this.host = owner;
    }
}
