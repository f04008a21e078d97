package com.TelneTia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityLabels {

    /**
     * The label of the activity at index of activity_000_classes; the app's name for an index
     * outside the list or an activity the manifest lacks.
     */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getString(R.string.app_name);
    }
}
