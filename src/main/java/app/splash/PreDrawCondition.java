package app.splash;

/**
 * Asked on every pre-draw pass while the splash listener is attached.
 */
public interface PreDrawCondition {

    // True while the splash screen has to stay on screen.
    boolean shouldKeepOnScreen();
}
