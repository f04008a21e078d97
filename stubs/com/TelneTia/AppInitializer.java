package com.TelneTia;

import android.widget.LinearLayout;

/**
 * Stand-in for the start-up initializer of the ad and analytics services. This build has no ad
 * network, so there is nothing to set up or resume, and no ad is put in the ad layout.
 */
public class AppInitializer {

    public static void init() {
    }

    public static void resume() {
    }

    /**
     * Leaves the ad layout empty when the screen has ads off, as isAdsEnabled says.
     */
    public static void loadAds(AndromoActivity activity, LinearLayout adLayout) {
        if (adLayout != null && !activity.isAdsEnabled()) adLayout.removeAllViews();
    }
}
