/*
 * Holds in one static field the playlist that PlaylistManager last loaded or expanded, and each
 * callback simply replaces it.
 */
package com.rennelin.lagubestmalaysia90;

/**
 * The part of the app's audio service that the playlist manager calls: it keeps the playlist that
 * playback uses. The player itself is not part of this code.
 */
public class AudioService {
    // The playlist that playback uses.
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
