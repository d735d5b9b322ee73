/*
 * Gives every screen one lifecycle. onCreate calls the subclass's setContentView, makes the
 * toolbar the action bar and turns on Up when isParentReachable says so. onPostCreate then reads
 * the toolbar colours from the theme and passes them to onToolbarSwatchReady. Pressing Up asks
 * ParentChecker.findParent for a declared parent activity, starts it with CLEAR_TOP and finishes
 * this one; without a parent the press goes to AppCompatActivity.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the layout through setContentView(), makes the layout's
 * toolbar the action bar, shows Up when a parent activity is reachable, and hands the subclass the
 * toolbar's colours once its onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stays null when isToolbarEnabled is false, which is why setToolbarTitle checks it.
     */
    private Toolbar toolbar;

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Class names, relative to the package, of the activities that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Sets the layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once after onCreate with the toolbar's background and title colours from the theme,
     * each -1 when the theme gives none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // isParentReachable only decides whether the arrow shows; where it leads is looked up
            // again when the arrow is pressed.
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Here, after the subclass's onCreate, its views (such as inflated stubs) are in place.
        int textColor = -1;
        // A zero resource means the theme sets no toolbar theme, so the title colour stays -1.
        int toolbarTheme = ThemeUtil.getAttrResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            textColor = ThemeUtil.getPrimaryColor(ThemeUtil.getTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtil.getColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Adds no items of its own to the menu the subclass has built; true shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the Up arrow.
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP removes the activities above an existing instance of the parent and
                // brings it forward instead of stacking a second copy; finish then drops this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no declared parent the press goes to AppCompatActivity's own handling.
        return super.onOptionsItemSelected(item);
    }

    /** Finds whether Up from an activity leads to another activity of this app. */
    static class ParentChecker {

        /**
         * True when one of the activity's parent class names is another activity this app
         * declares. The theme name does not change the answer.
         */
        boolean isReachable(AndromoActivity activity, String theme) {
            return findParent(activity) != null;
        }

        /** The full class name of the activity's first reachable parent, or null. */
        static String findParent(AndromoActivity activity) {
            String packageName = activity.getPackageName();
            try {
                PackageInfo info = activity.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                // activities is null when GET_ACTIVITIES finds no declared activity.
                if (info.activities != null) {
                    for (String parent : activity.getParentClassNamesArray()) {
                        String name = packageName + "." + parent;
                        // Skipping the activity's own class keeps Up from reopening the same
                        // screen; names are tried in array order, so the first declared one wins.
                        // Example: in package p with the array {"Detail","Main"}, running p.Detail
                        // skips Detail and returns p.Main when the manifest declares it.
                        if (name.equals(activity.getClass().getName())) {
                            continue;
                        }
                        for (ActivityInfo declared : info.activities) {
                            if (name.equals(declared.name)) {
                                return name;
                            }
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The app's own package is always installed; no parent then.
            }
            return null;
        }
    }
}
