package com.Alnonor.Williams.Songs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, as the manifest names them, for texts that speak of a screen
 * rather than a track (the share text when no track is chosen).
 */
public final class ResourceLabels {
    private ResourceLabels() {
    }

    /**
     * The manifest label of the activity at index in R.array.activity_000_classes (class names
     * relative to the package). An index of -1 means the caller found no entry, so it and any
     * failed lookup give the app's name.
     */
    public static String getActivityLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Both ends are checked, so -1 and any index past the array fall through to the app's
        // name.
        if ((index >= 0) && (index < classNames.length)) {
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            try {
                ActivityInfo info = packageManager.getActivityInfo(
                        new ComponentName(packageName, packageName + "." + classNames[index]), 0);
                CharSequence label = info.loadLabel(packageManager);
                // An empty label also falls back to the app's name.
                if ((label != null) && (label.length() > 0)) {
                    return label.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // the array names an activity the manifest does not declare
            }
        }
        return context.getString(R.string.app_name);
    }
}
