/*
 * Turns an index into a screen title by building a component from a class name in a string array
 * and reading that activity's label from the manifest.
 */
package com.dalvito.migosnewsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class StationNameHelper {
    private StationNameHelper() {
    }

    /**
     * The title of the screen at index of R.array.activity_000_classes (its label in the
     * manifest), or the app's name for -1 or a screen that can't be found.
     */
    public static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Entries are class names joined to the app's package name with a dot. An index out of
        // range, or a class the manifest doesn't declare, falls through to the app name.
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            ComponentName screen = new ComponentName(context.getPackageName(), context.getPackageName() + "." + classes[index]);
            try {
                return pm.getActivityInfo(screen, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
