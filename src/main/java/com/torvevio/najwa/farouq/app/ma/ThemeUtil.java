/*
 * Resolves theme attributes for a given context or theme and returns a fixed fallback when the
 * theme leaves an attribute unset. Each TypedArray is recycled in a finally, so it goes back to
 * the framework even when reading throws.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and resources from themes. */
final class ThemeUtil {

    /** The text colour used when a theme names none: white, about 87% opaque. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    /**
     * A negative attribute in a state set means that state is absent, so this set selects the
     * colour drawn for a view that is not enabled.
     */
    private static final int[] DISABLED_STATE = { -android.R.attr.state_enabled };

    private ThemeUtil() {
    }

    /** The colour the context's theme gives attr, or -1 when the theme gives none. */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // -1 is also the int value of opaque white, so a caller cannot tell an unset attribute
            // from a white one.
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }

    /** The resource id the context's theme gives attr, or 0 when the theme gives none. */
    static int getAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument follows references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style styleRes (a theme or theme overlay) applied over it. */
    static Resources.Theme getTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps its attributes, and applyStyle with force set to
        // true then lets styleRes override any of them.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour (android:textColorPrimary), white 87% when it has none. */
    static int getPrimaryColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return values.getColor(0, DEFAULT_TEXT_COLOR);
        } finally {
            values.recycle();
        }
    }

    /**
     * The theme's primary text colour as drawn dim (its disabled state), or fallback when the
     * theme has no primary text colour.
     */
    static int getPrimaryColor(Resources.Theme theme, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            ColorStateList colors = values.getColorStateList(0);
            // A plain colour resource also yields a state list holding that one colour, so the
            // result is then that colour.
            return (colors == null) ? fallback : colors.getColorForState(DISABLED_STATE, fallback);
        } finally {
            values.recycle();
        }
    }
}
