/*
 * Runs one HTTP download per intent on the IntentService worker thread, streaming the response
 * body into the target file. Before reading, it checks the response code and, if a list is given,
 * refuses listed content types. Any IOException deletes the target and becomes an ERROR broadcast
 * that carries the message. Every broadcast is built by result, so each carries FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME, and DOWNLOADED also forwards the autoplay extras. The cancelled flag
 * set by onDestroy is checked before each read.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one intent at a time on the worker thread, and reports
 * each step as a local broadcast. Stopping the service cancels the download under way.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.rennelin.lagubestmalaysia90.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.rennelin.lagubestmalaysia90.extra.";
    // Least time between two PROGRESS broadcasts.
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set on the main thread and read in the copy loop on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here, before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TO_PATH must be present: a null path throws here before the try, and then no broadcast
        // is sent at all.
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Sent before connecting, so receivers hear of the download even when the connection then
        // fails.
        localBroadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI throws MalformedURLException, an IOException, and ends in
            // ERROR. The cast requires an http or https URI.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Example: a 404 response throws a message of HTTP 404 followed by the server's reason
            // phrase, and that message becomes ERROR_MESSAGE.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lower-cased. For example,
            // audio/MPEG; charset=x becomes audio/mpeg, so list entries must be lower-case bare
            // types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the server sends no length, so receivers then get
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // cancelled is tested before each read, so a stop ends the copy at the next chunk
                // boundary.
                for (int count; !cancelled && (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Example: with chunks arriving every 100 ms, broadcasts go out at 0, 300 and
                    // 600 ms. The last bytes may go unreported, and DOWNLOADED follows instead.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        localBroadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed, so no incomplete download stays at TO_PATH.
                file.delete();
                localBroadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            }
            else {
                Intent downloaded = result(intent, "DOWNLOADED");
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
                downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
                localBroadcastManager.sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // Whatever is at TO_PATH is removed, even when the failure came before writing began.
            file.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            localBroadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including errors.
                connection.disconnect();
            }
        }
    }

    // A broadcast naming the download that the request intent asked for.
    private static Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A missing extra is copied as a null value, so the key is still present in every
        // broadcast.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }
}
