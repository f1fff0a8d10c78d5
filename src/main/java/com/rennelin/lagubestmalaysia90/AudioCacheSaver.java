/*
 * Saves an in-memory audio cache to the app's private storage from an IntentService started in the
 * foreground. onStartCommand posts the notification at once. The worker thread then looks up the
 * map that AudioCacheService registered under the filename and writes it through writeCacheFile. A
 * missing map, a failed write and a stop before work begins each give their own broadcast, and
 * AudioCacheUpdater reuses writeCacheFile and foregroundNotification.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, on the
 * worker thread, and reports SAVED, ERROR or CANCELLED as a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.rennelin.lagubestmalaysia90.extra.FILENAME";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of a cache service started in the foreground; AudioCacheService has made
    // its channel.
    static Notification foregroundNotification(Context context) {
        // Uses the channel id audio_cache, which must already exist on Android 8 and later for the
        // notification to be shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    // Writes map to the private file filename, which is then no longer marked not found.
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // openFileOutput in MODE_PRIVATE replaces any earlier contents, and try-with-resources
        // closes the stream even when write throws.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
        // Reached only after a successful write, so a failed write leaves any not-found flag set.
        // apply stores the change asynchronously.
        context.getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit()
                .remove("notfound_" + filename).apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        // IntentService still queues each start for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        // Cancellation is checked only before writing; once writing has begun it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (map == null) {
            // Nothing is registered under filename, so no file is written.
            result = "ERROR";
        }
        else {
            try {
                writeCacheFile(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
