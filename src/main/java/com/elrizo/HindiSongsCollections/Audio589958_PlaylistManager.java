/*
 * A background service that loads, expands and saves one playlist on a worker thread. It records
 * each step's status in a private SharedPreferences file and reports outcomes to the app through
 * LocalBroadcastManager. Callers send action intents: onHandleIntent runs LOAD, EXPAND and SAVE
 * one at a time in arrival order, while onStartCommand handles CANCEL on the main thread by
 * setting a volatile flag and cancelling the current loader or expander. The playlist produced by
 * the last LOAD or EXPAND is kept in a static field, so later EXPAND and SAVE requests work on it.
 * Other components read the persisted status through the static getStatus helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589958_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; the action strings below begin with this text but are written
     * out in full rather than built from it.
     */
    private static final String INTENT_PREFIX =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.";

    // SharedPreferences file name
    private static final String PREFS_NAME =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager";

    // IntentService actions
    private static final String ACTION_LOAD =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.CANCEL";

    // Intent extras
    static final String EXTRA_FILES_RES_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS";

    // Broadcast messages
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR =
            "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.ERROR";

    // SharedPreferences key
    private static final String KEY_STATUS = "STATUS";

    /**
     * 86,400,000 ms, small enough that the int multiplication does not overflow before widening to
     * long; it is the LOAD max age used when the intent carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECONDS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; it is read on the main thread in onDestroy and
     * sent as EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save and each expand, so a cancel from the main thread reaches
     * whichever loader or builder the worker is using at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so the playlist survives between requests even though the service may stop and be
     * recreated; EXPAND and SAVE read it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    public Audio589958_PlaylistManager() {
        super("Audio589958_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check only runs when
     * the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589958_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh; it returns null when the file
     * is stale, missing, unreadable, cancelled or failed, and the status field tells these cases
     * apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // No need to load it if it's being cancelled
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a timestamp 10,000 ms before now with a 5,000 ms limit gives age
                // 10,000, which is STALE; a timestamp in the future gives a negative age and is
                // also treated as stale.
                long ageMilliseconds = now - loader.timestamp;
                if ((maxAgeMilliseconds > 0) && ((ageMilliseconds < 0)
                        || (ageMilliseconds > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the new playlist here, before onHandleIntent
                    // sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the value that putStatus stored as an enum name; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant. If the key was
     * never written, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads the preferences again instead of the service's field, so it also works
     * from components running outside this service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null or empty playlist or filename skips the write and goes straight to ERROR_SAVING. A
     * successful write returns early, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A loader built from the playlist does the writing, and it is stored in the loader
            // field, which means a CANCEL during a save reaches it too.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the EXTRA_STATUS of this service's broadcasts, and the persisted copy feeds
     * the static getStatus helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before the
     * next broadcast, and receivers that call getStatus see it.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
        android.content.Context.MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell, for example, CANCELLED_LOADING from
     * ERROR_LOADING. Null filename or id extras are left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here so that it exists before any onHandleIntent call, which depends on it for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, because during a save the loader is the
        // object writing the file.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; a cancel arriving meanwhile is
        // seen only through the volatile fields.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built by other code.
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, because the loader can be
                    // cancelled from onStartCommand while it runs; a cancelled load is reported as
                    // an error even if a playlist came back.
                    if (this.cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can decide whether to reload or rebuild.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared static field; the expanded playlist keeps this playlist's
                // id and name.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    Playlist expandedPlaylist = null;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving can still be asked
                    // for; savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The base playlist's metadata is copied, so the expanded playlist
                                // differs from it only in the added tracks.
                                expander.source = basePlaylist.source;
                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;
                                expander.author = basePlaylist.author;
                                expandedPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while addTracks runs, so
                    // cancellation is checked again after the build.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);


                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers fetch the expanded
                            // playlist rather than the base one.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs inside this same worker call, so status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING before the next queued intent starts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; setting it here first
                // means that a rejected save still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread, because queuing it would wait behind the very
        // work it is meant to stop. The intent is still passed to super, and onHandleIntent later
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Asks the service to stop; onDestroy then cancels any loader or expander that is
            // still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
