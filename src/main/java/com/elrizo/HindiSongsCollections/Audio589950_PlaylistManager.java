/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus and
 * isLoading/isExpanding/isSaving helpers can query progress without a service instance. Loading a
 * file, or calling setCurrentPlaylist, fills the static currentPlaylist; expand and save both work
 * on that playlist, so one of those must come first. A CANCEL intent is caught in onStartCommand
 * on the calling thread, so it can flag and cancel work that the worker thread is still doing.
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
public class Audio589950_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used by every broadcast, so it is null until the service has been
     * created.
     */
    private LocalBroadcastManager localBroadcastManager;
    private final static String PACKAGE_PREFIX = "com.elrizo.HindiSongsCollections.";
    private final static String PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX = "Audio589950.PlaylistManager.";
    /**
     * Every broadcast action is this prefix plus a suffix, e.g. BROADCAST_ACTION_PLAYLIST_LOADED
     * is "com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    private final static String BROADCAST_PREFIX = PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Extra keys use a shorter "PlaylistManager.extra." prefix without the Audio589950 part,
     * unlike the action and broadcast names.
     */
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_LOAD = PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX + "action.CANCEL";
    public static final String EXTRA_PARAM_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the loaded or expanded playlist is kept across service instances and can be read
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand; once true it stays true for this instance, so later
     * LOAD and EXPAND requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the preferences file; PLAYLIST_STATUS is the single key under which the status name
     * is stored.
     */
    private static final String PLAYLIST_MANAGER = "com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager";
    static final String PLAYLIST_STATUS = "STATUS";

    public Audio589950_PlaylistManager() {
        super("Audio589950_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so any readable
     * saved file is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        final Intent intent = new Intent(Audio589950_PlaylistManager.ACTION_LOAD, null, context,
                Audio589950_PlaylistManager.class);
        intent.putExtra(Audio589950_PlaylistManager.EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(Audio589950_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Attempts to load a saved playlist from local storage.
     *
     * @param filename The name of the file in private storage where the saved playlist is purportedly stored,
     * if there is one.
     * @param maxAgeMilliseconds The maximum age of a saved playlist (as determined from its date saved) that
     * can be deemed "fresh" enough. If the playlist was saved too long ago, it may be deemed "stale",
     * and this method will return null.
     * <p>
     * If zero or less, the age of the saved playlist is not checked.
     * @return The deserialized Playlist from the saved playlist. Null if there was an error, or if the
     * playlist was "stale".
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, no status is set here,
                // so the caller's LOADING status stays and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 1000 and a file saved 1500 ms before now, agePlaylist
                    // is 1500, above 1000, so the status becomes STALE and null is returned; a
                    // negative age, from a timestamp later than now, is also STALE.
                    final long agePlaylist = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (agePlaylist < 0 || agePlaylist > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from
     * PlaylistStatus.name(), so valueOf can map them back.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusSp
                = cw.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (statusSp != null) {
            if (statusSp.contains(PLAYLIST_STATUS)) {
                status = PlaylistStatus.valueOf(statusSp.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX + PLAYLIST_MANAGER_ACTION_PLAYLIST_PREFIX;
    }

    /**
     * Sets the current Playlist object.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or no playlist, ends in ERROR_SAVING with an error broadcast and
     * nothing written. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING if writing throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy checks for SAVING status so it does not cancel
            // this loader mid-save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        }
    }

    /**
     * Updates the in-memory copy, which is used in broadcast extras, and the persisted copy, which
     * is read by the static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences statusSp = getSharedPreferences(PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (statusSp != null) {
            final SharedPreferences.Editor statusEditor = statusSp.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus on any thread
                // sees the new value.
                statusEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, and, in isSaving, as saving, since an expand can end with
     * a save.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every path in onHandleIntent ends in a
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled unless a save is under way, so a partly written save is
        // not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Without the extra, the default is one day's worth of milliseconds from
                // Audio589950; createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                        Audio589950.MILLISECONDS_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can come from the flag, the loader or the expander; any one of them
                    // turns the result into CANCELLED_LOADING even if a playlist was read.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only after a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed without an
                            // exception.
                            broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call from another thread cannot swap
                // the playlist during the expansion.
                final Playlist currentPlaylist2Expand = currentPlaylist;
                if (currentPlaylist2Expand != null) {
                    final String playlistId = currentPlaylist2Expand.id;
                    // A missing resource-id extra gives 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Only an empty string turns saving off; a null filename with the flag set
                    // still tries to save, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ((!"".equals(newFilename)) &&
                                    intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
                    // The cancel flag is checked once, before any resources are read; a cancel
                    // that arrives later is seen only through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist2Expand.id);
                        return;
                    } else if (currentPlaylist2Expand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // merge the existing playlist with the
                            // supplied data.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist2Expand.id,
                                    currentPlaylist2Expand.name);
                            if (expander != null) {
                                // The four arrays come from the caller's resource ids and are
                                // passed together to addTracks.
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist2Expand.description;
                                expander.author = currentPlaylist2Expand.author;
                                expander.category = currentPlaylist2Expand.category;
                                expander.source = currentPlaylist2Expand.source;

                                // expand the playlist
                                playlist = expander
                                        .addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after
                    // cancel() is discarded and the status becomes CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before any save, so a
                            // later SAVE request writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so receivers see the status go
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, newFilename);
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
                // Saves whatever currentPlaylist holds now; if nothing has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String newFilename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                savePlaylist(currentPlaylist, newFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // no need to do anything.
                // onStartCommand()'s cancelled flag will be set.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, before it is queued, so the flag
        // and the cancel calls reach work that the worker thread is still doing for an earlier
        // intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The CANCEL intent is still passed to super below, which queues it for
            // onHandleIntent, where it has no effect.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
