/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with the manager prefix.
 * onHandleIntent picks a branch by action. loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, while the expand branch builds a new playlist from string-array
 * resources with a PlaylistBuilder. Each status change goes through setStatus, which also writes
 * it to private shared preferences so the static getStatus helpers can read progress from any
 * context. CANCEL requests reach onStartCommand on the main thread and mark the volatile
 * cancelled, loader and expander fields that the worker checks after each step.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio589948_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions append a segment that starts with a dot, giving actions such as
	 * "...PlaylistManager.broadcast.ERROR".
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager";
	/**
	 * Static so it outlives each service instance, since IntentService stops itself once its queue
	 * is empty. LOAD and EXPAND set it, and SAVE and later EXPAND requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
	 * onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds whichever loader ran last, for loading or for saving. onDestroy uses the current
	 * status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset on this instance, so any later LOAD
	 * or EXPAND on the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status. Error broadcasts read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status;

	public Audio589948_PlaylistManager() {
		super("Audio589948_PlaylistManager");
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Unlike BROADCAST_ACTION_PREFIX this ends in a dot, so appending "broadcast.ERROR" gives
	 * exactly the action this service sends.
	 */
	public static String getActionPrefix() {
		return "com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.";
	}

	/**
	 * Reads the value setStatus last persisted in the same preferences file, so callers can query
	 * progress without a reference to the service. It falls back to UNKNOWN when no STATUS key
	 * exists.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand reports busy under
	 * both checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.LOAD", null, context,
				Audio589948_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + ".broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Loads synchronously and returns the playlist, or null. Null comes back with status STALE
	 * when the file is too old, NOT_FOUND or ERROR_LOADING on I/O failure, and unchanged (still
	 * LOADING) when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before loading starts so a CANCEL arriving meanwhile can mark this
		// loader.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Captured before the load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (true != loader.isCancelled() && true != loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
					// exceeds maxAge and the result is STALE. A timestamp in the future gives a
					// negative age and is also treated as stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}

					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					return playlist;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast, which omits the FILENAME extra when the name is null. On success the status
	 * becomes SAVED and PLAYLIST_SAVED is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before the loader is replaced, so onDestroy sees SAVING and leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast. onHandleIntent always runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled. Only a running or pending load is
		// stopped.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.LOAD".equals(action)) {
				// Set first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
				// Missing extra falls back to 24 hours. createLoadIntent always sends 0, which
				// means no age limit.
				long maxAge = intent.getLongExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns because a CANCEL can arrive during it.
					// Cancellation wins over a loaded playlist, which is then neither stored nor
					// broadcast.
					if ((cancelled)
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null)
									&& (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX
									+ ".broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// No playlist and no cancellation. The STATUS extra carries what loadPlaylist
					// left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader itself
					// failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PREFIX
							+ ".broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.EXPAND".equals(action)) {
				// Rebuilds currentPlaylist with tracks read from four string-array resources whose
				// IDs come in the extras. Without a current playlist it ends in ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					Resources resources;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// Each ID defaults to 0 when its extra is absent, and getStringArray throws
					// Resources.NotFoundException for 0, so all four IDs must be supplied.
					int filesResId = intent.getIntExtra(
							"com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename)
							&&
							intent.getBooleanExtra(
									"com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before building starts ends here, and the broadcast
					// carries the playlist id.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// Only id and name go to the constructor. The other metadata is copied
							// below, so the expanded playlist keeps it alongside the new tracks.
							expander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.name);

							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel received while the builder ran overrides any playlist it produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// On success the expanded playlist replaces currentPlaylist and
					// PLAYLIST_EXPANDED is broadcast. An optional save follows, which moves status
					// on to SAVED or ERROR_SAVING and sends its own broadcast.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PREFIX
									+ ".broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
					// Reached when nothing was built, for example when getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// No current playlist to expand, so the error broadcast carries neither a filename
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist is handled inside savePlaylist as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind the request the worker is handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to IntentService, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
