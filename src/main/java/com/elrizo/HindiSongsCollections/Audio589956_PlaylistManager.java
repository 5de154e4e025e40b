/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread. It keeps the current
 * Playlist in a static field that other components read. LOAD reads a file through a
 * PlaylistLoader and publishes the result. EXPAND rebuilds the shared playlist from four
 * string-array resources and may then save it, and SAVE writes the shared playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so the
 * static helpers can poll it, and announces the outcome by local broadcast. CANCEL is handled on
 * arrival in onStartCommand, which flags the active loader and builder.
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

public class Audio589956_PlaylistManager extends IntentService {

    /**
     * Replaced by a new loader for every load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set only by a CANCEL intent, and nothing here resets it. Once set, every later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by a successful LOAD or EXPAND and by setSharedPlaylist; EXPAND reads it as its
     * input and SAVE reads it as the playlist to write.
     */
    private static Playlist sharedPlaylist;

    /**
     * Every action and broadcast name is this prefix plus a suffix; the extra keys use their own
     * literal prefix.
     */
    public static String getActionPrefix() {
        return "com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.";
    }

    public Audio589956_PlaylistManager() {
        super("Audio589956_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which runs only when the age
     * limit is above zero. The caller still has to pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio589956_PlaylistManager.class);

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }



    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
     * or failed. In the cancelled or failed case it sets no status, so LOADING set by the caller
     * remains until the caller decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Always start from a new, empty PlaylistLoader.
        this.store = new Playlist.PlaylistLoader();

        if (null != this.store) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                long ageMilliSecs;

                this.store.load(this, filename);

                if (!store.isCancelled() && !store.hasFailed()) {

                    // Example with a limit of 1000: a timestamp 1500 ms before now gives an age of
                    // 1500, which is over the limit, so the playlist is STALE and null is
                    // returned. A timestamp later than now gives a negative age and is treated as
                    // stale too.
                    ageMilliSecs = now - store.timestamp;

                    // Shall we ensure playlist is not stale?
                    if (maxAgeMilliSecs > 0) {
                        if ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs)) {
                            // Playlist too old.
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }


                    playlist = this.store.toPlaylist(this);


                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told of each freshly loaded playlist before the caller
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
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

    @Override
    public void onCreate() {
        // The broadcast manager obtained next must exist before any intent is handled, because
        // every send method uses it.
        super.onCreate();

        // Set up broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so the file write can
        // finish; a running builder is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            // Avoid aborting the save part way through.
            if ((null != this.store) && (this.store.isRunning() || this.store.isPending())) {
                this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((null != this.builder) && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Reads the persisted status, so any component with a context can query it. Enum valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get any stored status value.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager", MODE_PRIVATE);

        if ((null != prefs) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (null != prefsEditor) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Update in-memory copy.
        this.status = status;

        // Write to shared preferences so can be read from any activity.
        writeStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell the failure kind apart by the STATUS extra; the filename and playlist id
     * extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS", this.status.name());
        if (null != filename) {
            intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no
        // write is attempted.
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing store with a loader that wraps this playlist means a CANCEL or onDestroy
            // during the save acts on this loader.
            this.store = new Playlist.PlaylistLoader(playlist);

            if (null == this.store) {
                return;
            }

            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // A LOAD request first records LOADING, then either reports bad input or loads and
            // classifies the result.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86,400,000 ms, which is 24 hours. Intents
                // from createLoadIntent always carry 0, so this default applies only to intents
                // built elsewhere.
                final long maxAge = intent.getLongExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);


                    // Success needs no cancel flag on the service, loader or builder. A loader
                    // cancelled mid-load makes loadPlaylist return null, and that case is reported
                    // here as CANCELLED_LOADING rather than as not loaded.
                    if (!this.cancelled
                            && ((null == this.store) || !this.store.isCancelled())
                            && ((null == this.builder) || !this.builder.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Audio589956_PlaylistManager.sharedPlaylist = playlist;

                                loadedIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                this.broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Covers stale, missing, unreadable and failed loads; the STATUS extra
                            // tells receivers which.
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", filename);

                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist the last LOAD, EXPAND or setSharedPlaylist
                // left in the static field.
                Playlist playlist = getSharedPlaylist();

                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Resource ids default to 0 when absent, so callers must supply all four array
                    // ids.
                    final int filesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not the empty string. A missing
                    // filename is null, which passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Resources res;

                    Playlist newPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {

                        if (playlist != null && (res = getResources()) != null) {

                            // The new playlist keeps the original id and name, and the next lines
                            // copy its description, source, category and author. Its tracks come
                            // from the four resource arrays.
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (null != this.builder) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                this.builder.description = playlist.description;
                                this.builder.source = playlist.source;
                                this.builder.category = playlist.category;
                                this.builder.author = playlist.author;
                                newPlaylist = this.builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }

                        }

                    }



                    // The builder's cancel state is checked first, so a cancel during building is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((null != this.builder) && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Use newPlaylist from here.


                        if (null != newPlaylist) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the statically-stored shared playlist.
                            Audio589956_PlaylistManager.sharedPlaylist = newPlaylist;


                            expandedIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
                        // before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio589956_PlaylistManager.sharedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel is not
        // held up behind a running job.
        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handle this in onStartCommand() so that it does not wait for the queue.
                this.cancelled = true;

                // Cancel any load, save or expand in progress.
                if (null != this.store) {
                    this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (null != this.builder) {
                    this.builder.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation unless a
                // save is under way.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
        // nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
