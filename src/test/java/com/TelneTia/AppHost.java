package com.TelneTia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does what the device does for the app and Robolectric does not (shared/BUILD.md): the services
 * that the screen binds exist and are handed to it, what the app starts is run, and MediaPlayer
 * knows each source (two seconds long).
 */
final class AppHost {
    static final int TRACK_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio195666> controller;
    Audio195666 activity;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // AsyncTasks run at once; their results arrive on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        hand(new Intent("com.TelneTia.audio.action.START", null, app, AudioService.class), audio.onBind(null));
        hand(new Intent(audio.getPlayAction(), null, app, AudioService.class), audio.onBind(null));
        hand(new Intent("com.TelneTia.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
    }

    private void hand(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /**
     * Starts the launcher activity of the manifest and runs what it sets going.
     */
    Audio195666 start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio195666.class, launch).setup();
        activity = controller.get();
        run();
        return activity;
    }

    /**
     * The item of a row's context menu in the given group, as a long press on the row offers it.
     */
    MenuItem contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.mRecycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        return null;
    }

    /**
     * Delivers the started services' intents and the broadcasts until the app is quiet.
     */
    @SuppressWarnings("unchecked")
    void run() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            ComponentName component = intent.getComponent();
            if (component.getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            else if (component.getClassName().equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            }
            else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(component.getClassName()), intent)
                        .create().handleIntent();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
