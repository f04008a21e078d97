/*
 * Called with an address and its new cache status.
 */
package com.TelneTia;

public interface CacheListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
