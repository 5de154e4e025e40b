/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * stored playlist through Playlist.PlaylistLoader and keeps it only if it is recent enough. EXPAND
 * rebuilds the loaded playlist from resource string arrays with Playlist.PlaylistBuilder and can
 * then save it. SAVE writes the loaded playlist to a file. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static helpers can read progress from any
 * context, while the loaded playlist lives in a static field shared across instances.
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

public class Audio589979_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate; every result is sent through it, so only receivers in this app's
     * process see these broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    public static final String ACTION_PREFIX = "com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.";

    // actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Acted on in onStartCommand, on the caller's thread, so it can reach work already running on
     * the worker thread.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID; receivers fetch the new playlist with getLoadedPlaylist.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Sent when a load produced no playlist without being cancelled, with EXTRA_STATUS telling why
     * (for example STALE or NOT_FOUND).
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String ACTION_BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";

    // extras

    public static final String EXTRA_FILENAME =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME";

    /**
     * Zero or less accepts a stored playlist of any age; when absent, onHandleIntent uses 86400000
     * ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS";

    /**
     * Resource id of a string array read during EXPAND; the four arrays are passed together to
     * addTracks.
     */
    public static final String EXTRA_FILES_RES_ID =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives a single service instance; set by a successful load or expand, or by
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand; as an instance field it lasts for the life of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the same value setStatus writes to preferences; broadcastError and the NOT_LOADED
     * broadcast read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio589979_PlaylistManager() {
        super("Audio589979_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, so loadPlaylist accepts the stored playlist
     * however old it is.
     */
    static Intent createLoadIntent(final Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only on the fresh path, which also sets FRESH and hands it to
     * AudioService; stale, missing, failed or cancelled loads return null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            final long t0 = System.currentTimeMillis();
            try {
                    playlistStore.load(this, fileName);
                    // On cancel or failure the playlist stays null and status is left at LOADING;
                    // onHandleIntent then inspects isCancelled itself.
                    if (!playlistStore.isCancelled() &&
                            !playlistStore.hasFailed()) {
                        // Example: maxAge 86400000 and a store saved two hours before t0 gives age
                        // 7200000, so FRESH; saved two days before gives 172800000, so STALE. A
                        // timestamp after t0 makes age negative, which counts as stale unless
                        // maxAge is 0 or less.
                        final long age = t0 - playlistStore.timestamp;
                        if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                            playlist = playlistStore.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            catch (FileNotFoundException fnf) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus; returns UNKNOWN if no status was ever stored.
     * valueOf throws if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or null or empty name with ERROR_SAVING and an error broadcast,
     * without touching playlistStore.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null ||
                fileName == null ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistStore while status is SAVING tells onDestroy not to cancel this write.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            // Success sets SAVED and broadcasts the filename; an IOException sets ERROR_SAVING and
            // broadcasts an error instead.
            playlistStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writes both copies so the field and getStatus agree; commit is synchronous, so a getStatus
     * call right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio589979_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first, as every call
     * site here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio589979_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audio589979_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio589979_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too, so during an
     * expansion both return true.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = Audio589979_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = Audio589979_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * The loader is cancelled only when not saving, so a write in progress is allowed to finish; a
     * running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent the default is one day; createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null ||
                        "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after loading finishes; the builder check also covers a builder left
                    // from an earlier EXPAND in this instance.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled() == true) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent = null;
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is updated before the broadcast so receivers calling
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when no playlist came back without cancellation; status here is
                        // NOT_FOUND, ERROR_LOADING, STALE, or still LOADING after a failed load.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared static, used for the rest of the expansion.
                final Playlist oldPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                boolean save = false;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so save can be requested; savePlaylist
                    // then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation before building returns at once with CANCELLED_EXPANDING and
                    // the old playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the old id and name, and the lines below copy
                            // description, category, author and source, so only the tracks come
                            // from the resources.
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.description = oldPlaylist.description;
                                    playlistBuilder.category = oldPlaylist.category;
                                    playlistBuilder.author = oldPlaylist.author;
                                    playlistBuilder.source = oldPlaylist.source;
                                    newPlaylist = playlistBuilder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Builder cancellation wins over a built playlist, so a cancelled expansion
                    // never replaces the loaded playlist.
                    if (playlistBuilder != null &&
                            playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // update the "loaded" playlist
                        Intent broadcastIntent = null;
                        if (newPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // Runs after EXPANDED is broadcast and reports its own SAVED or error
                            // broadcast, overwriting the EXPANDED status.
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // No playlist was loaded, so there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which may replace it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a loader or builder
     * the worker thread is using right now.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy running its own cancellation
                // checks.
                this.stopSelf();
            }
        }
        // The intent is still queued, including CANCEL, which does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
