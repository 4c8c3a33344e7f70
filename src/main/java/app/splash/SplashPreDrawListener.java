/*
 * Holds back drawing of a view while the owner's condition says the splash must stay, and
 * unregisters itself the first time the condition clears. SplashScreenHelper.attach creates it
 * with kind 1 on the content view. The owner's condition field must hold a PreDrawCondition.
 */
package app.splash;

import android.view.View;
import android.view.ViewTreeObserver;

import splashcore.SplashScreenBase;

public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Kind 0 accepts any SplashScreenBase owner; every other kind requires a SplashScreenHelper,
     * or the cast throws.
     */
    public final int kind;
    public final SplashScreenBase owner;
    public final View view;

    public SplashPreDrawListener(SplashScreenBase owner, View view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean onPreDraw() {
        switch (this.kind) {
            case 0: {
                SplashScreenBase owner = this.owner;
                // Drawing stays blocked while the condition keeps the splash screen on.
                if (!((PreDrawCondition) owner.condition).shouldKeepOnScreen()) {
                    ViewTreeObserver obs = this.view.getViewTreeObserver();
                    obs.removeOnPreDrawListener(this);
                    return true;
                }
                // Returning false cancels the current draw, so the pre-draw check runs again on
                // the next pass until the condition clears.
                return false;
            }
            default: {
                SplashScreenHelper self = (SplashScreenHelper) this.owner;
                if (!((PreDrawCondition) self.condition).shouldKeepOnScreen()) {
                    ViewTreeObserver obs = this.view.getViewTreeObserver();
                    obs.removeOnPreDrawListener(this);
                    return true;
                }
                return false;
            }
        }
    }
}
