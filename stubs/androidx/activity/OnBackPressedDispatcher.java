package androidx.activity;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import app.webview.BackPressedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX's OnBackPressedDispatcher: a back press goes to the most recently added
 * enabled callback, or to the fallback when none is enabled.
 */
public final class OnBackPressedDispatcher {
    private final Runnable fallbackOnBackPressed;
    private final List<BackPressedCallback> callbacks = new ArrayList<>();
    public OnBackInvokedDispatcher onBackInvokedDispatcher;

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    /** Adds the callback unless its owner is already destroyed. */
    public void addCallback(LifecycleOwner owner, BackPressedCallback callback) {
        if (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            // AndroidX attaches the callback only while the owner is started and drops it on
            // destroy; this keeps it for good.
            callbacks.add(callback);
        }
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackPressedCallback callback = callbacks.get(i);
            if (callback.isEnabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallbackOnBackPressed.run();
    }

    /** From API 33 the platform reports back gestures here instead of through onBackPressed. */
    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker) {
        onBackInvokedDispatcher = invoker;
        // AndroidX registers only while a callback is enabled; this always registers.
        invoker.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
    }
}
