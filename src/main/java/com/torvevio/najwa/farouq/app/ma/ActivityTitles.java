/*
 * Looks up a screen's title by its position in the activity_000_classes array, asking the package
 * manager for that activity's manifest label and falling back to the app_name string.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title (manifest label) of activity classIndex of activity_000_classes, or the app's name
     * for -1 or an activity the manifest does not list.
     */
    static String getTitle(Context context, int classIndex) {
        if (classIndex >= 0) {
            String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
            // Array entries are relative to the package, so an entry "Main" in package p becomes
            // "p.Main"; an index at or past the array's length throws
            // ArrayIndexOutOfBoundsException instead of falling back.
            String name = context.getPackageName() + "." + classes[classIndex];
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        new ComponentName(context.getPackageName(), name), 0);
                return info.loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's name below.
            }
        }
        return context.getString(R.string.app_name);
    }
}
