/*
 * Ties the splash screen to page loading. attach stores the keep condition and installs a pre-draw
 * gate on the activity's content view. installWindowListener applies the post-splash theme and
 * hooks the decor view until the system splash view shows up. With FileChooserCallback as the
 * condition, content stays undrawn until the activity's firstPageLoaded is set.
 */
package app.splash;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.webview.FileChooserCallback;

import com.evvivex.app.MainActivity;

import splashcore.SplashScreenBase;

public final class SplashScreenHelper extends SplashScreenBase {
    /**
     * Kept so a repeated attach can unregister the previous gate before adding a new one; only the
     * latest gate is tracked.
     */
    public SplashPreDrawListener preDrawListener;

    public final SplashHierarchyListener hierarchyListener;

    public SplashScreenHelper(MainActivity activity) {
        super(activity);
        this.hierarchyListener = new SplashHierarchyListener(this, activity);
    }

    @Override
    public final void attach(FileChooserCallback condition) {
        this.condition = condition;
        View content = this.activity.findViewById(android.R.id.content);
        ViewTreeObserver observer = content.getViewTreeObserver();
        // isAlive is checked because a ViewTreeObserver that is no longer alive throws on removal.
        if (this.preDrawListener != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this.preDrawListener);
        }
        SplashPreDrawListener splashPreDrawListener = new SplashPreDrawListener(this, content, 1);
        this.preDrawListener = splashPreDrawListener;
        observer.addOnPreDrawListener(splashPreDrawListener);
    }

    @Override
    public final void installWindowListener() {
        MainActivity activity = (MainActivity) this.activity;
        Resources.Theme theme = activity.getTheme();
        TypedValue typedValue = new TypedValue();
        applyPostSplashTheme(theme, typedValue);

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.setOnHierarchyChangeListener(hierarchyListener);
    }
}
