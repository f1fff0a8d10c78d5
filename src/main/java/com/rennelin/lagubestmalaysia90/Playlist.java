/*
 * Holds a playlist's text fields and track list and moves them to and from a JSON file.
 * PlaylistFile reads and writes the keys timestamp, id, source, header, extras, options, metadata
 * and tracks, each track holding file, title, description and type. PlaylistExpander assembles a
 * new playlist from parallel arrays. Because the two-argument constructor is private, these two
 * are the only ways to create a playlist from scratch, and both expose a volatile state that
 * another thread can set to cancelled to stop work between steps.
 */
package com.rennelin.lagubestmalaysia90;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, header, extras, options and metadata, and its tracks.
 */
public class Playlist {
    /**
     * id and source are fixed at construction, while the other text fields may change later.
     */
    public final String id;
    public final String source;
    public String header;
    public String extras;
    public String options;
    public String metadata;
    /**
     * The reference is final but the list is mutable; PlaylistFile.read and PlaylistExpander
     * append to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * All fields are final, so the same Track objects can be shared by several playlists, as the
     * copying constructor does.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        /**
         * Stored under the JSON key type.
         */
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String source) {
        this.id = id;
        this.source = source;
    }

    // The playlist that file has read.
    public Playlist(PlaylistFile file, Context context) {
        // file must already hold a playlist, either from a finished read or from its constructor,
        // or this throws. Tracks are copied by reference into this playlist's own list.
        this(file.playlist.id, file.playlist.source);
        header = file.playlist.header;
        extras = file.playlist.extras;
        options = file.playlist.options;
        metadata = file.playlist.metadata;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist's file, in JSON. A relative path lies in the app's files folder. Setting state to
     * CANCELLED from another thread stops a read under way.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile because another thread sets CANCELLED while the worker checks it between lines.
         */
        public volatile FileState state = FileState.PENDING;
        // When the file was written.
        public long timestampMillis;
        /**
         * Set by the constructor for writing, or replaced by a successful read.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private static File file(Context context, String path) {
            File file = new File(path);
            // Example: data.json resolves to data.json inside the files folder, while
            // /sdcard/data.json stays as it is.
            return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
        }

        public void read(Context context, String path) throws IOException {
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file(context, path)), StandardCharsets.UTF_8))) {
                // Cancellation is checked before each line. readLine drops line breaks, so one is
                // added back to keep the text intact.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                if (isCancelled()) {
                    // A cancelled read returns normally: there is no exception, the playlist is
                    // unchanged and the state stays CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // timestamp, id and tracks are required. A missing one throws JSONException, which
                // ends as FAILED and an IOException.
                timestampMillis = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("source", null));
                // optString with a null fallback gives null for an absent key, which matches how
                // write leaves out null fields.
                playlist.header = json.optString("header", null);
                playlist.extras = json.optString("extras", null);
                playlist.options = json.optString("options", null);
                playlist.metadata = json.optString("metadata", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                state = FileState.FINISHED;
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                // An IOException, including FileNotFoundException, is rethrown unchanged so
                // callers can still detect a missing file; a JSONException is wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        // Stamps the playlist with the time and writes it.
        public void write(Context context, String path) throws IOException {
            state = FileState.RUNNING;
            // The timestamp is set even when the write then fails.
            timestampMillis = System.currentTimeMillis();
            // FileOutputStream replaces any existing file, and the whole playlist is written as a
            // single JSON line.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(context, path)), StandardCharsets.UTF_8)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    // org.json's put with a null value removes the key, so a null field, such as a
                    // missing description, is left out of the file.
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.trackType));
                }
                writer.write(new JSONObject().put("timestamp", timestampMillis).put("id", playlist.id)
                        .put("source", playlist.source).put("header", playlist.header).put("extras", playlist.extras)
                        .put("options", playlist.options).put("metadata", playlist.metadata).put("tracks", tracks).toString());
                state = FileState.FINISHED;
            } catch (IOException | JSONException e) {
                state = FileState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with the given id and source from the copied header, extras, options and
     * metadata and the tracks added. cancel() from another thread stops the adding.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String header;
        public String extras;
        public String options;
        public String metadata;
        /**
         * Created empty with only id and source. addTracks adds the tracks, and build copies in
         * the text fields.
         */
        private final Playlist playlist;

        public PlaylistExpander(String id, String source) {
            playlist = new Playlist(id, source);
        }

        // Moves to the next state unless cancelled.
        private synchronized void advance(ExpandState next) {
            // Synchronized together with cancel, so a cancel can never be lost between this check
            // and the assignment.
            if (state != ExpandState.CANCELLED) {
                state = next;
            }
        }

        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(ExpandState.RUNNING);
            // Cancellation is checked before each track. titles, descriptions and trackTypes must
            // each be at least as long as files, or this throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this, so build can be chained as PlaylistManager does.
            return this;
        }

        public Playlist build() {
            // The public fields are read only here, so they must be set before build is called.
            playlist.header = header;
            playlist.extras = extras;
            playlist.options = options;
            playlist.metadata = metadata;
            advance(ExpandState.FINISHED);
            // The playlist is returned even when cancelled, possibly with only some of its tracks,
            // so callers must check isCancelled.
            return playlist;
        }
    }
}
