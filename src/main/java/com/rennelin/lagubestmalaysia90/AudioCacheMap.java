/*
 * Keeps cache items keyed by url in a concurrent map, which savers, loaders and the updater use
 * from their worker threads. Setters create an item on first use through obtain, while getters
 * never add one and fall back to a fresh empty item. write and read share one binary record layout
 * and must stay in step. merge folds a second map into this one and can schedule the deletion of a
 * duplicate cached file. Only status changes are reported to statusListener.
 */
package com.rennelin.lagubestmalaysia90;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache: cache items by url. Savers and loaders read and write it on their own threads.
 */
public class AudioCacheMap {
    // Told when merge deletes a file that neither map keeps any more.
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * One shared instance with capacity 0 and no delete listener; anything set on it is seen by
     * every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called synchronously on whichever thread calls setStatus, such as a service's worker thread.
     */
    AudioCacheInterface.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String url) {
        // ConcurrentHashMap rejects a null key, so a null url is treated here as absent instead of
        // being passed to get.
        return url != null ? items.get(url) : null;
    }

    // Returns the item for url, adding it when absent.
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            // A new item starts with CacheItem's defaults: an empty path, READY, progress 0 and
            // not persistent.
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        // The empty item is a new object that is not stored in the map, so changing it has no
        // effect on the cache.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String url) {
        return find(url) != null;
    }

    // Cached: a finished download whose file is kept.
    public boolean isCached(String url) {
        CacheItem item = find(url);
        return item != null && item.persistent;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public void setPath(String url, String path) {
        obtain(url).path = path;
    }

    public String getFileName(String url) {
        return AudioCacheService.getFileName(getPath(url));
    }

    // The audio folder on external storage.
    public String getDirectory() {
        // This is the shared public Music folder, not the app's private storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    // A path in the audio folder, named after the url so that each url has its own file.
    public String createPath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes gives the same name for the same url bytes, so one url always maps to
        // one path. Example: an url ending in song.mp3 gives the uuid plus .mp3, and an url with
        // no extension gives the bare uuid.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    public void setStatus(String url, CacheItem.Status status) {
        obtain(url).status = status;
        if (statusListener != null) {
            // The item is updated before the listener runs, so a listener that reads this map sees
            // the new status.
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        // Progress is set first, so a status listener already sees the matching progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public void setPersistent(String url, boolean persistent) {
        obtain(url).persistent = persistent;
    }

    // Adds the items of other that this map lacks or holds uncached, so files cached meanwhile are
    // remembered. Where both cache an url at different files, this map's file is kept and the
    // other deleted.
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String url = entry.getKey();
            final CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(url);
            // Example: ours is uncached and theirs is cached at /a.mp3, so theirs replaces ours.
            // The CacheItem object itself is put, so both maps then hold the same instance.
            if (ours == null || (!ours.persistent && theirs.persistent)) {
                items.put(url, theirs);
            }
            else if (ours.persistent && theirs.persistent && !ours.path.equals(theirs.path)) {
                // Example: ours is cached at /a.mp3 and theirs at /b.mp3, so /b.mp3 is deleted and
                // ours stays. With the same path, or with either side uncached, nothing happens.
                // AsyncTask must be executed from the main thread, so merge must be called there,
                // and the listener then runs on the main thread too.
                new DeleteFileTask(new DeleteFileTask.Listener() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (deleteListener != null) {
                            deleteListener.onDeleted(url, theirs.path, success);
                        }
                    }
                }).execute(theirs.path);
            }
        }
    }

    /**
     * Layout: an int count, then for each item the url, the path and the status name as modified
     * UTF-8, then the progress int and the persistent boolean. writeUTF throws for a string longer
     * than 65535 encoded bytes.
     */
    public void write(OutputStream stream) throws IOException {
        // A copy, so that items added meanwhile on another thread leave the count right.
        Map<String, CacheItem> copy = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.persistent);
        }
        // The wrapper is never closed, so this flush is what moves the buffered bytes into stream
        // before the caller closes it.
        out.flush();
    }

    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Fields are read in exactly write's order. A count of 0 or less reads nothing. Items
        // already in this map with the same url are overwritten in place, and all other items are
        // kept.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.path = in.readUTF();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Records read before the bad status name stay in the map.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.persistent = in.readBoolean();
        }
    }
}
