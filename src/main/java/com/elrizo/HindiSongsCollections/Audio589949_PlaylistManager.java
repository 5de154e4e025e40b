/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by action
 * Intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in the status field and in private SharedPreferences, so other components can poll progress
 * through readStatus and the isXxx helpers. A loaded or expanded Playlist is kept in a static slot
 * that later EXPAND and SAVE requests read and that callers reach through getLoadedPlaylist.
 * Cancel requests are caught in onStartCommand on the main thread, which sets flags on the
 * worker's loader or expander while it runs.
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

/**
 * Loads, expands and saves Playlists in the background and broadcasts the results.
 */
public class Audio589949_PlaylistManager extends IntentService {
  /**
   * Namespaces every action and broadcast string; getPrefix exposes it so receivers can build
   * matching filter actions.
   */
  private static final String PREFIX = "com.elrizo.HindiSongsCollections."+"Audio589949."+"PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  /**
   * Public extra keys use a separate prefix, so callers must use these constants rather than build
   * keys from PREFIX.
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Key under which setStatus persists the status name in the SHARED_PREFS file.
   */
  private static final String STATUS = "STATUS";

  private static final String SHARED_PREFS = "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager";

  /**
   * Static, so the playlist outlives a single service instance and is shared by every load, expand
   * and save request in the process.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder expander = null;
  private volatile boolean cancelled;
  /**
   * Last status set by this instance; broadcastError and the NOT_LOADED broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio589949_PlaylistManager() {
    super("Audio589949_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
   * accepted.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio589949_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /** Loads a Playlist from the named file. */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist pl = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return pl;
    try {
      // The clock is read before the load, so time spent reading the file does not count toward
      // the file's age.
      final long now = System.currentTimeMillis();
      loader.load(this, filename);
      // On cancel or failure null is returned without a new status, so the LOADING status set by
      // the caller stays in place.
      if (loader.isCancelled() || loader.hasFailed()) return pl; // Not loaded or cancelled.
      // Example with the 24-hour default: a timestamp 25 hours old gives age 90,000,000 >
      // 86,400,000, so STALE is set and null returned; a negative age (timestamp in the future) is
      // treated as stale too.
      final long age = now - loader.timestamp;
      // Is the file stale?
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return pl; // failure is only because the file is stale
      }
      // Only a fresh, converted playlist is handed to AudioService; stale or failed loads never
      // reach it.
      pl = loader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(pl);
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return pl;
  }

  /**
   * Reads the status persisted by setStatus, returning UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences pref = context
        .getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(STATUS)) {
      status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(final Playlist pl) {
    loadedPlaylist = pl;
  }

  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
   * storage; otherwise status goes SAVING, then SAVED or ERROR_SAVING, each followed by a
   * broadcast.
   */
  private void savePlaylist(final Playlist pl, final String fileName) {
    if (pl == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) return;
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
      }
    }
  }

  /**
   * Writes both copies so the in-memory field used by broadcasts and the persisted value read by
   * other components agree.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void broadcastSaved(final String fileName) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both checks read the persisted value, so they reflect whichever instance last called
   * setStatus.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void saveStatus(final String name, final PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    if (prefs == null) return;
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putString(name, value.name());
    // commit writes synchronously, so the status is on disk before the worker continues to the
    // broadcast.
    editor.commit();
  }

  // Broadcasts an error Intent with the current status and, when given, the filename
  // and the playlist ID.
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus before broadcastError for
    // the broadcast to name the right outcome.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because onHandleIntent and every broadcast helper dereference it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left alone so the file is not abandoned half written; loads and expansions
    // are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // Load the Playlist.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent the file may be at most 86,400,000 ms (24 hours) old.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else {
        // Load the file.
        final Playlist pl = loadPlaylist(filename, maxAgeMillis);
        // Any of the three cancel signals wins over the loaded result, even if loading finished.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (pl != null) {
          if (pl != null) {
            // Playlist not null.
            final Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers can fetch it with getLoadedPlaylist on
            // arrival.
            loadedPlaylist = pl;
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(playlistIntent);
          }
        } else {
          // Playlist is null.
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why loading failed, for example STALE, NOT_FOUND or
          // ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expand the Playlist.
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever the last load or expand stored; with nothing stored, pl stays
      // null and ERROR_EXPANDING is broadcast with no playlist ID.
      final Playlist unexpandedPlaylist = loadedPlaylist;
      Playlist pl = null;
      String playlistFilename = null;
      String playlistId = null;
      boolean savePlaylist = false;
      if (unexpandedPlaylist != null) {
        pl = unexpandedPlaylist;
        playlistId = unexpandedPlaylist.id;
        // Callers must supply all four array resource IDs; an absent extra reads as 0, which names
        // no resource.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty file name disables saving; a null name with the flag set reaches savePlaylist,
        // which reports ERROR_SAVING.
        savePlaylist = !"".equals(playlistFilename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before expansion started skips the resource reads entirely.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          pl = null;
          return;
        } else if (pl != null) {
          final Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
            if (expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              final Playlist.PlaylistBuilder builder = expander;
              // Only the track list is rebuilt; these descriptive fields are carried over from the
              // loaded playlist unchanged.
              builder.description = unexpandedPlaylist.description;
              builder.author = unexpandedPlaylist.author;
              builder.category = unexpandedPlaylist.category;
              builder.source = unexpandedPlaylist.source;
              pl = builder.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              pl = null;
            }
          } else {
            pl = null;
          }
        } else {
          pl = null;
        }

        // Checked after build, since expander.cancel may be called from the main thread while
        // tracks are being added.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;
        }
      }
      if (pl != null) {
        setStatus(PlaylistStatus.EXPANDED);

        if (pl != null) {
          // Playlist not null.
          final Intent playlistIntent = new Intent();
          playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the loaded playlist so a later SAVE request writes the expanded version.
          loadedPlaylist = pl;
          playlistIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
          broadcastManager.sendBroadcast(playlistIntent);
        }
        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and then SAVED
        // or an error.
        if (savePlaylist) {
          // Save the expanded Playlist.
          savePlaylist(pl, playlistFilename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Save the current Playlist.
      setStatus(PlaylistStatus.SAVING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever the static slot holds; if nothing was loaded, savePlaylist reports
      // ERROR_SAVING.
      savePlaylist(loadedPlaylist, filename);
    } else {
      if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread before the Intent is queued, so a cancel can reach a load or
    // expansion already running on the worker.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service once queued work drains, and onDestroy then cancels anything
      // still running.
      stopSelf();
    }
    // The super call still queues the CANCEL Intent, which onHandleIntent receives and ignores.
    return super.onStartCommand(intent, flags, startId);
  }

}
