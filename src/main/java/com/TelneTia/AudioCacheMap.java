/*
 * Keeps the audio cache's records in a HashMap keyed by address and works out where each address's
 * file goes on external storage. Reads go through getItem, which returns an unstored empty
 * CacheItem for an unknown address. Every setter goes through item(), which creates and stores the
 * record first. The whole map round-trips as JSON: toJson serves AudioCacheSaver and
 * writeToParcel, and fromJson serves AudioCacheLoader and createFromParcel.
 */
package com.TelneTia;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache in memory: a CacheItem per address. A setter makes the item when the address
 * has none, and a status change is told to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * One shared instance that starts with no records; anything set on it is seen by every holder
     * of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Find-or-create: a new record starts as NONE, not downloaded, with an empty path and zero
     * progress, and stays in the map.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) items.put(fromUri, item = new CacheItem());
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The placeholder is not stored, so changes made to it are lost; records change only
        // through the setters.
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * The folder on the device's storage that holds the cached files.
     */
    @Override
    public String getCacheDirPath() {
        // Needs AndromoApplication.context to be set before the first call;
        // getExternalFilesDir(null) is the app's own folder on external storage.
        return new File(AndromoApplication.context.getExternalFilesDir(null), "AudioCache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(String fromUri, int downloadedBytes) {
        item(fromUri).progress = downloadedBytes;
    }

    @Override
    public void setItemProgressStatus(String fromUri, int downloadedBytes, CacheItem.Status status) {
        setItemProgress(fromUri, downloadedBytes);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = item(fromUri);
        // Only real changes reach the listener: setting the status an item already has does
        // nothing, and setting NONE on a new item is silent because new items start as NONE.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemPath(String fromUri, String newPath) {
        item(fromUri).path = newPath;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        // A null address counts as absent instead of being looked up.
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * Downloaded, whether or not the file is still there.
     */
    @Override
    public boolean isCached(String fromUri) {
        return hasItem(fromUri) && items.get(fromUri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    /**
     * The item's own path, or where the cache folder would keep the address's file.
     */
    @Override
    public String getFilePath(String fromUri) {
        String path = getItem(fromUri).path;
        return path.length() > 0 ? path : new File(getCacheDirPath(), getItemName(fromUri)).getPath();
    }

    @Override
    public String getItemName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return name == null ? Integer.toHexString(fromUri.hashCode()) : name;
    }

    /**
     * Makes a new empty file in the cache folder for the address and gives its path.
     */
    @Override
    public String createTempPath(String fromUri) {
        try {
            // createTempFile puts a unique part between prefix and suffix, e.g.
            // audio1234-song.mp3, so repeated downloads of one address get different files; it
            // throws if the folder does not exist.
            return File.createTempFile("audio", "-" + getItemName(fromUri), new File(getCacheDirPath())).getPath();
        }
        catch (IOException e) {
            // On failure this gives the plain cache-folder path and creates nothing.
            return new File(getCacheDirPath(), getItemName(fromUri)).getPath();
        }
    }

    String toJson() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each record becomes an object under its address, with the status stored by enum
                // name so that fromJson can read it back with valueOf.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
            }
            return json.toString();
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing field, a wrong type or an unknown status name stops the whole load:
        // JSONException goes to the caller, and valueOf throws IllegalArgumentException, which
        // AudioCacheLoader also catches.
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only the JSON string, so the listener is not carried across.
        dest.writeString(toJson());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            }
            catch (JSONException e) {
                // A parcel string that does not parse yields an empty map instead of an exception.
                return new AudioCacheMap();
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
