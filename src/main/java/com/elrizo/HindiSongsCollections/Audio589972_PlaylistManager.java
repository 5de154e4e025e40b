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

/**
 * {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589972_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
	 * reads them on the worker thread. Once set, cancelRequested stays true for the life of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives each service instance. IntentService stops itself when its
	 * queue empties, and a later EXPAND or SAVE request reads this field.
	 */
	private static Playlist currentPlaylist;

	public Audio589972_PlaylistManager() {
		super("Audio589972_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.";
	}

	/**
	 * Creates an intent to load the playlist with the specified filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio589972_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist(). An intent without this extra
		// gets the 24-hour default instead.
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename the filename of the existing playlist to load
	 * @param maxAgeMillisecs the maximum age, in milliseconds, of the playlist
	 * @return the loaded playlist, or {@code null} if the process failed
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before load(), so a slow read does not add to the playlist's
				// age. A timestamp later than this makes the age negative, which counts as stale
				// unless the age check is disabled.
				long timeNow = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long age = timeNow - fileLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = fileLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs on the worker thread, before currentPlaylist is replaced and before
						// PLAYLIST_LOADED is broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null when the file is cancelled, failed, stale, missing or unreadable. The
		// status left behind tells these cases apart in the PLAYLIST_NOT_LOADED broadcast.
		return playlist;
	}

	/**
	 * Reads the status of the playlist manager from persistent storage.
	 * 
	 * @param context the calling context
	 * @return the status read
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match persistStatus(). Nothing stored
		// yields UNKNOWN. A stored name that is not a PlaylistStatus constant makes valueOf()
		// throw IllegalArgumentException.
		SharedPreferences preferences = context.getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the 'current playlist' static field.
	 * 
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist.
	 * 
	 * @param playlist the playlist to save
	 * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Sets the status of the playlist manager, persisting the status.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is committed synchronously so that the static readers (isExpanding() and the
		// others) can read it from another component straight away. sendError() reports
		// this.status, so setStatus() must come before it.
		persistStatus("STATUS", status);
	}

	/**
	 * Sends a broadcast when a playlist is saved.
	 * 
	 * @param filename the filename of the saved playlist
	 */
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the status of the playlist manager in the preference named by {@code key}.
	 * 
	 * @param key the key of the preference in which to store the status
	 * @param status the status to store
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast when an error happens.
	 * 
	 * @param filename the name of the playlist file for which the error occurred, or {@code null} if none
	 * @param playlistId the ID of the playlist for which the error occurred, or {@code null} if none
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.ERROR");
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

	/**
	 * @return the 'current playlist' static field
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context the calling context
	 * @return {@code true} if the playlist manager is expanding a playlist, {@code false} if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the calling context
	 * @return {@code true} if the playlist manager is expanding or loading a playlist, {@code false} if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the calling context
	 * @return {@code true} if the playlist manager is expanding or saving a playlist, {@code false} if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone. Any other pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
				// The extra keys use a different prefix from the action strings, so callers must
				// copy them exactly.
				final long maxAgeMillisecs = intent.getLongExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrives during the load discards the result even if the load
					// succeeded.
					if (cancelRequested || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory("android.intent.category.DEFAULT");
						broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String currentPlaylistId = playlistToExpand.id;
					// All four IDs must be supplied. The default 0 is not a valid resource, and
					// getStringArray() throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. If SAVE_AFTER_EXPANDING is true,
					// savePlaylist() then rejects the null filename and reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder keeps the original id and name, so PLAYLIST_EXPANDED
							// carries the same id as the playlist that was expanded.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.source = playlistToExpand.source;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel is checked before the result, so a cancelled expansion is never
					// stored or saved.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory("android.intent.category.DEFAULT");
							// Assigned before the save, so a later SAVE request writes the
							// expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist() sets SAVING again only when its inputs are valid. Otherwise it
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do here, onStartCommand() intercepts the cancel request
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is handled here on the main thread, not in the queue. Queued intents run one
		// at a time, so a queued cancel would only be seen after the running load or expansion
		// ended. The cancel intent is still passed to super and reaches onHandleIntent(), which
		// ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelRequested = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
