/*
 * An IntentService that loads, expands and saves playlists on its worker thread, persisting each
 * PlaylistStatus to private SharedPreferences and announcing results as local broadcasts.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through a PlaylistLoader.
 * EXPAND rebuilds the static current playlist from string-array resources with a PlaylistBuilder
 * and may then save it. SAVE writes the current playlist. The static currentPlaylist is shared
 * across requests and with callers of the static accessors. CANCEL is handled in onStartCommand,
 * which runs before the intent is queued, so it can flag the loader and expander while another
 * request is still being handled.
 */
package com.elrizo.HindiSongsCollections;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio589952_PlaylistManager extends IntentService {

    /**
     * Prefix for extra keys only; actions and broadcast actions use ACTION_PREFIX_QUALIFIED, so
     * senders and receivers must pair each key with the matching prefix.
     */
    private static final String ACTION_PREFIX = "com.elrizo.HindiSongsCollections.PlaylistManager.";

    private static final String ACTION_PREFIX_QUALIFIED = "com.elrizo.HindiSongsCollections.Audio589952.PlaylistManager.";

    // Playlist status:
    private static final String PREFS_NAME = "com.elrizo.HindiSongsCollections.Audio589952.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so a playlist produced by one service instance stays visible to later instances and
     * to static callers in the same process.
     */
    private static Playlist currentPlaylist = null;

    // Set once a cancel request has been received:
    private volatile boolean cancelled;

    // Local Broadcast Manager variables:
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
     * to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves playlist files; kept so that it can be cancelled.
    private volatile Playlist.PlaylistLoader loader;

    // Expands the current playlist; kept so that it can be cancelled.
    private volatile Playlist.PlaylistBuilder expander;

    public Audio589952_PlaylistManager() {
        super("Audio589952_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_PREFIX_QUALIFIED + "action.LOAD", null, context, Audio589952_PlaylistManager.class);
        loadIntent.putExtra(ACTION_PREFIX + "extra.FILENAME", filename);
        loadIntent.putExtra(ACTION_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the file is recent
     * enough. Stale files, missing files and IO errors return null with STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed load returns null and leaves the status unchanged. The
     * loader is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so the age is measured from when this request started.
                long currentTime = System.currentTimeMillis();

                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Only use the loaded file if it is recent enough:
                    long cacheAge = currentTime - this.loader.timestamp;
                    // Example: maxAge 86400000 with a timestamp two hours old gives an age of
                    // 7200000, which is accepted. A timestamp in the future gives a negative age
                    // and is treated as STALE.
                    if (maxAgeMilliSecs <= 0 || (cacheAge >= 0 && cacheAge <= maxAgeMilliSecs)) {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running. It yields UNKNOWN if no status was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the saved status:
        SharedPreferences statusPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            if (statusPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(statusPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_QUALIFIED;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio589952_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws, control
     * falls through to ERROR_SAVING and an error broadcast. The saving loader replaces any earlier
     * one, and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !(("").equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preference, so static status queries from other components see
     * each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save the current status:
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Send the information via a broadcast. Note we use a local broadcast intent to avoid
        // having any other applications receive this broadcast.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX_QUALIFIED + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ACTION_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPreferences != null) {
            SharedPreferences.Editor statusPreferencesEditor = statusPreferences.edit();
            if (statusPreferencesEditor != null) {
                statusPreferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                statusPreferencesEditor.commit();
            }
        }
    }

    /**
     * The current status name goes into the broadcast so receivers can tell a cancellation from an
     * error. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send the information via a broadcast. Note we use a local broadcast intent to avoid
        // having any other applications receive this broadcast.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX_QUALIFIED + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ACTION_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(ACTION_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(ACTION_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, not the field, because they are static and may run
     * outside the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get Local Broadcast Manager instance:
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load in progress is cancelled by setting its state directly, but a save is left to finish.
     * A running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // The loader is not interrupted while saving:
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isRunning() || this.loader.isPending()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD: an empty or missing filename goes straight to ERROR_LOADING. Otherwise the
            // cancel checks come first, so a playlist loaded just before a cancel is dropped.
            if ((ACTION_PREFIX_QUALIFIED + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(ACTION_PREFIX + "extra.FILENAME");
                // Defaults to one day in milliseconds when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMilliSecs = intent.getLongExtra(ACTION_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !(("").equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send the information via a broadcast. Note we use a local broadcast intent to avoid
                            // having any other applications receive this broadcast.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX_QUALIFIED + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so a receiver calling getCurrentPlaylist sees the
                            // new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(ACTION_PREFIX + "extra.FILENAME", filename);
                            broadcastIntent.putExtra(ACTION_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send the information via a broadcast. Note we use a local broadcast intent to avoid
                        // having any other applications receive this broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX_QUALIFIED + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the loader reported failure.
                        broadcastIntent.putExtra(ACTION_PREFIX + "extra.STATUS", this.status.name());
                        broadcastIntent.putExtra(ACTION_PREFIX + "extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX_QUALIFIED + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot
                // change the source partway through expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourcePlaylistId = source.id;
                    // Resource ids default to 0, so the sender must supply all four array ids for
                    // getStringArray to find them.
                    final int filesResId = intent.getIntExtra(ACTION_PREFIX + "extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(ACTION_PREFIX + "extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(ACTION_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(ACTION_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(ACTION_PREFIX + "extra.FILENAME");
                    // True only when the flag is set and the filename is not empty. A null
                    // filename still passes and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !("").equals(filename) && intent.getBooleanExtra(ACTION_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A cancel that arrived before expansion started ends the request without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the source id and name, then copies the remaining
                            // metadata before the four resource arrays are turned into tracks.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.author = source.author;
                                expander.source = source.source;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during the build wins over any playlist it produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX_QUALIFIED + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared current
                            // playlist before the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(ACTION_PREFIX + "extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Optionally save the playlist:
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends in SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX_QUALIFIED + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(ACTION_PREFIX + "extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((ACTION_PREFIX_QUALIFIED + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the IntentService queue, so CANCEL can reach
     * a loader or expander the worker is using. stopSelf leads to onDestroy, and the CANCEL intent
     * is then queued and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX_QUALIFIED + "action.CANCEL").equals(action)) {
                // Never reset, so any later request handled by this same instance reports
                // cancellation.
                cancelled = true;
                if (loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
