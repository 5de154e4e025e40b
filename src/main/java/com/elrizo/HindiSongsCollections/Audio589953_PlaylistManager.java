/*
 * Loads, expands and saves a playlist on a background worker thread. It records progress as a
 * status that is kept in memory and also persisted to shared preferences, and it reports each
 * outcome through local broadcasts. onHandleIntent dispatches queued work by intent action, while
 * onStartCommand handles cancel requests on the main thread before they reach the queue, flagging
 * the loader and builder. A loaded or expanded playlist is stored in a static field that expand
 * and save later read, so a load or setCurrentPlaylist must come first. The static status queries
 * read the persisted status, so callers can check progress without binding.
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

public class Audio589953_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; the broadcast helpers rely on onCreate having run before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance and outlives this service instance for as long as
     * the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the broadcast helpers copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Used for both loading and saving, and kept in a field so onStartCommand and onDestroy can
     * flag it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Ends with a dot; getStatus and saveStatusPref strip that last character to form the
     * preferences file name.
     */
    private static final String PREFIX = "com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager."; 
        
    private static final String ACTION_CANCEL = "com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_LOAD = "com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.SAVE";
    
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";    
    
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_STATUS = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   
    
    /**
     * Set by a cancel intent on the main thread and checked by the worker at its decision points.
     */
    private volatile boolean cancelled;

    public Audio589953_PlaylistManager() {
        // The name passed to the superclass labels its worker thread.
        super("Audio589953_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio589953_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
   
    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        
        // Stored in the field before loading so a cancel arriving mid-load can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
        
            try {

                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();

                loader.load(this, fileName);

                // A cancelled or failed load skips this block and returns null; onHandleIntent
                // then decides what to broadcast.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    boolean stale = false;

                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, which is above the limit, so the playlist is stale. A
                    // timestamp in the future gives a negative age and is also stale.
                    long age = now - loader.timestamp;

                    // Zero or a negative limit skips the age test, so any successfully read file
                    // counts as fresh.
                    if (maxAgeMillis > 0) {

                        if (age < 0 || age > maxAgeMillis) {

                            stale = true;
                        }
                    }

                    if (stale) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loader.toPlaylist(this);
                        
                        /* set status to fresh even if playlist is null */
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Called even when toPlaylist returned null.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } 

            } catch (FileNotFoundException ex) {

                // A missing file is reported as NOT_FOUND and null is returned; the caller
                // broadcasts NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        // The regex ".$" removes the final character, turning the prefix's trailing dot into a
        // plain name; this matches the file that saveStatusPref writes.
        SharedPreferences prefs = context.getSharedPreferences(PREFIX.replaceAll(".$", ""), 
                Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        
        return status;
    }
    
    /**
     * Seeds the playlist that expand and save operate on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    
    
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        
        // Updates the in-memory field and the persisted copy together, so getStatus from another
        // component agrees with this instance.
        saveStatusPref("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
        
        SharedPreferences prefs = getSharedPreferences(PREFIX.replaceAll(".$", ""), 
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status query made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which stage failed; the file name
        // and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }            
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the result stays true for as long as EXPANDING remains
        // the last recorded status.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance, before any queued intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        
        /* try cancelling */
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread at delivery time rather than waiting behind queued work. The
        // intent is still passed to super and queued, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;                
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its own cancel attempts.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Defaults to one day when the extra is absent; createLoadIntent always supplies
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is tested before the result, so a load cancelled after
                    // producing a playlist still reports CANCELLED_LOADING. A cancelled builder
                    // left over from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        
                    } else if (playlist != null) {
                        
                        if (playlist != null) {
                            
                            /* inform interested parties */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                        
                        }
                        
                    } else {
                        
                        /* inform interested parties that the playlist could not be loaded */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH when the file parsed to a null playlist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent); 
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion builds a new playlist from the current one plus track data from
                // string-array resources.
                Playlist source = currentPlaylist;
                
                if (source != null) {
                
                    Playlist playlist;
                    
                    Resources resources = null;
                    
                    String id = source.id;
                    
                    // Each resource id defaults to 0 when the extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    
                    boolean alsoSave = false;
                    
                    // A null file name passes this test because "".equals(null) is false, so
                    // alsoSave can be true; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        alsoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                  
                    }
                    
                    // Cancellation is checked once before building; this branch returns without
                    // reaching the result checks below.
                    if (cancelled) {
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;                    
                        return;
                        
                    } else if (source != null) {
                    
                        resources = getResources();
                        
                        if (resources != null) {
                            
                            // The builder gets the source id and name, and the metadata fields are
                            // copied next, so the expanded playlist keeps the source's identity
                            // and details.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            
                            if (expander != null) {
                            
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);                        
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.source = source.source;
                                
                                // The four arrays are passed as parallel lists of track fields.
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                                
                            } else {
                                playlist = null;
                            }
                            
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    
                    // A cancel during the build reports CANCELLED_EXPANDING even if a playlist was
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        
                        if (playlist != null) {
                                
                            /* inform interested parties */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, for the same reason as after a load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);                        
                        }
                        
                        if (alsoSave) {
                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
                
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // Any one of a null playlist, a null file name or an empty file name is enough to report
        // failure without touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field with a saving loader, together with the SAVING status,
            // makes onDestroy leave this write running.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
            
                try {

                    loader.save(this, fileName);

                    // Reached only if save returned without throwing an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(fileName);

                } catch (IOException ex) {

                    ex.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }    
}
