package com.TelneTia;

import android.app.Activity;

/**
 * Stand-in for the ad helper. The app's ad network is "none", so there is no ad configuration.
 */
public class AdHelper {

    public static Object getConfig(Activity activity) {
        return null;
    }
}
