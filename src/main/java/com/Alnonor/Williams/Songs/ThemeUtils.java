package com.Alnonor.Williams.Songs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes so the screen can tint its controls like its toolbar.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the context's theme points at (for example toolbar_theme), or 0
     * when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true follows references, so resourceId is the style itself and not an
        // attribute pointing at it.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style laid over it, the way a view themed with that style sees
     * it: a toolbar theme is an overlay, so what it does not set comes from the app theme.
     */
    public static Resources.Theme getTheme(Context context, int themeResId) {
        // A new theme, so applying the style leaves the context's own theme untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // The context's theme is copied in first, so the style only overlays it. force=true lets
        // the style's values replace ones already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's foreground colour, read from android:textColorPrimary: that is the colour a
     * toolbar draws its title in, so icons tinted with it match the title. colorControlNormal was
     * not used because it is the colour of idle widgets, not of the toolbar's text.
     */
    public static int themeColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's second foreground colour, read from android:textColorSecondary: dimmer than the
     * first, so a mode icon tinted with it reads as off beside one tinted with the first.
     */
    public static int themeColor(Resources.Theme theme, int fallback) {
        return themeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour state list gives its default colour; an unset attribute gives the fallback. */
    private static int themeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        // recycle in finally returns the array even when getColor throws.
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }

    /** The colour an attribute of the context's theme holds, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 is also transparent black, so an unset attribute looks the same as a transparent
            // colour.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
