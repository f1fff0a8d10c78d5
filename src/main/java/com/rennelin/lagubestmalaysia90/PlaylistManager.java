/*
 * Loads, expands and saves playlists for the rest of the app and reports results through local
 * broadcasts. A load reads a JSON playlist file and checks its age. On success it stores the
 * playlist in the static loadedPlaylist and passes it to AudioService. Expand and save both work
 * on that static playlist, so they need an earlier successful load in the same process. Each
 * action calls setStatus before it broadcasts, because broadcastError and the not-loaded broadcast
 * read that status. Cancellation arrives through onStartCommand on the main thread, which flags
 * the PlaylistFile or PlaylistExpander the worker thread is using.
 */
package com.rennelin.lagubestmalaysia90;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rennelin.lagubestmalaysia90.Playlist.PlaylistExpander;
import com.rennelin.lagubestmalaysia90.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.rennelin.lagubestmalaysia90.PlaylistStatus.*;

/**
 * Runs the load, expand, save and cancel actions one intent at a time on the IntentService worker
 * thread. Each status change is also written to shared preferences, so other components can read
 * it through readStatus without binding to the service.
 */
public class PlaylistManager extends IntentService {
	/**
	 * This string is also the base of every broadcast action, which receivers must match exactly.
	 */
	private static final String INTENT_PREFIX = "com.rennelin.lagubestmalaysia90.Audioplayer_1607603965_0f38a9ac6a.PlaylistManager";
	/**
	 * Same value as INTENT_PREFIX, but used only as the preferences file name.
	 */
	private static final String SHARED_PREFS_FILE = "com.rennelin.lagubestmalaysia90.Audioplayer_1607603965_0f38a9ac6a.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";

	/**
	 * Broadcast action suffixes, each sent after getActionPrefix().
	 */
	private static final String BCAST_ERROR = "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extras use their own prefix, not INTENT_PREFIX.
	 */
	private static final String EXTRA_FILENAME = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.rennelin.lagubestmalaysia90.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours. It is the max age used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the loaded playlist outlives each intent and each service instance for as long as
	 * the process lives.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the object the worker
	 * thread is reading or writing.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Starts as UNKNOWN in each new instance, while the persisted copy keeps the last status set
	 * by earlier instances.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String path) {
		// The explicit component routes the intent to this service, and its action matches the
		// LOAD test in onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, packageContext, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the file is stale, missing, unreadable, cancelled or failed. In the
	 * cancelled and failed cases no status is set here.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before reading, so a cancel from onStartCommand can reach this read.
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The age is measured from the time just before the read starts.
				long nowMillis = System.currentTimeMillis();
				// A missing file throws FileNotFoundException, which read rethrows unchanged;
				// malformed JSON arrives as a plain IOException.
				playlistFile.read(PlaylistManager.this, path);
				// A cancelled read returns without throwing, so its state has to be checked here.
				if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFile.FileState.FAILED) {
					// Playlist file was loaded okay
					long ageMillis = nowMillis - playlistFile.timestampMillis;
					// Example: with a max age of 86400000, a file written 25 hours ago has an age
					// of 90000000 and is STALE. A timestamp in the future also counts as stale. A
					// max age of 0 or less skips this check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistFile, PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This handler precedes the general IOException one, as Java requires for a
				// subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty path gives ERROR_SAVING and an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		// Example: a SAVE with no loaded playlist, or an expand-and-save whose filename is null,
		// ends up here.
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new PlaylistFile replaces the field. Its write never checks the cancelled state,
			// so a cancel does not stop a save.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(PlaylistManager.this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	/**
	 * Receivers must handle a missing filename or playlist id, because each is added only when it
	 * is non-null.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra is read from the status field, so setStatus must run before this call for the
		// extra to name the current failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) intent.putExtra(EXTRA_FILENAME, path);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Replaces the shared playlist directly, with no status change and no broadcast.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * Example: a stored LOADING makes this return true even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == LOADING || status == EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == SAVING || status == EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == EXPANDING);
	}

	/**
	 * The stored value persists across service restarts, so a status stays as it is until the next
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = UNKNOWN;

		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		// If the key was never written, the status stays UNKNOWN.
		if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name. writeStatus only
			// ever stores names.
			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Intent actions are this prefix plus an ACTION constant. onHandleIntent rebuilds the same
	 * string, so both must keep the trailing dot.
	 */
	public static String getActionPrefix() { return (INTENT_PREFIX + "."); }

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent reaches onHandleIntent, which uses it for every broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public PlaylistManager() {
		// The name labels the worker thread.
		super("PlaylistManager");
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// The action is rebuilt from INTENT_PREFIX instead of getActionPrefix(), but both give
			// the same string.
			if ((INTENT_PREFIX + "." + ACTION_LOAD).equals(action)) {
				setStatus(LOADING);
				String path = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. Intents from createLoadIntent
				// always carry 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (path == null || "".equals(path)) {
					// ERROR_LOADING is set before broadcastError so that the STATUS extra names
					// it; a null path is left out of the broadcast.
					setStatus(ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAgeMillis);
					// Cancellation wins even when a playlist was loaded, and that playlist is then
					// dropped. playlistExpander may still hold one from an earlier expand run in
					// this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(path, null);
					} else if (playlist != null) {
						// Successfully loaded Playlist.
						// Notify listeners that the playlist is loaded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only after a successful load.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, path);
							// Listeners get only the filename and the id; the playlist itself is
							// read through getLoadedPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Something went wrong...  notify the user
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS gives the reason that loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((INTENT_PREFIX + "." + ACTION_EXPAND).equals(action)) {
				// EXPANDING is stored first, so isExpanding reports true for the whole action.
				setStatus(EXPANDING);
				Playlist playlist = null;
				// Taken into a local so the whole expansion works on one playlist, even if the
				// static field changes meanwhile.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id; //for broadcast
					// Callers must supply all four array resource ids. The default of 0 is not a
					// valid resource for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename also passes this test. savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before any resources are read; a cancel that arrives later is seen
					// through playlistExpander instead.
					if (cancelled) {
						// Cancelled expanding
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist takes only id and source from the loaded one. Its
							// tracks come only from the four arrays, so the loaded playlist's
							// tracks are not carried over.
							playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.source);
							if (playlistExpander != null) {
								// The arrays are matched to fileArray by index, so the other three
								// must be at least as long as fileArray.
								String[] fileArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source playlist's header,
								// extras, options and metadata.
								playlistExpander.header = playlistToExpand.header;
								playlistExpander.extras = playlistToExpand.extras;
								playlistExpander.options = playlistToExpand.options;
								playlistExpander.metadata = playlistToExpand.metadata;

								// build returns a playlist even when a cancel came during
								// addTracks, so the check below decides whether it is used.
								playlist = playlistExpander.addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Example: a cancel during addTracks leaves a partial playlist here; it is
					// discarded, and loadedPlaylist keeps the old one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled expanding
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(EXPANDED);
						// AudioService receives the expanded playlist, before loadedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						// Successfully expanded Playlist.
						// Notify listeners that the playlist is expanded.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners see that
						// broadcast first and the saved or error broadcast second.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// Something went wrong...  notify the user
						// Keep the existing loadedPlaylist
						setStatus(ERROR_EXPANDING);
						// This branch is not reached when cancelled is set, because the first
						// branch already set CANCELLED_EXPANDING and broadcast it.
						broadcastError(null, playlistId);
					}
				} else {
					// Something went wrong...  notify the user
					// Keep the existing loadedPlaylist
					setStatus(ERROR_EXPANDING);
					// There is no playlist id to report, because nothing was loaded.
					broadcastError(null, null);
				}
			} else if ((INTENT_PREFIX + "." + ACTION_SAVE).equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no loaded playlist
				// or no filename.
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if ((INTENT_PREFIX + "." + ACTION_CANCEL).equals(action)) {
				// Do nothing: the cancel flag is already set in onStartCommand.
			}
		}
	}

	/*
	 * A cancel request is handled as soon as it arrives: it sets the cancel flag,
	 * stops any running file or expansion work and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((INTENT_PREFIX + "." + ACTION_CANCEL).equals(intent.getAction())) {
				// This runs on the main thread, so it reaches work already running in
				// onHandleIntent. The cancel intent is still queued and does nothing when it
				// arrives there.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start id stops the service regardless of other queued start
				// ids, which leads to onDestroy below.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is deliberately left to finish. Only pending or running loads are
		// marked cancelled.
		if (status != SAVING && playlistFile != null && ((playlistFile.state == PlaylistFile.FileState.PENDING) || (playlistFile.state == PlaylistFile.FileState.RUNNING))) {
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}

		// Only unfinished expanders are cancelled, so a FINISHED one keeps its state.
		if (playlistExpander != null && (playlistExpander.state == PlaylistExpander.ExpandState.PENDING || playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Keeps the field and the persisted copy in step. Broadcasts read the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_KEY_STATUS, newStatus);
	}

	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a readStatus that runs after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
}
