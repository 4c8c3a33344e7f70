package compat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import launcher.ActivityLauncher;
import results.ResultCallback;
import results.ResultData;

/**
 * Stand-in for AndroidX's AppCompatActivity and ComponentActivity: a lifecycle registry moved by
 * the activity callbacks, the back-press dispatcher, and activity-result registration.
 */
public class BaseActivity extends Activity implements LifecycleOwner {
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry();
    /** Numbers the activity-result registration keys. */
    public final AtomicInteger nextLocalRequestCode = new AtomicInteger();
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(this::finish);
    private final List<String> resultKeys = new ArrayList<>();
    /**
     * Unlike AndroidX, registrations are never dropped on ON_DESTROY and may be made after the
     * activity has started. Request codes are list positions, not codes saved across recreation.
     */
    private final List<ResultCallback> resultCallbacks = new ArrayList<>();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    /**
     * Registers the callback for results of the returned launcher's activities. The key names the
     * registration: registering it again replaces its callback. Its request code is its place in
     * the registration order.
     */
    public final ActivityLauncher registerForActivityResult(String key, ResultCallback callback) {
        int requestCode = resultKeys.indexOf(key);
        if (requestCode < 0) {
            resultKeys.add(key);
            resultCallbacks.add(callback);
            requestCode = resultKeys.size() - 1;
        } else {
            resultCallbacks.set(requestCode, callback);
        }
        return new ActivityLauncher(this, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < resultCallbacks.size()) {
            resultCallbacks.get(requestCode).onFileChooserResult(new ResultData(resultCode, data));
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(this, Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }
}
