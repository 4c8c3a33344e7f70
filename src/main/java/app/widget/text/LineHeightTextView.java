/*
 * A text view that, on setTextAppearance, also applies a line height read from the text appearance
 * style, unless the theme turns that off.
 */
package app.widget.text;

import com.evvivex.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import app.dialogs.DownloadDialogs;

import styleables.TextStyleables;

import widgets.CompatTextView;

public final class LineHeightTextView extends CompatTextView {
    public LineHeightTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }


    // Returns the first non-negative pixel size among the given attributes, following theme attribute references.
    public static int resolveDimension(Context context, TypedArray ta, int ...attrs) {
        // -1 marks nothing found. The loop stops at the first attribute that yields a non-negative
        // size, so earlier attributes take precedence. Example: with attrs 1 and 2 and only 2 set,
        // the size of 2 is returned; with neither set, -1 is returned.
        int value = -1;

        for (int index = 0; (index < attrs.length)
                && (value < 0); index++) {

            int attr = attrs[index];

            TypedValue tv = new TypedValue();
            // A theme reference stores the referenced attribute id in data, so its value is looked
            // up in the context's theme.
            if (ta.getValue(attr, tv)
                    && (tv.type == TypedValue.TYPE_ATTRIBUTE)) {
                TypedArray tmpTa = context.getTheme().obtainStyledAttributes(new int[] { tv.data });
                value = tmpTa.getDimensionPixelSize(0, -1);
                tmpTa.recycle();

            } else {
                value = ta.getDimensionPixelSize(attr, -1);
            }
        }

        return value;
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);

        // The theme flag defaults to true, so the line height is applied unless the theme sets it
        // to false.
        boolean applyLineHeight = DownloadDialogs.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
        if (applyLineHeight) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(resId, TextStyleables.textAppearance);
            int lineHeight = resolveDimension(getContext(), ta, 1, 2);
            ta.recycle();
            // A -1 from resolveDimension leaves the current line height untouched.
            if (lineHeight >= 0) {
                this.setLineHeight(lineHeight);
            }
        }
    }

}
