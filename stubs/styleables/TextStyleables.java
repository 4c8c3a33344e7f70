package styleables;

import com.evvivex.app.R;

/**
 * Stand-in for the library's text-appearance styleable: the attributes LineHeightTextView reads
 * from an appearance, in ascending order; index 1 is the platform's line height, index 2 the app's.
 */
public final class TextStyleables {
    public static final int[] textAppearance = {android.R.attr.textAppearance, android.R.attr.lineHeight, R.attr.lineHeight};

    private TextStyleables() {
    }
}
