/*
 * A mutable record for one address: status, finished flag, stored file path and downloaded byte
 * count.
 */
package com.TelneTia;

/**
 * The cache's record of one address.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    Status status = Status.NONE;
    boolean downloaded;
    String path = "";
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
