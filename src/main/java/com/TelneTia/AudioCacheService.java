/*
 * Runs an Android service that keeps an in-memory map of audio items keyed by source URI and
 * passes the CacheStore calls through to it. It drives three helper services by intent:
 * FileDownloader fetches files, AudioCacheSaver writes the map to a file and AudioCacheLoader
 * reads it back. Requests arrive as onStartCommand actions or as direct calls through the binder.
 * Results come back as broadcasts, and the three inner receivers registered in onCreate turn them
 * into map updates and re-broadcast them under the AudioCache action names. Loads and saves are
 * tracked by file name, and onDestroy unregisters the receivers, asks for a save of the last
 * loaded file and drops the map.
 */
package com.TelneTia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * The outside listener. The map's own listener slot always holds a forwarder that first
     * broadcasts STATUS_CHANGE and then calls this one if it is set.
     */
    private CacheListener listener;
    /**
     * Every CacheStore call is delegated to this map. It is replaced wholesale when a load
     * completes and set to null in onDestroy, after which the forwarding methods return neutral
     * defaults.
     */
    CacheStore cache;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose contents last replaced the map. It stays empty until a LOADED reply
     * matches, and onDestroy saves the map back to this name.
     */
    String loadedFile = "";
    /**
     * Names the load in flight; replies naming another file are ignored and a second request for
     * the same name is dropped, and an empty value means no load is running.
     */
    private String loadingFile;
    private boolean loading;
    /**
     * Same role as loadingFile, for the save in flight.
     */
    private String savingFile;
    private boolean saving;
    /**
     * A load that was deferred because its file was being saved. The saver receiver starts it once
     * that save ends, whether the save succeeded, was cancelled or failed.
     */
    String pendingLoadFile = "";
    private final Handler handler = new Handler();
    /**
     * The map is created here so forwarding works even before onCreate. onCreate replaces it only
     * when it is null or the shared EMPTY instance.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        if(cache != null) return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if(cache != null) return cache.getCacheDirPath();
        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(final String fromUri, final int downloadedBytes) {
        if(cache != null) cache.setItemProgress(fromUri, downloadedBytes);
    }

    @Override
    public final void setItemProgressStatus(final String fromUri, final int downloadedBytes, final CacheItem.Status status) {
        if(cache != null) cache.setItemProgressStatus(fromUri, downloadedBytes, status);
    }

    @Override
    public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
        if(cache != null) cache.setItemStatus(fromUri, status);
    }

    @Override
    public final void setItemPath(final String fromUri, final String newPath) {
        if(cache != null) cache.setItemPath(fromUri, newPath);
    }

    @Override
    public final void setItemDownloaded(final String fromUri, boolean downloaded) {
        if(cache != null) cache.setItemDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the file is already present or a download was started. It returns false
     * when there is no map, the URI is null or empty, or there is no network. A cached item whose
     * file has vanished from disk falls through to a new download.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        if(cache == null
        || (fromUri == null || fromUri.length() == 0))
            return false;
        // With overwrite false and the file on disk, nothing is fetched: the item is marked READY
        // and ALREADY_IN_CACHE carries the URI, path and autoplay flag to listeners.
        if(!overwrite && cache.isCached(fromUri)) {
            String path = cache.getFilePath(fromUri);
            File file = new File(path);
            if(file.exists()) {
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.TelneTia.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.TelneTia.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.TelneTia.extra.TO_PATH", path);
                broadcast.putExtra("com.TelneTia.extra.AUTOPLAY", autoPlay);
                sendBroadcast(broadcast);
                return true;
            }
        }
        // The network check comes after the cache check, so a file that is already cached is still
        // reported while offline.
        if(!NetworkUtils.isConnected()) return false;
        // The item is marked QUEUED, the cache directory is created, and a temporary path is
        // stored as the item's path. TO_PATH below is read back from the map after setItemPath.
        cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
        new File(cache.getCacheDirPath()).mkdirs();
        final String cachePath = cache.createTempPath(fromUri);
        cache.setItemPath(fromUri, cachePath);
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.TelneTia.extra.FROM_URI", fromUri);
        downloader.putExtra("com.TelneTia.extra.TO_PATH", cache.getFilePath(fromUri));
        downloader.putExtra("com.TelneTia.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.TelneTia.extra.AUTOPLAY", autoPlay);
        // The downloader is always told not to overwrite. The caller's overwrite flag only decides
        // whether the cache check above is skipped.
        downloader.putExtra("com.TelneTia.extra.OVERWRITE", false);
        ArrayList<String> unacceptables = new ArrayList<>();
        unacceptables.add("text/html");
        downloader.putStringArrayListExtra("com.TelneTia.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
        startService(downloader);
        return true;
    }

    /**
     * The generic error is sent with an empty FILE extra. It is used for loader and saver errors,
     * and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.TelneTia.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.TelneTia.extra.FILE", "");
        sendBroadcast(error);
    }

    final void broadcastStatusChange(final String fromUri, CacheItem.Status status) {
        Intent changed = new Intent();
        changed.setAction("com.TelneTia.AudioCache.broadcast.STATUS_CHANGE");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so a receiver can map it back with
        // CacheItem.Status.valueOf.
        changed.putExtra("com.TelneTia.extra.STATUS", status.name());
        changed.putExtra("com.TelneTia.extra.FILE", fromUri);
        sendBroadcast(changed);
    }

    @Override
    public final boolean hasItem(final String fromUri) {
        if(cache != null) return cache.hasItem(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        if(cache != null) return cache.isCached(fromUri);
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(final String fromUri) {
        if(cache != null) return cache.getStatus(fromUri);
        return CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(final String fromUri) {
        if(cache != null) return cache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getItemName(String fromUri) {
        if(cache != null) return cache.getItemName(fromUri);
        return "";
    }

    @Override
    public final String createTempPath(String fromUri) {
        if(cache != null) return cache.createTempPath(fromUri);
        return "";
    }

    /**
     * Does nothing for an empty name, a missing map, or a repeat of the save already running. A
     * save of a different name starts anyway, and savingFile then tracks only the newest save. The
     * cast needs an AudioCacheMap, which every assignment to cache in this class provides.
     */
    final void saveCache(String fileName) {
        if(fileName == null
        || fileName.length() == 0
        || cache == null
        || fileName.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.TelneTia.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.TelneTia.extra.FILENAME", fileName);
        saving = true;
        savingFile = fileName;
        startService(intent);
    }

    /**
     * Drops a repeat of the load already running. Example: while "a.dat" is being saved,
     * loadCache("a.dat") only records it as pending. When SAVED for "a.dat" arrives, savingFile is
     * cleared and the call is made again, and this time it starts the loader.
     */
    final void loadCache(String fileName) {
        if(fileName == null
        || fileName.length() == 0
        || cache == null
        || fileName.equals(loadingFile))
            return;
        // A load of the file being saved waits for the save to end.
        if(fileName.equals(savingFile)) {
            pendingLoadFile = fileName;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.TelneTia.extra.FILENAME", fileName);
        loading = true;
        loadingFile = fileName;
        startService(intent);
        // The pending entry is cleared when a direct call starts the same load, so the load does
        // not run twice.
        if(fileName.equals(pendingLoadFile)) pendingLoadFile = "";
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no network or the item is not
     * cached, and true otherwise. True comes back before the file is actually gone, and the
     * outcome is reported later by a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if(cache == null
        || (fromUri == null || fromUri.length() == 0)
        || !NetworkUtils.isConnected()
        || !cache.isCached(fromUri))
            return false;
        final String outPath = cache.getFilePath(fromUri);
        // With an empty path, nothing changes and true is still returned.
        if(outPath != null && outPath.length() > 0) {
            File file = new File(outPath);
            if(file.exists()) {
                // DeleteFileTask deletes the file and reports success through onResult. On
                // failure, the message is built from a string resource with the path filled in.
                DeleteFileTask worker = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean value) {
                        if(value) {
                            // After deletion the item stays in the map with status READY but is no
                            // longer marked downloaded. After onDestroy there is no map to update.
                            if(cache != null) {
                                cache.setItemDownloaded(fromUri, false);
                                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                            }
                            Intent deleted = new Intent();
                            deleted.setAction("com.TelneTia.AudioCache.broadcast.DELETED");
                            deleted.addCategory(Intent.CATEGORY_DEFAULT);
                            deleted.putExtra("com.TelneTia.extra.FROM_URI", fromUri);
                            deleted.putExtra("com.TelneTia.extra.TO_PATH", outPath);
                            sendBroadcast(deleted);
                        }
                        else {
                            final String errMessage = getString(R.string.unable_to_delete_file, outPath);
                            Intent error = new Intent();
                            error.setAction("com.TelneTia.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.TelneTia.extra.ERROR_MESSAGE", errMessage);
                            error.putExtra("com.TelneTia.extra.FILE", fromUri);
                            sendBroadcast(error);
                        }
                    }
                });
                worker.execute(outPath);
            }
            else {
                // The file is already missing, so the item is reset at once and no broadcast is
                // sent.
                cache.setItemDownloaded(fromUri, false);
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Shared by the loader and saver receivers. The cancelled file name goes in the FILENAME
     * extra.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.TelneTia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.TelneTia.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder that wraps this service, so bound clients call its methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Each map gets a listener that broadcasts the change and then passes it to the outside
        // listener. A map that arrives from the loader gets the same wrapper.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                broadcastStatusChange(file, status);
                if (listener != null) listener.onStatusChanged(file, status);
            }
        });
        // Each receiver is created and registered only once, because of its null check. The save
        // and load tracking is reset when its receiver is first registered.
        if(downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.TelneTia.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.TelneTia.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.TelneTia.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.TelneTia.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, receiverFilter);
        }
        if(saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.TelneTia.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.TelneTia.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.TelneTia.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, receiverFilter);
                saving = false;
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.TelneTia.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.TelneTia.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.TelneTia.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, receiverFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
            // The receivers are unregistered first and savingFile is cleared before saveCache
            // runs. This way the final save cannot be dropped as a duplicate of an earlier one.
            if (downloaderReceiver != null) {
                unregisterReceiver(downloaderReceiver);
                downloaderReceiver = null;
            }
            if (saverReceiver != null) {
                unregisterReceiver(saverReceiver);
                saverReceiver = null;
                saving = false;
                savingFile = "";
            }
            if (loaderReceiver != null) {
                unregisterReceiver(loaderReceiver);
                loaderReceiver = null;
                loading = false;
                loadingFile = "";
            }
        saveCache(loadedFile);
        // The listener is removed from the map before the map is dropped, so the discarded map no
        // longer calls back into this service.
        if(cache != null) cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action selects the work. SAVE_CACHE and LOAD_CACHE fall back to
        // "com.TelneTia_cache.dat" when the name is missing or empty. The results of download and
        // deleteItem are not returned to the sender, who sees only the broadcasts.
        final String action = intent.getAction();
        if(action.equals("com.TelneTia.AudioCache.action.START")) {
            // nothing to do, the service is already running
        }
        else if(action.equals("com.TelneTia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
            if(filename == null || filename.length() == 0) filename = "com.TelneTia_cache.dat";
            saveCache(filename);
        }
        else if(action.equals("com.TelneTia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
            if(filename == null || filename.length() == 0) filename = "com.TelneTia_cache.dat";
            loadCache(filename);
        }
        else if(action.equals("com.TelneTia.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.TelneTia.AudioCache.action.DOWNLOAD")) {
            boolean autoplay = intent.getBooleanExtra("com.TelneTia.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.TelneTia.extra.OVERWRITE", false);
            final String uri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
            download(uri, overwrite, autoplay);
        }
        else if(action.equals("com.TelneTia.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Only replies naming loadingFile are handled. Each outcome clears the load tracking and is
     * re-broadcast under an AudioCache action.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.TelneTia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map replaces the current one outright, and no items are merged.
                    // The new map needs its listener set again because the old map is discarded
                    // along with its forwarder.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.TelneTia.extra.AUDIO_CACHE");
                    if(filename.equals(pendingLoadFile)) pendingLoadFile = "";
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.Status status) {
                            broadcastStatusChange(file, status);
                            if (listener != null) listener.onStatusChanged(file, status);
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.TelneTia.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.TelneTia.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if("com.TelneTia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if("com.TelneTia.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Only replies naming savingFile are handled. Saved, cancelled and error all end the save, and
     * each then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.TelneTia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    Intent saved = new Intent();
                    saved.setAction("com.TelneTia.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.TelneTia.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    saving = false;
                    savingFile = "";
                    // savingFile is cleared first, so loadCache no longer sees the file as being
                    // saved and starts the load instead of deferring it again.
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if("com.TelneTia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if("com.TelneTia.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.TelneTia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Events whose URI is empty or not in the map are ignored. Each event updates the item's
     * status, and the map reports the change through its listener.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.TelneTia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        final String outPath = intent.getStringExtra("com.TelneTia.extra.TO_PATH");
                        // The item moves to DOWNLOADING, and the downloader's target path is
                        // forwarded to AudioCache listeners.
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.TelneTia.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.TelneTia.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.TelneTia.extra.TO_PATH", outPath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            if("com.TelneTia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.hasItem(fromUri)) {
                        final String outPath = intent.getStringExtra("com.TelneTia.extra.TO_PATH");
                        // The item is marked as downloaded before its status becomes DOWNLOADED.
                        // The autoplay flag from the request is passed on so a listener can start
                        // playback.
                        cache.setItemDownloaded(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.TelneTia.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.TelneTia.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.TelneTia.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.TelneTia.extra.TO_PATH", outPath);
                        broadcast.putExtra("com.TelneTia.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            }
            else if("com.TelneTia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.hasItem(fromUri)) {
                        // A cancelled download only changes the item's status, with no separate
                        // AudioCache broadcast.
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            }
            else if("com.TelneTia.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.TelneTia.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        // The item becomes ERROR. The downloader's message is forwarded in the
                        // FILE extra when it is present, and a generic error is sent when it is
                        // not.
                        final String errMessage = intent.getStringExtra("com.TelneTia.extra.ERROR_MESSAGE");
                        if (errMessage != null && errMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.TelneTia.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.TelneTia.extra.FILE", errMessage);
                            sendBroadcast(error);
                        }
                        else broadcastError();
                    }
                }
            }
        }
    }
}
