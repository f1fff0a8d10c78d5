/*
 * Robolectric tests that drive AudioCacheService through its start intents and bound methods,
 * against a local HttpServer whose bodies stall halfway until a latch is released. setUp starts
 * the service by intent. Each test then sends action intents or downloader broadcasts and plays
 * the host's part by starting the recorded helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) one at a time with startRecorded. Results are read from
 * broadcasts taken through the Broadcasts helper, from the service's item state, and from cache
 * files read back with AudioCacheLoader.readCacheFile. tearDown releases the latch before stopping
 * the server, so no handler stays blocked.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name; it ends in a dot so the helpers
     * below can append suffixes directly.
     */
    private static final String PACKAGE = "com.rennelin.lagubestmalaysia90.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of every served body; one countDown releases all handlers at
     * once, and later countDowns do nothing.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * For example, extra("FROM_URI") gives "com.rennelin.lagubestmalaysia90.extra.FROM_URI", the
     * key under which the service reads the url.
     */
    private static String extra(String name) {
        return PACKAGE + "extra." + name;
    }

    private static Intent cacheAction(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name);
    }

    private static String cacheBroadcast(String name) {
        return PACKAGE + "AudioCache.broadcast." + name;
    }

    @Before
    public void setUp() throws IOException {
        // The cache folder is on external storage, so storage is marked mounted before the service
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; serve reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a handler blocked on the latch does
        // not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Registered before the service starts, so no broadcast sent during start or later in the
        // test is missed.
        broadcasts = Broadcasts.register(cacheBroadcast("DOWNLOADING"), cacheBroadcast("DOWNLOADED"),
                cacheBroadcast("ALREADY_IN_CACHE"), cacheBroadcast("DELETED"), cacheBroadcast("SAVED"),
                cacheBroadcast("LOADED"), cacheBroadcast("ERROR"), cacheBroadcast("STATUS_CHANGE"),
                PACKAGE + "FileDownloader.broadcast.PROGRESS", PACKAGE + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Android starts the service by intent.
        controller = Robolectric.buildService(AudioCacheService.class, cacheAction("START")).create().startCommand(0, 1);
        // The live instance the tests call directly, for example onStartCommand, openCache and the
        // item getters and setters.
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the service's receivers go with it.
        controller.destroy();
        // Unregistered after the service is destroyed, so broadcasts the service sends while
        // shutting down still have a receiver.
        broadcasts.unregister();
        release.countDown();
        // Stopped only after the latch is released, so blocked handlers can finish writing or see
        // the client gone.
        server.stop(0);
    }

    // Serves body at path; the second half of it waits for release.
    private String serve(String path, int code, String type, byte[] body) {
        // Each path gets its own handler, so every url used in a test needs a distinct path.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front, so the client knows the total size while only
            // half has arrived; the progress test checks that EXTRA_PROGRESS_MAX equals
            // body.length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a 20000-byte body, 10000 bytes go out and are flushed now and the other
                // 10000 after release; for 11 bytes the split is 5 and 6.
                out.write(body, 0, body.length / 2);
                out.flush();
                // The 10-second timeout bounds the wait if a test never releases the latch; the
                // rest of the body is then written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // The client has gone.
            }
        });
        // The url the service downloads from, built from the port the server actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // The host's part: starts the next recorded start of cls, dropping starts of other services.
    private static <T extends Service> ServiceController<T> startRecorded(Class<T> cls) {
        // Recorded starts of other classes are consumed and dropped; if the queue runs out before
        // one of cls appears, assertNotNull fails the test.
        while (true) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("no start of " + cls.getSimpleName(), intent);
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                // The service is created and then started with the recorded intent, the same two
                // steps Android takes.
                return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            }
        }
    }

    private void download(String url) {
        Intent intent = cacheAction("DOWNLOAD");
        intent.putExtra(extra("FROM_URI"), url);
        // Uses start id 2, because setUp used 1 for the START intent.
        service.onStartCommand(intent, 0, 2);
    }

    // A file in the cache folder for url, as a finished download leaves it.
    private File cachedFile(AudioCacheMap map, String url) throws IOException {
        // createPath only names a file in the cache folder, so the folder is created before the
        // three bytes are written.
        File file = new File(map.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Once the map has both a path and the persistent flag, tests treat url as cached, for
        // example through isCached.
        map.setPath(url, file.getPath());
        map.setPersistent(url, true);
        return file;
    }

    private static AudioCacheMap readCacheFile(String filename) throws IOException {
        // The null second argument gives the map no delete callback; the merge test passes one
        // instead.
        AudioCacheMap map = new AudioCacheMap(16, null);
        // readCacheFile reports success as a boolean, so an unreadable or missing file fails the
        // test here.
        assertTrue(AudioCacheLoader.readCacheFile(RuntimeEnvironment.getApplication(), filename, map));
        return map;
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndSavesTheCache() throws IOException {
        byte[] body = new byte[20000];
        Arrays.fill(body, (byte) 7);
        String url = serve("/song.mp3", 200, "audio/mpeg", body);
        service.openCache("download.cache", false);
        // Drops the starts that openCache recorded, so only starts caused by the download remain
        // in the queue.
        shadowOf(app).clearStartedServices();

        download(url);
        // The item is already QUEUED while its downloader start is only recorded and has not yet
        // run.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        startRecorded(FileDownloader.class);
        // The first progress broadcast arrives while only half of the body has been sent, so the
        // progress value is above zero but below the maximum.
        broadcasts.take(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Lets the server send the second half so the download can finish.
        release.countDown();

        Intent downloaded = broadcasts.take(cacheBroadcast("DOWNLOADED"));
        String path = service.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(extra("TO_PATH")));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.isItemCached(url));
        // Foreground ends once the only active download has ended.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download ended, so the changed cache is saved.
        startRecorded(AudioCacheSaver.class);
        broadcasts.take(cacheBroadcast("SAVED"));
        // Reading the saved file back shows that the downloaded url was written as cached.
        assertTrue(readCacheFile("download.cache").isCached(url));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() throws IOException {
        String url = "http://127.0.0.1/cached.mp3";
        // Filled through the service's cacheMap field directly, with no download.
        File file = cachedFile(service.cacheMap, url);

        download(url);
        assertEquals(file.getPath(), broadcasts.take(cacheBroadcast("ALREADY_IN_CACHE")).getStringExtra(extra("TO_PATH")));
        // A url that is already cached starts no downloader.
        assertNull(shadowOf(app).getNextStartedService());
        // No download was started, so no downloading notification is left up.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void failedDownloadsEndInError() {
        String missing = serve("/missing.mp3", 404, "audio/mpeg", new byte[10]);
        // A 200 answer with an HTML content type also ends in ERROR, so the outcome does not
        // depend on the status code alone.
        String page = serve("/page.mp3", 200, "text/html; charset=utf-8", new byte[10]);
        // Released up front, so both bodies are sent whole and the failures come from the code and
        // the type, not from a stalled transfer.
        release.countDown();
        for (String url : new String[] {missing, page}) {
            download(url);
            startRecorded(FileDownloader.class);
            assertNotNull(broadcasts.take(cacheBroadcast("ERROR")).getStringExtra(extra("FILE")));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderStoppedMidDownloadEndsCancelled() {
        String url = serve("/long.mp3", 200, "audio/mpeg", new byte[20000]);
        download(url);
        ServiceController<FileDownloader> downloader = startRecorded(FileDownloader.class);
        broadcasts.take(PACKAGE + "FileDownloader.broadcast.PROGRESS");

        // The downloader is destroyed after the first progress broadcast, while half of the body
        // is still held back.
        downloader.destroy();
        // Frees the server's handler; the download has already been stopped.
        release.countDown();
        // The cancelled status arrives asynchronously, so the test polls for it instead of
        // asserting at once.
        Broadcasts.await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesTheOpenCacheOnlyWhenAskedOrChanged() throws IOException {
        service.openCache("saved.cache", false);
        // This change marks the open cache as changed, which the first save needs.
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.Status.QUEUED);
        shadowOf(app).clearStartedServices();

        Intent save = cacheAction("SAVE_CACHE").putExtra(extra("FILENAME"), "saved.cache");
        service.onStartCommand(save, 0, 2);
        startRecorded(AudioCacheSaver.class);
        assertEquals("saved.cache", broadcasts.take(cacheBroadcast("SAVED")).getStringExtra(extra("FILENAME")));
        assertTrue(readCacheFile("saved.cache").hasItem("http://127.0.0.1/a.mp3"));

        // Nothing changed since that save.
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra(extra("ONLY_IF_CHANGED"), true), 0, 3);
        // ONLY_IF_CHANGED with nothing changed since the last save starts no saver.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void opensACacheFileMergingTheOpenCache() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.setStatus("http://127.0.0.1/saved.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, "open.cache", saved);

        // The test shows that items set before the file finishes loading survive alongside the
        // loaded ones.
        service.openCache("open.cache", true);
        // Changed while the file loads.
        service.setItemStatus("http://127.0.0.1/open.mp3", CacheItem.Status.QUEUED);
        startRecorded(AudioCacheLoader.class);
        assertEquals("open.cache", broadcasts.take(cacheBroadcast("LOADED")).getStringExtra(extra("FILENAME")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://127.0.0.1/saved.mp3").status);
        // The url set while the file was loading is still there after LOADED.
        assertTrue(service.hasItem("http://127.0.0.1/open.mp3"));

        service.openCache("missing.cache", false);
        startRecorded(AudioCacheLoader.class);
        // A cache file that does not exist ends in an ERROR broadcast.
        broadcasts.take(cacheBroadcast("ERROR"));
    }

    @Test
    public void mergesAnOldCacheFileAndDeletesIt() throws IOException {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setStatus("http://127.0.0.1/old.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, "old.cache", old);
        service.openCache("current.cache", false);

        // The loader is started directly rather than through the service; with MERGE_AND_DELETE it
        // merges the file into the service's open cache.
        Intent intent = new Intent(app, AudioCacheLoader.class)
                .putExtra(extra("FILENAME"), "old.cache").putExtra(extra("MERGE_AND_DELETE"), true);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().startCommand(0, 1);
        broadcasts.take(cacheBroadcast("LOADED"));
        assertTrue(service.hasItem("http://127.0.0.1/old.mp3"));
        // The file is deleted asynchronously after LOADED, so the test polls for its removal.
        Broadcasts.await(() -> !app.getFileStreamPath("old.cache").exists());

        // Marked not found: the loader answers so without reading.
        AudioCacheSaver.writeCacheFile(app, "elsewhere.cache", old);
        // old.cache exists again on disk, but it was not written under that name.
        assertTrue(app.getFileStreamPath("elsewhere.cache").renameTo(app.getFileStreamPath("old.cache")));
        Robolectric.buildService(AudioCacheLoader.class, intent.putExtra(extra("MERGE_AND_DELETE"), false)).create().startCommand(0, 1);
        // The loader answers FILE_NOT_FOUND although the file is on disk, because of the mark.
        broadcasts.take(PACKAGE + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Saving the file clears the mark.
        AudioCacheSaver.writeCacheFile(app, "old.cache", old);
        // readCacheFile asserts a successful read, which shows the mark is gone.
        readCacheFile("old.cache");
    }

    @Test
    public void deletesACachedFile() throws IOException {
        String url = "http://127.0.0.1/delete.mp3";
        File file = cachedFile(service.cacheMap, url);

        service.onStartCommand(cacheAction("DELETE").putExtra(extra("FROM_URI"), url), 0, 2);
        assertEquals(file.getPath(), broadcasts.take(cacheBroadcast("DELETED")).getStringExtra(extra("TO_PATH")));
        // DELETE removes the file from disk as well as the cached state.
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileAndAutoplays() throws IOException {
        String url = "http://127.0.0.1/other.mp3";
        // Autoplay is a broadcast PendingIntent; the action is checked later among the
        // application's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The downloader's answer for a download queued while other.cache was open.
        Intent downloaded = new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(extra("FROM_URI"), url).putExtra(extra("TO_PATH"), "/music/other.mp3")
                .putExtra(extra("AUDIO_CACHE_FILENAME"), "other.cache")
                .putExtra(extra("AUTOPLAY"), true).putExtra(extra("AUTOPLAY_INTENT"), autoplay);
        // Sent locally to the service, as the downloader sends its answer.
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        // The service reacts asynchronously, so the test polls until it has recorded a service
        // start.
        Broadcasts.await(() -> shadowOf(app).peekNextStartedService() != null);

        // The updater writes into other.cache, not into the cache the service has open.
        startRecorded(AudioCacheUpdater.class);
        assertEquals("/music/other.mp3", broadcasts.take(cacheBroadcast("DOWNLOADED")).getStringExtra(extra("TO_PATH")));
        AudioCacheMap other = readCacheFile("other.cache");
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem(url).status);
        // Autoplay was requested, so the supplied PendingIntent fires and its action is the first
        // broadcast sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The service's own map does not gain the other file's item.
        assertFalse(service.hasItem(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceKeepsItemStateAndBroadcastsStatusChanges() {
        // The binder returns the same service object, whose methods are called here as a bound
        // client would call them.
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String url = "http://127.0.0.1/music/bound.mp3";

        // Queuing an unknown url succeeds and broadcasts a QUEUED status change.
        assertTrue(bound.queueDownload(url));
        // The item's path lies directly in the cache directory.
        assertEquals(bound.getCacheDirectory(), new File(bound.getItemPath(url)).getParent());
        // The file name keeps the url's .mp3 extension.
        assertTrue(bound.getItemFileName(url).endsWith(".mp3"));
        Intent change = broadcasts.take(cacheBroadcast("STATUS_CHANGE"));
        // The STATUS extra carries the status name as a string.
        assertEquals("QUEUED", change.getStringExtra(extra("STATUS")));
        assertEquals(url, change.getStringExtra(extra("FILE")));

        bound.setItemProgressAndStatus(url, 40, CacheItem.Status.DOWNLOADING);
        assertEquals("DOWNLOADING", broadcasts.take(cacheBroadcast("STATUS_CHANGE")).getStringExtra(extra("STATUS")));
        // Progress is changed without a status change; the getter then shows 60, not the earlier
        // 40.
        bound.setItemProgress(url, 60);
        bound.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        bound.setItemPersistent(url, true);
        assertEquals(60, bound.getItem(url).progress);
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(url).status);
        assertTrue(bound.hasItem(url));
        assertTrue(bound.isItemCached(url));
        assertFalse(bound.hasItem("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void foregroundLastsUntilTheLastActiveDownloadEnds() {
        String first = "http://127.0.0.1/first.mp3";
        String second = "http://127.0.0.1/second.mp3";
        download(first);
        download(first);
        download(second);
        // A pending url is not downloaded twice.
        shadowOf(app).getNextStartedService();
        shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        // The first url's download succeeds and the second's fails; foreground must hold through
        // the first answer and end only after the second.
        for (String[] answer : new String[][] {{first, "DOWNLOADED"}, {second, "ERROR"}}) {
            assertFalse(shadowOf(service).isForegroundStopped());
            Intent result = new Intent(PACKAGE + "FileDownloader.broadcast." + answer[1]).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(extra("FROM_URI"), answer[0]).putExtra(extra("TO_PATH"), service.getItemPath(answer[0]))
                    .putExtra(extra("AUDIO_CACHE_FILENAME"), "");
            LocalBroadcastManager.getInstance(app).sendBroadcast(result);
            // Taking the echoed broadcast makes sure the service handled the answer before the
            // next foreground check.
            broadcasts.take(cacheBroadcast(answer[1]));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave() {
        // Opens a file that does not exist yet; the load ends in ERROR but queued.cache stays the
        // open file.
        service.openCache("queued.cache", false);
        startRecorded(AudioCacheLoader.class);
        broadcasts.take(cacheBroadcast("ERROR"));

        // With no FILENAME extra, SAVE_CACHE and then LOAD_CACHE act on the open file,
        // queued.cache.
        service.onStartCommand(cacheAction("SAVE_CACHE"), 0, 2);
        service.onStartCommand(cacheAction("LOAD_CACHE"), 0, 3);
        startRecorded(AudioCacheSaver.class);
        // The load waits while the save of the same file is pending, so only the saver has been
        // started.
        assertNull(shadowOf(app).peekNextStartedService());
        broadcasts.take(cacheBroadcast("SAVED"));
        // The loader starts only after SAVED, and the file now exists, so it ends in LOADED.
        startRecorded(AudioCacheLoader.class);
        assertEquals("queued.cache", broadcasts.take(cacheBroadcast("LOADED")).getStringExtra(extra("FILENAME")));
    }

    @Test
    public void mergeKeepsCachedFilesAndDeletesTheOtherCopy() throws IOException {
        String both = "http://127.0.0.1/both.mp3";
        String added = "http://127.0.0.1/added.mp3";
        String uncached = "http://127.0.0.1/uncached.mp3";
        String[] deleted = new String[2];
        // The callback records the url and the path, keeping the path only when the delete
        // succeeded.
        AudioCacheMap ours = new AudioCacheMap(16, (url, path, success) -> {
            deleted[0] = url;
            deleted[1] = success ? path : null;
        });
        AudioCacheMap theirs = new AudioCacheMap(16, null);
        File kept = cachedFile(ours, both);
        // In ours this url only has READY status with no file, while theirs has it cached.
        ours.setStatus(uncached, CacheItem.Status.READY);
        File copy = new File(kept.getPath() + ".copy");
        assertTrue(copy.createNewFile());
        // Both maps cache the same url at different files.
        theirs.setPath(both, copy.getPath());
        theirs.setPersistent(both, true);
        cachedFile(theirs, added);
        cachedFile(theirs, uncached);

        // ours keeps its own file for both, takes theirs' cached entries for added and uncached,
        // and deletes the other copy of both.
        ours.merge(theirs);
        assertEquals(kept.getPath(), ours.getPath(both));
        assertTrue(ours.isCached(added));
        assertTrue(ours.isCached(uncached));
        // The copy is deleted asynchronously through the callback, so the test polls for it.
        Broadcasts.await(() -> deleted[0] != null);
        assertEquals(both, deleted[0]);
        assertEquals(copy.getPath(), deleted[1]);
        assertFalse(copy.exists());
        assertTrue(kept.exists());
    }
}
