/*
 * Application subclass that sets up process-wide state. attachBaseContext installs MultiDex right
 * after the base context is attached, ahead of onCreate. onCreate then creates an Otto bus, keeps
 * the resources and application context in static fields for the life of the process, and touches
 * the PurchasesHelper and AndromoConfig holders, calling AppInitializer.init between them.
 */
package com.TelneTia;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

@SuppressWarnings("unused")
public class AndromoApplication extends AirBopApplication {

    private com.squareup.otto.Bus bus;
    private static Resources resources;
    static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Placed here, before onCreate runs, so classes in secondary dex files can be loaded by
        // everything that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bus = new com.squareup.otto.Bus();
        resources = this.getResources();
        context = this.getApplicationContext();
        // Touch the singletons so they are created at startup
        PurchasesHelper firstHelper = PurchasesHelper.Holder.INSTANCE;
        PurchasesHelper secondHelper = PurchasesHelper.Holder.INSTANCE;
        PurchasesHelper thirdHelper = PurchasesHelper.Holder.INSTANCE;
        PurchasesHelper fourthHelper = PurchasesHelper.Holder.INSTANCE;
        AppInitializer.init();
        AndromoConfig firstConfig = AndromoConfig.Holder.INSTANCE;
        AndromoConfig secondConfig = AndromoConfig.Holder.INSTANCE;
    }
}
