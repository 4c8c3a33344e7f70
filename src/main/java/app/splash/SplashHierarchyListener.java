package app.splash;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import com.evvivex.app.MainActivity;


import kotlin.jvm.internal.Intrinsics;

/**
 * Waits for the platform SplashScreenView to be added to the decor view.
 */
public final class SplashHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    public final SplashScreenHelper helper;
    public final MainActivity activity;

    public SplashHierarchyListener(SplashScreenHelper helper, MainActivity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        // Any other child added to the decor view is ignored, and the listener stays installed.
        if (child instanceof SplashScreenView) {
            SplashScreenView child2 = (SplashScreenView) child;
            Intrinsics.checkNotNullParameter(child2, "child");
            WindowInsets windInset = new WindowInsets.Builder().build();
            Rect statusBarBoundsCurrent = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            if (windInset == child2.getRootView().computeSystemWindowInsets(windInset, statusBarBoundsCurrent)) {
                statusBarBoundsCurrent.isEmpty();
            }
            ViewGroup dv = (ViewGroup) this.activity.getWindow().getDecorView();
            // The listener removes itself after the first SplashScreenView, so later additions are
            // never seen.
            dv.setOnHierarchyChangeListener(null);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
