/*
 * Watches the activity's decor view for child additions during splash start-up, and is installed
 * there by SplashScreenHelper.installWindowListener. As soon as a SplashScreenView child appears,
 * it clears the decor view's hierarchy listener. It therefore handles that event once, and later
 * child changes go unobserved.
 */
package app.splash;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import com.evvivex.app.MainActivity;


import kotlin.jvm.internal.Intrinsics;

public final class SplashHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    public final SplashScreenHelper helper;
    public final MainActivity activity;

    public SplashHierarchyListener(SplashScreenHelper helper, MainActivity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        if (child instanceof SplashScreenView) {
            SplashScreenView splashView = (SplashScreenView) child;
            Intrinsics.checkNotNullParameter(splashView, "child");
            WindowInsets insets = new WindowInsets.Builder().build();
            Rect bounds = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            if (insets == splashView.getRootView().computeSystemWindowInsets(insets, bounds)) {
                bounds.isEmpty();
            }
            // Passing null unregisters this listener from the same decor view it was set on,
            // reached again through the activity's window.
            ViewGroup decorView = (ViewGroup) this.activity.getWindow().getDecorView();
            decorView.setOnHierarchyChangeListener(null);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
