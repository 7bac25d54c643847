package com.Alnonor.Williams.Songs;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate builds the screen in a fixed order (layout, theme colours,
 * then ads) and each screen supplies the parts through the methods below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** A value worked out once and shared by every instance of a screen (the ads decision). */
    public static class CachedFlag {
        /**
         * computed stays false until value has been worked out once; value means nothing before
         * that.
         */
        public boolean computed;
        public boolean value;
    }

    /** The screens' class names, relative to the package, as R.array.activity_000_classes lists them. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /**
     * Asked once in onCreate; a screen whose answer changes later must call reloadAds itself.
     */
    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    /**
     * Colours the screen; -1 for either colour means "keep the current one or read it from the
     * theme", which is what onCreate passes.
     */
    protected abstract void applyThemeColors(int proposedBackground, int proposedPrimary);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes first because applyThemeColors and reloadAds look up its views.
        setContentLayout();
        applyThemeColors(-1, -1);
        if (shouldShowAds()) {
            reloadAds();
        }
    }

    /**
     * The base has no ad view of its own; a screen that shows ads overrides this to load them
     * into its layout.
     */
    public void reloadAds() {
    }

    /** The options menu after the screen has filled it; true shows it. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        // The base adds no items; the inflater goes unused here and the framework's answer decides
        // whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }
}
