package splashcore;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import app.splash.SplashPreDrawListener;
import app.webview.FileChooserCallback;

import com.evvivex.app.R;

/**
 * Stand-in for AndroidX's SplashScreen implementation before API 31: switches to the theme the
 * launch theme names as postSplashScreenTheme, and holds drawing while the condition asks for it.
 */
public class SplashScreenBase {
    public final Activity activity;
    public Object condition;

    public SplashScreenBase(Activity activity) {
        this.activity = activity;
    }

    public void installWindowListener() {
        applyPostSplashTheme(activity.getTheme(), new TypedValue());
    }

    public void attach(FileChooserCallback condition) {
        this.condition = condition;
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(this, content, 0));
    }

    public final void applyPostSplashTheme(Resources.Theme theme, TypedValue typedValue) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true) && typedValue.resourceId != 0) {
            activity.setTheme(typedValue.resourceId);
        }
    }
}
