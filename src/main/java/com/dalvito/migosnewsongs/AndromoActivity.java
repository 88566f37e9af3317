/*
 * Gives every screen one creation sequence. onCreate lets the subclass set its layout, then
 * installs the layout's view of id toolbar as the support action bar, with an up arrow when the
 * parent is reachable. onPostCreate then passes the theme's primary colour to
 * onToolbarSwatchReady, after the subclass has built its views. The abstract getters are the
 * subclass's answers that drive these steps, and ThemeChecker separately tests a theme's resource
 * name.
 */
package com.dalvito.migosnewsongs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the subclass's layout, makes its Toolbar the action bar and
 * hands the toolbar's colour to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * rgbColor is the toolbar's colour, -1 when the theme gives none; a themeColor of -1 asks for
     * the colours of the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int rgbColor, int themeColor);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing and no
        // action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view is tolerated: no action bar is installed and nothing
            // fails.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The subclass's onCreate has built its views by now, so it gets the toolbar's colour here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Titles the action bar when one was installed, otherwise the window, so it works whether or
     * not the toolbar was set up.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Answers whether the menu the subclass filled shows: not when hideMenu is set.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // With hideMenu true the superclass is never asked and false is returned.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    public static class ThemeChecker {
        /**
         * True when the name of the screen's theme holds word, ignoring case.
         */
        public boolean hasTheme(Context context, String word) {
            try {
                // For an activity this is the theme declared for that component, read through the
                // PackageManager; for any other context it is the application's theme. A value of
                // 0 means none was declared, so no name can be looked up.
                int theme = context instanceof Activity
                        ? context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource()
                        : context.getApplicationInfo().theme;
                // Example: a theme entry named AppTheme.Dark with word "dark" gives true. Both
                // sides are lowercased with Locale.US so the result does not shift with the device
                // locale.
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
