/*
 * Loads a saved audio cache on an IntentService worker thread. readCacheFile fills a fresh
 * AudioCacheMap from the private file, and only a complete load that was not cancelled is handed
 * to AudioCacheService under its filename. The outcome is the last word of the broadcast action,
 * and the filename and merge flag travel with the broadcast. AudioCacheUpdater also uses
 * readCacheFile, so its not-found flag and its exceptions matter to both services.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map on the worker thread, registers it
 * with AudioCacheService and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local
 * broadcast, passing on the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same key string as AudioCacheSaver's, so one filename extra reads alike in both services
     * and in their broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.rennelin.lagubestmalaysia90.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.rennelin.lagubestmalaysia90.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // Reads the private file filename into map; false when it is missing or marked not found.
    static boolean readCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // A stored notfound_ flag counts as a missing file without opening it;
        // AudioCacheSaver.writeCacheFile clears the flag after a successful write.
        if (context.getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false)) {
            return false;
        }
        // The stream is closed here because AudioCacheMap.read leaves closing to its caller. An
        // IOException from a truncated or malformed file propagates and leaves map partly filled.
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A new map with no delete listener, so a failed or cancelled load never touches a map
        // that is already registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            result = readCacheFile(this, filename, map) ? "LOADED" : "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Checked after the read, so a load that finished while the service was being destroyed is
        // reported as CANCELLED and its map is dropped.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if ("LOADED".equals(result)) {
            AudioCacheService.registerCacheMap(filename, map);
        }
        // Example: a missing file gives an action ending in broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
