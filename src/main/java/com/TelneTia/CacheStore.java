/*
 * Gives read and write access to cache records by address and to the paths their files use;
 * AudioCacheMap is the implementation shown.
 */
package com.TelneTia;

/**
 * The audio cache: a CacheItem per address, with the files kept in the cache folder.
 */
public interface CacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirPath();

    /**
     * One listener at a time; AudioCacheMap keeps only the last one set.
     */
    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int downloadedBytes);

    void setItemProgressStatus(String fromUri, int downloadedBytes, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemPath(String fromUri, String newPath);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getItemName(String fromUri);

    String createTempPath(String fromUri);
}
