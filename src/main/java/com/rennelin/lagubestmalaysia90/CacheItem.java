/*
 * A plain mutable record of one url's cache state, whose field defaults also serve new and unknown
 * items.
 */
package com.rennelin.lagubestmalaysia90;

/**
 * One cached url: the path of its file, its download status and progress, and whether its file is
 * kept (persistent).
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean persistent;

    // An item for an url that the cache does not hold.
    public static CacheItem empty() {
        // Returns a new object on every call, so callers may change it without affecting any
        // shared item.
        return new CacheItem();
    }
}
