/*
 * Declares the callback through which an AudioCacheMap reports each new status it sets for an url.
 */
package com.rennelin.lagubestmalaysia90;

/**
 * Implemented by the service that holds the open audio cache.
 */
public interface AudioCacheInterface {
    // Told of each change of a cache item's status.
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
