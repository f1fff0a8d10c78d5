/*
 * Marks one url as downloaded in a named audio cache and saves that cache, on an IntentService
 * worker thread started in the foreground. It prefers the map that AudioCacheService has
 * registered and changes it in place. Otherwise it builds a map from the file with
 * AudioCacheLoader.readCacheFile. The write goes through AudioCacheSaver.writeCacheFile, which
 * also clears the file's not-found flag, and only a SAVED broadcast carries the path and the
 * autoplay extras copied from the request.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records in a cache file other than the open one that its item KEY was downloaded to PATH, on the
 * worker thread, and reports SAVED, ERROR or CANCELLED as a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The same prefix that FileDownloader uses for its extras, such as AUDIO_CACHE_FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.rennelin.lagubestmalaysia90.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.rennelin.lagubestmalaysia90.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent broadcast = new Intent();
        String result = "SAVED";
        try {
            // The file's registered map, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // The result is ignored. A missing file, or one marked not found, leaves the new
                // map empty, and then only this item gets written.
                AudioCacheLoader.readCacheFile(this, filename, map);
            }
            map.setPath(key, path);
            map.setPersistent(key, true);
            // This goes through setStatus, so a registered map's status listener is called here on
            // the worker thread.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A registered map has already been changed in memory by this point; cancelling skips
            // only the write and the extras.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheSaver.writeCacheFile(this, filename, map);
                broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                // The cast selects putExtra's Parcelable overload for the generic return type of
                // getParcelableExtra.
                broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            // Covers a failed read or write; the broadcast then carries only KEY.
            result = "ERROR";
        }
        broadcast.setAction("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
