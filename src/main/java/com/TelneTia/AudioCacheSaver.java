/*
 * Stores an AudioCacheMap from the intent as UTF-8 JSON in the app's private files, replacing the
 * old contents, and broadcasts the outcome. Requests run one at a time on the IntentService
 * worker.
 */
package com.TelneTia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
        // A missing map makes toJson throw NullPointerException inside the try, which ends as
        // ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.TelneTia.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, and FILENAME is sent back so the reply can be
        // matched.
        Intent broadcast = new Intent("com.TelneTia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.TelneTia.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
