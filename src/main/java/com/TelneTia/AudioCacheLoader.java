/*
 * Runs one load per request on the IntentService worker thread: it reads the saved cache file into
 * memory, parses it as an AudioCacheMap and broadcasts the result, with the action telling success
 * from failure. It reads the same JSON that AudioCacheSaver writes under the same FILENAME.
 */
package com.TelneTia;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the map saved in FILENAME and broadcasts it as LOADED; a file not yet written loads as an
 * empty map, and one that can't be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
        Intent broadcast = new Intent("com.TelneTia.AudioCacheLoader.broadcast.LOADED");
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the file in 4096-byte chunks until read returns -1, so the whole file is in
            // memory before it is decoded as UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            broadcast.putExtra("com.TelneTia.extra.AUDIO_CACHE",
                AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
        }
        catch (FileNotFoundException e) {
            broadcast.putExtra("com.TelneTia.extra.AUDIO_CACHE", new AudioCacheMap());
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // Only the action changes here, and no AUDIO_CACHE extra is added, so an ERROR
            // receiver gets just the filename.
            broadcast.setAction("com.TelneTia.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes back with every outcome so the receiver can tell which load finished.
        broadcast.putExtra("com.TelneTia.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
