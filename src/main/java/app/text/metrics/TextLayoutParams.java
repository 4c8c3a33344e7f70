package app.text.metrics;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

/**
 * Holds a text paint with its direction and line-break settings. Equality compares paint
 * attributes one by one, not paint identity.
 */
public final class TextLayoutParams {
    /**
     * The paint used for the text.
     */
    public final TextPaint paint;

    /**
     * The text direction of the text.
     */
    public final TextDirectionHeuristic direction;

    /**
     * The line break strategy.
     */
    public final int breakStrategy;

    /**
     * The hyphenation frequency.
     */
    public final int hyphenationFrequency;

    /**
     * Every field is taken from the platform params.
     */
    public TextLayoutParams(PrecomputedText.Params param) {
        paint = param.getTextPaint();
        direction = param.getTextDirection();
        breakStrategy = param.getBreakStrategy();
        hyphenationFrequency = param.getHyphenationFrequency();
    }

    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic textDir,
                        int breakStrategy, int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The platform params are built but not kept.
            PrecomputedText.Params.Builder builder =
                    new PrecomputedText.Params.Builder(paint)
                            .setBreakStrategy(breakStrategy)
                            .setHyphenationFrequency(hyphenationFrequency);
            builder.setTextDirection(textDir);

            builder.build();
        }
        // Only a reference to the paint is stored. equals, hashCode and toString read it live, so
        // changing the paint later changes all three.
        this.paint = paint;
        this.direction = textDir;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    /**
     * Returns true if the given object is considered equal.
     * <p>
     * The object is considered equal if the following all attributes are the same.
     * <ul>
     * <li>the text size</li>
     * <li>the text scale factor</li>
     * <li>the text skew factor</li>
     * <li>the letter spacing</li>
     * <li>the font feature settings</li>
     * <li>the Paint flags</li>
     * <li>the elegant text height flag</li>
     * <li>the text locale list</li>
     * <li>the typeface (by equality, not reference)</li>
     * <li>the text direction</li>
     * <li>the break strategy</li>
     * <li>the hyphenation frequency</li>
     * </ul>
     *
     * @param o the object to be compared
     * @return true if the given object is considered equal, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TextLayoutParams)) {
            return false;
        }

        TextLayoutParams other = (TextLayoutParams) o;
        // The int fields are compared first, before any paint getters are called.
        if (breakStrategy != other.breakStrategy ||
                hyphenationFrequency != other.hyphenationFrequency) {
            return false;
        }
        final Paint laterPaint = paint;
        final Paint earlierPaint = other.paint;
        final float lTextSkewX = laterPaint.getTextSkewX();
        final float eTextSkewX = earlierPaint.getTextSkewX();
        // Floats are compared with !=, so any difference in size, scale, skew or spacing makes the
        // two unequal.
        if (laterPaint.getTextSize() != earlierPaint.getTextSize()
                || laterPaint.getTextScaleX() != earlierPaint.getTextScaleX()
                || lTextSkewX != eTextSkewX
                || laterPaint.getLetterSpacing() != earlierPaint.getLetterSpacing()
                || !TextUtils.equals(laterPaint.getFontFeatureSettings(),
                earlierPaint.getFontFeatureSettings())
                || laterPaint.getFlags() != earlierPaint.getFlags()
                || laterPaint.isElegantTextHeight() != earlierPaint.isElegantTextHeight()) {
            return false;
        }
        if (!laterPaint.getTextLocales().equals(earlierPaint.getTextLocales())) {
            return false;
        }

        Typeface laterTypeface = laterPaint.getTypeface();
        Typeface earlierTypeface = earlierPaint.getTypeface();
        // Typefaces are compared with equals. Two null typefaces count as equal.
        if (laterTypeface == null) {
            if (earlierTypeface != null) {
                return false;
            }
        } else {
            if (!laterTypeface.equals(earlierTypeface)) {
                return false;
            }
        }

        // The direction is compared by reference. The TextDirectionHeuristics constants are shared
        // instances.
        return direction == other.direction;
    }

    /**
     * Returns the hash code of this object.
     *
     * @return the hash code of this object.
     */
    @Override
    public int hashCode() {
        // The hash is computed from the live paint, so changing the paint after this object is put
        // in a hash set or map makes it unfindable.
        return Objects.hash(
                // TextPaint
                paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(),
                paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocales(),
                paint.getTypeface(), paint.isElegantTextHeight(),
                // Precomputed text layout parameters.
                direction, breakStrategy, hyphenationFrequency);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("textSize=" + paint.getTextSize());
        sb.append(", textScaleX=" + paint.getTextScaleX());
        sb.append(", textSkewX=" + paint.getTextSkewX());
        sb.append(", letterSpacing=" + paint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + paint.isElegantTextHeight());
        sb.append(", textLocale=" + paint.getTextLocales());
        sb.append(", typeface=" + paint.getTypeface());
        // Paint has font variation settings only from API 26.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            sb.append(", variationSettings=" + paint.getFontVariationSettings());
        }
        sb.append(", textDir=" + direction);
        sb.append(", breakStrategy=" + breakStrategy);
        sb.append(", hyphenationFrequency=" + hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }
}
