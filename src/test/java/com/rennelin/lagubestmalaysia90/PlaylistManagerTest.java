/*
 * Robolectric tests that start `PlaylistManager` with intents and check the outcome three ways:
 * the local broadcasts it sends, the status read back from preferences, and the playlist it shares
 * with `AudioService`. `setUp` registers for every broadcast before any work starts and clears the
 * shared playlist on both sides. `tearDown` unregisters. Action and broadcast names are built from
 * the manager's action prefix, and extra keys from a fixed prefix.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rennelin.lagubestmalaysia90.Playlist.PlaylistExpander;
import com.rennelin.lagubestmalaysia90.Playlist.PlaylistFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name, such as `EXTRA_PREFIX + "FILENAME"`.
     */
    private static final String EXTRA_PREFIX = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    private static String broadcast(String name) {
        // For example, "ERROR" gives the action prefix followed by "broadcast.ERROR".
        return PlaylistManager.getActionPrefix() + "broadcast." + name;
    }

    private Intent action(String name) {
        // An explicit intent aimed at the manager with no data URI, whose action is the prefix
        // plus, say, "action.LOAD".
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null,
                app, PlaylistManager.class);
    }

    private static Playlist playlist(String id) {
        // A one-track playlist with header "header" and description "first", so tests can check
        // that these survive a load, an expansion and a save.
        PlaylistExpander expander = new PlaylistExpander(id, "source");
        expander.header = "header";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    // Android starts the manager by intent; its work runs on the manager's worker thread.
    private static void start(Intent intent) {
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private PlaylistStatus status() {
        // Status is read through the app context rather than from a service instance, so it can be
        // checked after the service has finished.
        return PlaylistManager.readStatus(app);
    }

    @Before
    public void setUp() {
        broadcasts = Broadcasts.register(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        // Both sides hold static state that would otherwise carry over from an earlier test.
        PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        broadcasts.unregister();
    }

    @Test
    public void loadsAPlaylistFileTheAppWrote() throws IOException {
        new PlaylistFile(playlist("written")).write(app, "written.json");

        start(PlaylistManager.createLoadIntent(app, "written.json"));
        // `take` blocks until the worker has broadcast, so the status and playlist checks below
        // run after the load has finished.
        assertEquals("written", broadcasts.take(broadcast("PLAYLIST_LOADED")).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        // `AudioService` is handed the very instance the manager loaded.
        assertSame(loaded, AudioService.playlist);
        assertEquals("header", loaded.header);
        assertEquals("first", loaded.tracks.get(0).description);
    }

    @Test
    public void loadsThatFailSayWhy() throws IOException, InterruptedException {
        new PlaylistFile(playlist("old")).write(app, "old.json");
        // Written directly rather than through `PlaylistFile`, so parsing it fails.
        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
        // The 20 ms sleep makes old.json older than the 10 ms maximum age passed below, which
        // turns it STALE. missing.json gives NOT_FOUND and broken.json gives ERROR_LOADING.
        Thread.sleep(20);
        Object[][] cases = {{"missing.json", PlaylistStatus.NOT_FOUND}, {"old.json", PlaylistStatus.STALE},
                {"broken.json", PlaylistStatus.ERROR_LOADING}};
        for (Object[] loadCase : cases) {
            start(action("LOAD").putExtra(EXTRA_PREFIX + "FILENAME", (String) loadCase[0]).putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 10L));
            Intent notLoaded = broadcasts.take(broadcast("PLAYLIST_NOT_LOADED"));
            // The broadcast carries the status as the enum's name string, while `status()` returns
            // the enum itself.
            assertEquals(((PlaylistStatus) loadCase[1]).name(), notLoaded.getStringExtra(EXTRA_PREFIX + "STATUS"));
            assertEquals(loadCase[1], status());
        }
        // An empty file name is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        start(action("LOAD").putExtra(EXTRA_PREFIX + "FILENAME", ""));
        assertEquals("ERROR_LOADING", broadcasts.take(broadcast("ERROR")).getStringExtra(EXTRA_PREFIX + "STATUS"));
        // None of the failed loads left a playlist behind.
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandsWithTheAppsTracksAndSavesAfter() throws IOException {
        Playlist before = playlist("expand");
        PlaylistManager.setLoadedPlaylist(before);
        AudioService.onPlaylistLoaded(before);

        // The resource arrays supply the tracks, and SAVE_AFTER_EXPANDING chains a save to
        // FILENAME once the expansion is done.
        start(action("EXPAND").putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", "expanded.json")
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
        assertEquals("expand", broadcasts.take(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        // The second track's title comes from the second entry of `track_titles`, and the header
        // set in `playlist()` is kept.
        assertEquals(app.getResources().getStringArray(R.array.track_titles)[1], expanded.tracks.get(1).title);
        assertEquals("header", expanded.header);
        assertSame(expanded, AudioService.playlist);
        // `take` filters by action, so this works whichever broadcast arrived first.
        assertEquals("expanded.json", broadcasts.take(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        PlaylistFile saved = new PlaylistFile();
        saved.read(app, "expanded.json");
        // Reading the file back confirms that two tracks were written.
        assertEquals(2, new Playlist(saved, app).tracks.size());
    }

    @Test
    public void savesTheLoadedPlaylistOnlyWithANameAndAPlaylist() {
        // `setUp` left no loaded playlist, so the save fails even with a file name, and no file is
        // written.
        start(action("SAVE").putExtra(EXTRA_PREFIX + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.take(broadcast("ERROR")).getStringExtra(EXTRA_PREFIX + "STATUS"));
        assertFalse(new File(app.getFilesDir(), "none.json").exists());

        PlaylistManager.setLoadedPlaylist(playlist("saved"));
        // A loaded playlist without FILENAME also fails with ERROR_SAVING.
        start(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.take(broadcast("ERROR")).getStringExtra(EXTRA_PREFIX + "STATUS"));
        start(action("SAVE").putExtra(EXTRA_PREFIX + "FILENAME", "saved.json"));
        assertEquals("saved.json", broadcasts.take(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "saved.json").exists());
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws IOException {
        new PlaylistFile(playlist("cancelled")).write(app, "cancelled.json");
        Intent load = PlaylistManager.createLoadIntent(app, "cancelled.json");
        // The expansion carries no resource extras; only the report of its cancellation is
        // checked.
        Intent expand = action("EXPAND");
        // "kept" is loaded before both cancelled jobs, and the last assertion shows neither
        // replaced it.
        PlaylistManager.setLoadedPlaylist(playlist("kept"));
        String[] expected = {"CANCELLED_LOADING", "CANCELLED_EXPANDING"};
        Intent[] work = {load, expand};
        for (int i = 0; i < work.length; i++) {
            IntentServiceController<PlaylistManager> controller =
                    Robolectric.buildIntentService(PlaylistManager.class, work[i]).create();
            // The cancel reaches the service, on the main thread, before the work it has queued runs.
            controller.get().onStartCommand(action("CANCEL"), 0, 1);
            // Runs the queued work on the test thread after the cancel has been delivered.
            controller.handleIntent();
            assertEquals(expected[i], broadcasts.take(broadcast("ERROR")).getStringExtra(EXTRA_PREFIX + "STATUS"));
            assertEquals(expected[i], status().name());
        }
        assertEquals("kept", PlaylistManager.getLoadedPlaylist().id);
    }

    @Test
    public void statusReadersFollowWhatTheManagerWrites() throws IOException {
        new PlaylistFile(playlist("status")).write(app, "status.json");
        List<String> seen = new ArrayList<>();
        // Each preference write appends the status and whichever of the three flags hold at that
        // moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(status()
                + (PlaylistManager.isLoadingOrExpanding(app) ? " loading-or-expanding" : "")
                + (PlaylistManager.isSavingOrExpanding(app) ? " saving-or-expanding" : "")
                + (PlaylistManager.isExpanding(app) ? " expanding" : ""));
        // The preferences file the manager writes its status to, named as it stands. The listener
        // sees every change to it.
        SharedPreferences prefs = app.getSharedPreferences("com.rennelin.lagubestmalaysia90.Audioplayer_1607603965_0f38a9ac6a.PlaylistManager", Application.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Nothing has been written yet, so the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());

        // `handleIntent` runs the work on this thread, so each status write reaches the listener
        // in order.
        Robolectric.buildIntentService(PlaylistManager.class,
                PlaylistManager.createLoadIntent(app, "status.json")).create().handleIntent();
        Robolectric.buildIntentService(PlaylistManager.class, action("EXPAND")
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", "status.json")
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)).create().handleIntent();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // A load goes LOADING then FRESH, and an expansion with a save goes EXPANDING, EXPANDED,
        // SAVING, SAVED. All three flags hold only during EXPANDING, and LOADING counts as
        // loading-or-expanding but not as saving.
        assertEquals("[LOADING loading-or-expanding, FRESH, EXPANDING loading-or-expanding saving-or-expanding expanding, "
                + "EXPANDED, SAVING saving-or-expanding, SAVED]", seen.toString());
    }
}
