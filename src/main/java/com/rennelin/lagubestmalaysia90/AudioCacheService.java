/*
 * Keeps one audio cache map open for the app and coordinates helper services that download, save,
 * load and update cache entries. Requests arrive as start intents or as direct calls through the
 * local binder. Each request starts a downloader, saver, loader or updater service, and that
 * service's local broadcasts come back to one of four inner receivers. The receivers update item
 * status and shared bookkeeping, then rebroadcast results under AudioCache actions. The shared
 * bookkeeping is the pending urls, the active download count, the saving, loading and queued
 * filenames, and the change and save timestamps. A static registry of maps keyed by cache filename
 * lets the helper services and this service hand maps to each other by name.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
    // Cache maps registered within this process, by cache filename.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * the send or register methods may run before onCreate. Its broadcasts stay inside the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the open map belongs to. While it is empty, saveIfChanged and
     * startSaving do nothing, because startSaving rejects an empty filename.
     */
    String currentFilename = "";
    // Starting capacity of cache maps.
    /* package */ static int defaultCacheSize() { return 1024; }
    // Delete listener.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Reports the outcome of deletions that the map carries out itself. Success goes out as a
        // DELETED broadcast with the url and path; failure goes out as an ERROR broadcast whose
        // message is built from the unable_to_delete_file string and the path.
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Currently open audio cache.
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    // Listeners.
    private AudioCacheInterface.StatusListener externalStatusListener;
    /**
     * Attached to whichever map is current (onCreate, openCache, mergeAndDelete), so every status
     * change in the open cache goes through here. It sets the change time that hasUnsavedChanges
     * compares against, so a later saveIfChanged or ONLY_IF_CHANGED save will write the file.
     */
    private AudioCacheInterface.StatusListener internalStatusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            // Any cache item status change means a change to the cache.
            markChanged();
            // Broadcast status change.
            Intent intent = new Intent();
            intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status is sent as its enum constant name, so receivers must map it back with
            // CacheItem.Status.valueOf or a name comparison.
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.STATUS", status.name());
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            // Pass through to external listener.
            if (externalStatusListener != null) {
                // The broadcast is sent first, so the external listener runs after local receivers
                // have been notified.
                externalStatusListener.onStatusChanged(url, status);
            }
        }
    };
    // Receivers.
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Pending saving filename.
    private String savingFilename;
    // Cache filename queued for loading once saving has finished.
    private String queuedFilename = "";
    // Pending loading filename.
    private String loadingFilename;
    // Pending downloads (urls).
    private Set<String> pendingUrls;
    // Active (pending and running) downloads.
    private int activeDownloads;
    // Notification.
    private NotificationManager notificationManager;
    /**
     * Built once and reused for every download. PROGRESS updates change its text and progress, and
     * download() only resets the text, so the last progress values carry over into the next
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Lazily creates the builder on the "audio_cache" channel that onCreate registers on Oreo and
     * later. It is ongoing, alerts only once and hides the timestamp, so repeated progress updates
     * replace it without sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called once per started download, so activeDownloads counts started downloads. Because the
     * same notification id is used each time, several downloads share one foreground notification
     * instead of stacking.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Determine whether item with this url is already in queue.
    final boolean isPending(String url) {
        // A null url or an empty set (stored as null by removePendingUrl) both give false, so
        // download() only short-circuits for urls actually waiting.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Duplicates are ignored by the set, so a url added both by download() and by the DOWNLOADING
     * broadcast is held once.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /* package */ void removePendingUrl(String url) {
        // The set is dropped when it empties, which keeps isPending's null check equivalent to
        // "nothing pending".
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    /* package */ void finishDownload() {
        // Pairs with showForegroundNotification. The clamp keeps the count at zero when finishes
        // outnumber starts. For example, a url can be added to the pending set by the DOWNLOADING
        // broadcast without an increment, and its DOWNLOADED then still calls this method.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saving runs only after the last download ends, so a burst of downloads produces one
            // cache write rather than one per file. stopForeground(true) then removes the shared
            // notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Last changed and saved time, and the start time of the running save.
    private long lastChangeTime, lastSaveTime, saveStartTime;

    /* package */ void markChanged() {
        // Wall-clock milliseconds, compared only against saveStartTime values taken the same way.
        lastChangeTime = System.currentTimeMillis();
    }

    /* package */ void markSaved() {
        // Changes made while the save ran stay unsaved.
        lastSaveTime = saveStartTime;
    }

    /**
     * Example: a change at 1000, a save starting at 1500, another change at 1700. When SAVED
     * arrives, lastSaveTime becomes 1500, so 1700 > 1500 and the cache still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Saves the current cache map if it has changed since the last save.
    private void saveIfChanged() {
        // Always saves to currentFilename; startSaving also skips the call when that same file is
        // already being saved.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder wrapping this instance and call the public methods directly on the
        // main thread, the same thread the receivers run on.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Oreo on, notifications need a channel. This one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration, matching the builder's quiet ongoing
        // style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Need to create notification channel for Android Oreo or higher.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Create initial cache map if haven't one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer already creates a map, so this mainly replaces a null or the
            // shared EMPTY instance with a fresh map that has the default capacity and this
            // service's delete listener.
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Add default status listener (broadcast out to any binders or other components).
        cacheMap.statusListener = internalStatusListener;
        // Create FileDownloader receiver.
        if (downloaderReceiver == null) {
            // The five downloader actions handled by FileDownloaderReceiver. The DEFAULT category
            // must match the category each sender adds, or the broadcast is not delivered.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Create AudioCacheSaver receiver.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Saving and loading filenames start out empty rather than null, so the equals
                // checks in startSaving and loadCache compare against a real string.
                savingFilename = "";
            }
        }
        // Create AudioCacheLoader receiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Create AudioCacheUpdater receiver.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is nulled, because their handlers call
        // cacheMap.hasItem without a null check. Clearing savingFilename lets the save below start
        // even if an earlier save was still running; its broadcast will not be heard.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null; savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null; loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved cache changes.
        saveIfChanged();
        // The save below registers the map by filename before this point, so the saver service can
        // still reach it through getCacheMap after cacheMap is nulled. Only the listeners that
        // point back into this service are detached.
        if (cacheMap != null) {
            // Remove listeners.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, every public accessor falls back to its empty result (CacheItem.empty(), ""
        // or false).
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action string selects one operation. START and SET_ITEM only make sure the service
        // is created and running. Any other action is ignored.
        String action = intent.getAction();
        if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.SAVE_CACHE")) {
            // Intent to save audio cache.
            String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
            // An empty or missing filename falls back to the open cache file. If both are empty,
            // saveCache receives an empty name and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED false the save always runs. With it true, the save runs only
            // when a change is newer than the last completed save.
            if (!intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.LOAD_CACHE")) {
            // Intent to load audio cache.
            String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Same filename fallback as saving. A load of the file currently being saved is queued
            // by loadCache rather than started.
            loadCache(filename);
        }
        else if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.DOWNLOAD")) {
            // Intent to download file.
            download(intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI"),
                     intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.rennelin.lagubestmalaysia90.AudioCache.action.DELETE")) {
            // Intent to delete file.
            String url = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
            // The result of deleteItem is dropped here; its outcome reaches listeners only through
            // the DELETED or ERROR broadcasts.
            deleteItem(url);
        }
        // The service is not recreated with a null intent after being killed, so onStartCommand
        // can read the action without a null check.
        return START_NOT_STICKY;
    }

    // Saves current cache map to given file.
    /* package */ final void saveCache(String filename) {
        // Unlike saveIfChanged, this writes even when nothing has changed, but it is still skipped
        // while the same filename is already being saved.
        startSaving(filename, cacheMap);
    }

    // Opens cache map for given filename, replacing current cache map.
    /* package */ final void openCache(String filename, boolean merge) {
        // Example: the open map A belongs to "a.cache", and B is registered for "b.cache". Then
        // openCache("b.cache", true) attaches this service's listeners to B, merges A's entries
        // into B, and makes B current. Without a registered map, an empty map is created,
        // registered and a load is requested.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(filename, cacheMap);
            // When this runs from the LOADED handler, loadingFilename still equals the filename,
            // so loadCache starts no second load.
            loadCache(filename);
        }
        else {
            // Update listeners.
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            // Merge current cache into loaded one, so any currently cached
            // files are remembered.
            if (merge && cacheMap != null && map != cacheMap) {
                // merge is skipped when the registered map is already the current one, which would
                // merge a map into itself.
                map.merge(cacheMap);
            }
            // Update current cache. (Don't need to update status listeners.)
            cacheMap = map;
        }
        // Set on both branches, so later downloads are tagged with this filename and downloader
        // broadcasts for it count as currently loaded.
        currentFilename = filename;
    }

    /* package */ void startSetDownloaded(String cacheFilename, String uri, String path, Intent autoplay) {
        // Hands a finished download to the updater service so it is recorded in a cache file other
        // than the open one. Nothing is sent unless the cache filename, uri and path are all
        // non-empty.
        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (autoplay != null) {
                // The extras from the autoplay intent are copied first and the three keys below
                // are written after, so the cache filename, key and path override any same-named
                // extras it carried.
                intent.putExtras(autoplay.getExtras());
            }
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.KEY", uri);
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.PATH", path);
            // Started as a foreground service; its SAVED, CANCELLED or ERROR broadcast comes back
            // to AudioCacheUpdaterReceiver keyed by KEY.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    // Registers an audio cache map for this process.
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // An empty or null filename is ignored; a null map unregisters that filename. The null
        // checks matter because ConcurrentHashMap rejects null keys and values.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    // Returns an AudioCacheMap for this process by (cache) filename.
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, an unknown name, or before any map has been registered.
        return filename != null && filename.length() > 0 && cacheMaps != null? cacheMaps.get(filename) : null;
    }

    // Remember cache file not found to prevent futile cache map fetches.
    private static void markNotFound(Context context, String filename) {
        // Stores a true flag in the private "AudioCacheService" preferences. apply writes it to
        // disk in the background without blocking.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Example: filename "a.cache" is stored under the key "notfound_a.cache".
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }
    // Save current cache map to a file.
    private void startSaving(String filename, AudioCacheMap map) {
        // Needs a non-empty filename and a map, and skips a filename already being saved.
        // savingFilename holds only the most recently started save, and the saver's broadcasts are
        // matched against it.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Only the filename goes into the intent; registering the map first lets
            // getCacheMap(filename) return the map that is to be written.
            registerCacheMap(filename, map);
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the save starts, so markSaved counts only changes made before this
            // moment as written (see hasUnsavedChanges).
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    // Merge cache into current cache, and delete.
    /* package */ boolean mergeAndDelete(String filename) {
        // Refuses the open file itself and any file with no registered map, returning false.
        // Otherwise the current entries are merged into the loaded map, that map becomes current
        // under currentFilename, and the old file, its not-found flag and its registry entry are
        // handled below.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                // Update relevant listeners.
                if (map != null) {
                    // Merge into current map.
                    map.deleteListener = deleteListener;
                    map.statusListener = internalStatusListener;
                    // The merge direction is current into loaded, so for a url held in both maps,
                    // AudioCacheMap.merge decides which entry wins.
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    // Register now current map.
                    cacheMap = map;
                    // Registering under currentFilename makes the next save of the open file write
                    // the merged map.
                    registerCacheMap(currentFilename, cacheMap);
                }
                // Delete cache file.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                // The file is deleted off the main thread and the result is ignored; a missing
                // file simply skips the delete.
                if (file.exists()) {
                    // Delete on background thread.
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
                        @Override
                        public final void onDeleted(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                // Remember file not found.
                markNotFound(this, filename);
                // Remove (obsolete) cache map.
                if (filename != null && filename.length() > 0) {
                    // Removed after cacheMap has taken over the map object, so only the old
                    // filename entry goes and the merged map stays reachable under
                    // currentFilename.
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                // true means the merge happened, whether or not a file existed to delete.
                return true;
            }
        }
        return false;
    }

    // Load audio cache file.
    /* package */ final void loadCache(String filename) {
        // Repeat requests for the file already loading are dropped until the loader reports;
        // loadingFilename is cleared on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that file.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // A file being saved waits in queuedFilename until the saver reports.
            if (filename.equals(savingFilename)) {
                // The saver receiver calls loadCache again with this name once SAVED, CANCELLED or
                // ERROR arrives for the save in progress.
                queuedFilename = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME", filename);
            // The loader's outcome broadcast must carry this same filename to clear it; until
            // then, repeat loads of the file are ignored.
            loadingFilename = filename;
            startService(intent);
            // A load started here satisfies any queued request for the same file, so the queue
            // entry is cleared to avoid a second load.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    // Extracts file name from a path.
    /* package */ static String getFileName(String path) {
        // Tries '/' first and falls back to '\\' only when no '/' exists. Example:
        // "music/song.mp3" gives "song.mp3", "C:\\x\\y.mp3" gives "y.mp3", a name with no
        // separator is returned as is, and null gives "".
        if (path != null) {
            // Extract name/url (after last /).
            int posn = path.lastIndexOf('/');
            if (posn < 0) {
                posn = path.lastIndexOf('\\');
            }
            if (posn >= 0) {
                path = path.substring(posn + 1);
            }
        }
        else {
            path = "";
        }
        return path;
    }

    // Queue a download.
    public final boolean queueDownload(String url) {
        // Plain download: no overwrite, no autoplay.
        return download(url, false, false, null);
    }
    /**
     * Returns true when the url is already pending, already cached on disk, or a download was
     * started. It returns false for a null map, an empty url, or unavailable storage.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first so a repeated request for a running download changes no status and starts
        // nothing.
        if (isPending(url)) return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            // Check if already cached.
            if (!overwrite && cacheMap.isCached(url)) {
                // The file must also exist on disk; an entry marked cached whose file is gone is
                // downloaded again.
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // Download not required as already in cache.
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            // QUEUED is set only when storage is available, so a refused request leaves the item's
            // status as it was.
            if (StorageUtils.isAvailable()) {
                // Set queued status.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                // Make sure audio cache directory exists.
                final File dir = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists; the result is ignored
                // because the downloader writes into it either way.
                dir.mkdirs();
                // Create cache path for the item.
                String path = cacheMap.createPath(url);
                // Store the path in the cache map.
                cacheMap.setPath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI", url);
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader itself is always told not to overwrite.
                intent.putExtra("com.rennelin.lagubestmalaysia90.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<>();
                array.add("text/html");
                // HTML responses are listed as unacceptable, so a page returned in place of audio
                // is not stored as a cache file.
                intent.putStringArrayListExtra("com.rennelin.lagubestmalaysia90.extra.UNACCEPTABLE_MIME_TYPES", array);
                startService(intent);
                // Counts the started download as active.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                // Added after startService, and with the active count already raised, so the later
                // DOWNLOADED, CANCELLED or ERROR broadcast finds the url pending and calls
                // finishDownload.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    // Delete cached file for item with given url, returning whether successfully or
    // will eventually be successful.
    public final boolean deleteItem(String url) {
        // Returns true for any cached url, including an empty path or a missing file. That counts
        // as done or in progress; the outcome of an actual delete arrives later as DELETED or
        // ERROR.
        if (cacheMap != null && url != null && url.length() > 0 && StorageUtils.isAvailable()) {
            // Find cache file to delete.
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Delete on background thread.
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.Listener() {
                            @Override
                            public final void onDeleted(boolean success) {
                                // Notify delete listener.
                                if (success) {
                                    // The item stays in the map with persistent cleared and status
                                    // READY, so hasItem still finds it after its file is removed.
                                    cacheMap.setPersistent(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                }
                                else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // A file already gone is treated like a successful delete, but without the
                        // DELETED broadcast.
                        cacheMap.setPersistent(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    // ======================================= PUBLIC INTERFACE ===================================

    // Sets or updates an item's status.
    public final void setItemStatus(String url, CacheItem.Status status) {
        // The public setters below forward to the open map and do nothing before onCreate or after
        // onDestroy; each change reaches internalStatusListener through the map.
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    // Sets or updates an item's download progress.
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    // Sets or updates an item's download progress and status.
    public final void setItemProgressAndStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(url, progress, status);
        }
    }

    // Sets or updates an item's persistent status.
    public final void setItemPersistent(String url, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(url, persistent);
        }
    }

    // Returns an item for the given url.
    public final CacheItem getItem(String url) {
        // With no open map, callers get CacheItem.empty() rather than null, and the string getters
        // below return "".
        return cacheMap != null? cacheMap.getItem(url) : CacheItem.empty();
    }

    // Returns whether cached item map contains the given URL.
    public final boolean hasItem(String url) {
        return cacheMap != null && cacheMap.hasItem(url);
    }

    // Returns whether item is already cached.
    public final boolean isItemCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    // Returns file path for item with given URL.
    public final String getItemPath(String url) {
        return cacheMap != null? cacheMap.getPath(url) : "";
    }

    // Returns cache filename for item with given URL.
    public final String getItemFileName(String url) {
        return cacheMap != null? cacheMap.getFileName(url) : "";
    }

    // Returns cache directory.
    public final String getCacheDirectory() {
        return cacheMap != null? cacheMap.getDirectory() : "";
    }

    // ======================================= BROADCAST HANDLING ===================================

    // Broadcast events from cache.
    private void broadcastAlreadyInCache(String url, String path) {
        // Sent by download() in place of DOWNLOADED when no fetch is needed, with the same
        // FROM_URI and TO_PATH extras.
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI", url);
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastDownloaded(String url, String path) {
        // Sent for both the open cache and for downloads recorded by the updater into another
        // cache file.
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI", url);
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI", url);
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastError() {
        // The generic error carries an empty FILE and no message; broadcastErrorMessage below adds
        // both the url and a message.
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    /* package */ final void broadcastLoaded(String filename) {
        // Tells listeners a cache file's contents are now in the open map, either by opening it or
        // by merging it in.
        Intent intent = new Intent();
        intent.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast receiver from AudioCacheSaver.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each of the three outcomes is acted on only when its filename matches the save in
         * progress; then savingFilename is cleared and any load queued behind the save is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache file saved.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Advances the saved time to when the save began, not to now, so changes made
                    // during the write still trigger a later save.
                    markSaved();
                    // Rebroadcast message.
                    Intent result = new Intent();
                    result.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.SAVED");
                    result.addCategory("android.intent.category.DEFAULT");
                    result.putExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(result);
                    // Clear temporary pending filename.
                    savingFilename = "";
                    // Start loading any queued cache file.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache runs while savingFilename is already empty, so the queued file
                        // is no longer held back; queuedFilename is then cleared.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saver operation was cancelled.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves the saved time unchanged, so the same changes still
                    // count as unsaved.
                    broadcastCancelled(filename);
                    // Clear temporary pending filename.
                    savingFilename = "";
                    // Start loading any queued cache file.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saver encountered an unexpected error.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves the saved time unchanged, and the queued load
                    // still proceeds.
                    broadcastError();
                    // Clear temporary pending filename.
                    savingFilename = "";
                    // Start loading any queued cache file.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver from AudioCacheLoader.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Only LOADED may act on a file other than the one loading; CANCELLED, FILE_NOT_FOUND and
         * ERROR act only when their filename matches loadingFilename.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache file loaded.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                // A LOADED with an empty or missing filename is ignored.
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load folds that file into the open cache whatever
                    // loadingFilename holds; any other LOADED is applied only for the open file.
                    if (intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.MERGE_AND_DELETE", false)) {
                        // Merge into current map, and delete.
                        if (mergeAndDelete(filename)) {
                            // Marked changed so the merged result and the removal of the other
                            // file's entries are written to the open cache file by the next save.
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Merge and replace current cache map.
                        openCache(filename, true);
                        // Clears a load request made while the file was being saved, since this
                        // load already covers it.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        // Clear temporary pending filename.
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // Loaded for a later openCache, which finds it registered.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loader operation was cancelled.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                // A cancelled load leaves the open map and currentFilename untouched.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    // Clear temporary pending filename.
                    loadingFilename = "";
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file not found.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                // In a merge-and-delete, a missing file is only recorded, so later merge attempts
                // can be skipped; nothing is broadcast and loadingFilename is not cleared.
                if (intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.MERGE_AND_DELETE", false)) {
                    // Remember file not found.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    // Clear temporary pending filename.
                    loadingFilename = "";
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader encountered an unexpected error.
                String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FILENAME");
                // Errors in merge-and-delete loads are dropped silently; only a normal load of the
                // file being loaded reports the error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        // Clear temporary pending filename.
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver from AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles broadcasts from the updater started by startSetDownloaded, matching them by the
         * url stored under KEY.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Downloaded item saved to its cache file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.PATH");
                    // Start autoplay, if required.
                    boolean autoplay = intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY", false);
                    // This runs on the SAVED path only, so autoplay starts once the download is
                    // recorded in its cache file. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No action necessary if error occurred.
                            }
                        }
                    }
                    // Updater operation is only triggered for downloads.
                    if (isPending(uri)) {
                        // The pending check decides whether this download was counted against
                        // activeDownloads; DOWNLOADED is broadcast on both branches.
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    }
                    else {
                        // Not pending here: the url was already finished when DOWNLOADED was
                        // handled in FileDownloaderReceiver, or it was never counted.
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater operation was cancelled.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancel and error only release the pending download; no status is changed and
                    // nothing is broadcast.
                    if (isPending(uri)) {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater operation encountered an unexpected error.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Broadcast receiver from FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The AUDIO_CACHE_FILENAME extra that download() attaches tells which cache file a
         * download belongs to. Broadcasts for other cache files still update the open map when it
         * already holds the url.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.AUDIO_CACHE_FILENAME");
            // A null filename never counts as current, even when currentFilename is empty.
            boolean isCurrentlyLoaded = filename != null && filename.equals(currentFilename);
            if ("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Download starting.
                // Downloaded file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // The first action test is a separate if, not part of the else-if chain below.
                    // This is harmless because a broadcast has only one action.
                    if (isCurrentlyLoaded || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH");

                        // Set downloading status and update pending downloads.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Adds the url without raising activeDownloads. A download started
                        // elsewhere therefore becomes pending here, and finishDownload's clamp
                        // absorbs the extra decrement.
                        addPendingUrl(uri);

                        // Rebroadcast message.
                        Intent result = new Intent();
                        result.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI", uri);
                        result.putExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(result);
                    }
                }
            }
            if ("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Download completed.
                // Downloaded file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Update download status and persistent property.
                    if (isCurrentlyLoaded || cacheMap.hasItem(uri)) {
                        // Persistent is set before the status change, so a listener woken by
                        // DOWNLOADED already sees the item marked persistent.
                        String path = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH");
                        // Set downloaded (and persistent).
                        cacheMap.setPersistent(uri, true);
                        // Set downloaded status.
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // Start autoplay, if required.
                        boolean autoplay = intent.getBooleanExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rennelin.lagubestmalaysia90.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No action necessary if error occurred.
                                }
                            }
                        }
                        // Update pending downloads.
                        boolean wasCounted = isCurrentlyLoaded || isPending(uri);
                        // wasCounted is read before removal. Once the url is removed, isPending
                        // can no longer tell whether this download was counted.
                        removePendingUrl(uri);

                        // Rebroadcast message.
                        broadcastDownloaded(uri, path);
                        // finishDownload runs after the DOWNLOADED broadcast, so a final save and
                        // the removal of the notification happen only once listeners have been
                        // told.
                        if (wasCounted) {
                            finishDownload();
                        }
                    }
                    // For another cache file, the updater records the download in that file. If
                    // the open map also holds the url, the work above has already run and autoplay
                    // may have started here too.
                    if (!isCurrentlyLoaded) {
                        // Downloaded on behalf of another cache file; let the updater record it there.
                        String path = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH");
                        startSetDownloaded(filename, uri, path, intent);
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress (download in progress).
                // Downloaded file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
                // Progress only refreshes the notification; no item state changes.
                if (uri != null && uri.length() > 0 && (isCurrentlyLoaded || cacheMap.hasItem(uri))) {
                    long progressBytes = intent.getLongExtra("com.rennelin.lagubestmalaysia90.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.rennelin.lagubestmalaysia90.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.TO_PATH");
                    // Example: TO_PATH "/cache/audio/song.mp3" shows "song.mp3" as the
                    // notification text.
                    String fileTitle = path != null? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posted with the same id as the foreground notification, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled.
                // Downloaded file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
                // Progress, cancel and error are ignored for urls unknown to the open map unless
                // the download belongs to the open cache file.
                if (uri != null && uri.length() > 0 && (isCurrentlyLoaded || cacheMap.hasItem(uri))) {
                    // Set cancelled status.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // Same count rule as DOWNLOADED: downloads for the open file always finish,
                    // and others only when pending.
                    if (isCurrentlyLoaded || isPending(uri)) {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            }
            else if ("com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.ERROR".equals(action)) {
                // Downloader encountered an unexpected error.
                // Downloaded file.
                String uri = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.FROM_URI");
                // ERROR is set before either broadcast is sent, so status listeners see it first.
                if (uri != null && uri.length() > 0 && (isCurrentlyLoaded || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    // The downloader's ERROR_MESSAGE is forwarded with the url under FILE; with no
                    // message, the generic error with an empty FILE goes out.
                    String errorMessage = intent.getStringExtra("com.rennelin.lagubestmalaysia90.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Rebroadcast message.
                        Intent result = new Intent();
                        result.setAction("com.rennelin.lagubestmalaysia90.AudioCache.broadcast.ERROR");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("com.rennelin.lagubestmalaysia90.extra.ERROR_MESSAGE", errorMessage);
                        result.putExtra("com.rennelin.lagubestmalaysia90.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(result);
                    }
                    else {
                        broadcastError();
                    }
                    // Released after the error broadcast, so a final save triggered by
                    // finishDownload includes the ERROR status.
                    if (isCurrentlyLoaded || isPending(uri)) {
                        removePendingUrl(uri);
                        finishDownload();
                    }
                }
            }
        }
    }
}
