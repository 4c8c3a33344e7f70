/*
 * Builds the context a themed widget should inflate with. It resolves a material theme overlay
 * from the view's attributes or default style, wraps the context in that overlay, then layers the
 * view's own theme attribute on top.
 */
package app.view.theme;

import com.evvivex.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import themes.ThemedContextWrapper;

public abstract class ThemeContextWrapper {
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] themeOverlayAttrs = {R.attr.materialThemeOverlay};

    // Wraps the context in the theme overlay named by the attributes, unless it already carries it.
    public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray overlayArray = context.obtainStyledAttributes(attrs, themeOverlayAttrs, defStyleAttr, defStyleRes);
        // A 0 here means no overlay is set, and the context is returned unchanged.
        int overlayId = overlayArray.getResourceId(0, 0);
        overlayArray.recycle();
        boolean alreadyThemed = context instanceof ThemedContextWrapper
                && ((ThemedContextWrapper) context).themeResId == overlayId;
        if (overlayId != 0 && !alreadyThemed) {
            ThemedContextWrapper wrapped = new ThemedContextWrapper(context, overlayId);
            // Read without the default style, so only a theme written on the view itself is
            // layered. android:theme wins over the app theme attribute, and applyStyle with force
            // true lets it override the overlay's values.
            TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
            int themeId = themeArray.getResourceId(0, 0);
            int fallbackThemeId = themeArray.getResourceId(1, 0);
            themeArray.recycle();
            themeId = themeId != 0 ? themeId : fallbackThemeId;
            if (themeId != 0) {
                wrapped.getTheme().applyStyle(themeId, true);
            }
            return wrapped;
        }
        return context;
    }
}
