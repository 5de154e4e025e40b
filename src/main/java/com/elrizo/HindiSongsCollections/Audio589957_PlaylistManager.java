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
 * IntentService handles one intent at a time on a single worker thread, in arrival order. Every
 * status change is also written to SharedPreferences so other components can poll it with
 * readStatus, and results go out as in-process local broadcasts.
 */
public class Audio589957_PlaylistManager extends IntentService
{
	/* Actions that can be invoked on the PlaylistManager, via Intents */
	public static final String ACTION_PLAYLIST_LOAD = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.LOAD";	//Load the specified playlist into memory.
	public static final String ACTION_PLAYLIST_EXPAND = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.EXPAND";	//Build an expanded playlist from the loaded one.
	public static final String ACTION_PLAYLIST_SAVE = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.SAVE";		//Save the playlist from memory to a file.
	public static final String ACTION_PLAYLIST_CANCEL = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.CANCEL";	//Cancel the current loading, building, or saving action.

	/* Extra fields that can be sent to the PlaylistManager, as extra data in an Intent */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME";		//Path to the playlist file to load or save.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS";	//A loaded playlist older than this age in millisecs is stale; 0 disables the check.
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID";			//When expanding a playlist, specify resource ID of array of audio streams (XML resource).
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID";		//When expanding a playlist, specify the resource ID for song titles (XML resource).
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID";			//When expanding a playlist, specify resource ID of array of descriptions (XML resource).
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID";		//When expanding a playlist, specify the resource ID for track types (XML resource).
	public static final String EXTRA_PLAYLIST_ID = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_STATUS = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	//Save the expanded playlist to the given filename.

	/* Broadcast fields that can be sent from the PlaylistManager. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_LOADED";	//Playlist has finished loading.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	//Playlist could not be loaded.
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_SAVED";	//Playlist has been saved.
	public static final String BROADCAST_ERROR = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.ERROR";

	/* For storing the playlist status in Preferences */
	protected static final String PREFERENCES_NAME = "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager";
	protected static final String PREF_PLAYLIST_STATUS = "STATUS";
	/**
	 * Matches the ACTION_ and BROADCAST_ names only. The EXTRA_ names start with
	 * "com.elrizo.HindiSongsCollections.PlaylistManager." and lack "Audio589957.", so a prefix
	 * check against this value never matches them.
	 */
	public static String getActionPrefix() { return "com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager."; }

	/**
	 * Static, so it outlives any single service instance; it keeps the last loaded or expanded
	 * playlist after the service stops.
	 */
	private static Playlist loadedPlaylist = null;		//Playlist currently held in memory, shared across service instances.
	/**
	 * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader storage = null;	//Used for loading and saving operations.
	private volatile Playlist.PlaylistBuilder expander = null;	//Used for building operations.
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
	 * class sets it back to false, so once cancelled, every later load or expand in the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		//Status enum.


	/**
	 * The system instantiates services through a public no-argument constructor.
	 */
	public Audio589957_PlaylistManager(){
		// Used to name the worker thread, important only for debugging.
		super ("Audio589957_PlaylistManager");
	}





	/* CREATES AN INTENT THAT ASKS THIS SERVICE TO LOAD THE GIVEN PLAYLIST. */
	static Intent createLoadIntent (Context packageContext, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD, null, packageContext, Audio589957_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		// Without this extra, onHandleIntent applies its 24 hour default. An explicit 0 turns the
		// staleness check off.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	//Max age 0 disables the staleness check.
		return loadIntent;
	}


	/* READS THE LAST SAVED STATUS FROM THE PREFERENCES (CAN BE RUN ON UI THREAD) */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);	//Try to load status from this APK's local preferences.
		if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
			// The stored string must be the name of an existing PlaylistStatus constant. After a
			// constant is renamed or removed, valueOf throws IllegalArgumentException for an old
			// stored value.
			result = PlaylistStatus.valueOf(settings.getString (PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() ));	//Get enum name.
		}
		return result;
	}


	/* SETS THE PLAYLIST HELD IN MEMORY BY THIS SERVICE */
	static void setLoadedPlaylist (Playlist playlist)
	{
		loadedPlaylist = playlist;
	}



	/* HELPER METHOD TO LOAD THE PLAYLIST FROM A FILENAME */
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();	//Create a generic loader object, so that we can track status while loading. 
		if (storage != null) {
			try {
				//Invoke the loader and wait for either success or failure.
				long nowMillis = System.currentTimeMillis();
				storage.load (this, playlistFilename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					//If the playlist was not cancelled while loading, check it was fresh enough to use.
					long ageMillis = nowMillis - storage.timestamp;	//May be 0.
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age exceeds
					// the limit. The result stays null and the client gets PLAYLIST_NOT_LOADED
					// with status STALE.
					if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus (PlaylistStatus.STALE);
					} else {
						result = storage.toPlaylist (this);	//Loading was successful. Convert the temporary stored playlist structure to a real usable playlist.
						setStatus (PlaylistStatus.FRESH);	//If we could load the file, update that in memory and on disk.
						// This runs before onHandleIntent checks for cancellation, so AudioService
						// is given the playlist even when the load is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);	//Store this playlist in the AudioService.
					}
				}
			} catch (FileNotFoundException e) {
				//The playlist file does not exist.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}



	/* HELPER METHOD TO SAVE THE PLAYLIST TO A FILENAME */
	private void savePlaylist (Playlist playlist, String playlistFilename) 
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename) ) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError (playlistFilename, null);	//Couldn't save. Tell the service client.
		} 
		else 
		{
			setStatus (PlaylistStatus.SAVING);	//Save in this worker thread. Broadcast result to client via local receiver.
			storage = new Playlist.PlaylistLoader (playlist);		//Create a generic loader object, so that we can store the basic Playlist object.
			if (storage != null) 
			{

				try {
					storage.save (this, playlistFilename);
					setStatus (PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus (PlaylistStatus.ERROR_SAVING);
					broadcastError (playlistFilename, null);	//Couldn't save. Tell the service client.
				}
			}
		}
	}




	/* HELPER METHODS TO UPDATE THE SERVICE STATUS VARIABLE AND COMMIT IT TO THE LOCAL PREFERENCES */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		// Memory is updated first, then preferences. commit() writes synchronously, so the value
		// is on disk before the next step runs.
		saveStatus (PREF_PLAYLIST_STATUS, status);
	}
	private void saveStatus (String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences (PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString (key, status.name());
				preferencesEditor.commit();
			}
		}
	}


	/* HELPER METHODS TO BROADCAST A MESSAGE TO THE HOST ACTIVITY, VIA ANDROID INTENTS (NB CLIENT ACTIVITY MUST HAVE REGISTERED TO RECEIVE THESE MESSAGES) */
	private void broadcastError (String playlistFilename, String playlistId)
	{
		Intent errorBroadcast = new Intent();	//Constructor creates a generic broadcast object.
		errorBroadcast.setAction(BROADCAST_ERROR);		//Indicate which broadcast this is.
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	//Make sure the client's intent list is setup to receive this category.
		errorBroadcast.putExtra (EXTRA_PLAYLIST_STATUS, status.name());	//Current status (converted to a String for transport).
		if (playlistFilename != null)	//If given, set filename field.
		{
			errorBroadcast.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFilename);	//Name of the file interacted with.
		}
		if (playlistId != null)	//If given, set ID field.
		{
			errorBroadcast.putExtra (EXTRA_PLAYLIST_ID, playlistId);		//ID of the playlist interacted with.
		}
		localBroadcastManager.sendBroadcast (errorBroadcast);
	}
	private void broadcastPlaylistSaved (String playlistFilename)
	{
		Intent savedBroadcast = new Intent();	//Constructor creates a generic broadcast object.
		savedBroadcast.setAction (BROADCAST_PLAYLIST_SAVED);		//Indicate which broadcast this is.
		savedBroadcast.addCategory (Intent.CATEGORY_DEFAULT);	//Make sure the client's intent list is setup to receive this category.
		savedBroadcast.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFilename);	//Name of the file interacted with.
		localBroadcastManager.sendBroadcast (savedBroadcast);
	}


	/* RETURN THE PLAYLIST LOADED IN MEMORY BY THIS SERVICE */
	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}



	/* HELPER METHODS TO CHECK THE CURRENT STATE FROM THE PERSPECTIVE OF ANOTHER ACTIVITY */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		// These read the persisted status, not the live field. If the process dies mid-operation,
		// a status such as LOADING stays stored until the next setStatus.
		return (readStatus (contextWrapper) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* CALLED ONCE FOR THE SERVICE OBJECT. CAN INITIALISE LOCAL VARIABLES. */
	@Override
	public void onCreate ()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);	//Just make one object to serve this service entire lifecycle.
	}






	/* CALLED WHEN STOPPING THE SERVICE. CAN CLEAN UP LOCAL VARIABLES. */
	@Override
	public void onDestroy()
	{
		//NB: Do not cancel saving; a running save is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}









    /* ACTIONS/MESSAGES THAT THIS SERVICE CAN RECEIVE FROM THE USER (VIA HOST ACTIVITY). ONLY USED BY THIS THREAD. */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_PLAYLIST_LOAD.equals(action)) {
    			/* LOAD A PLAYLIST */
    			setStatus (PlaylistStatus.LOADING);		//Initiate playlist loading. When ready, we'll broadcast to the client that it has finished loading.
    			final String playlistFilename = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
    			// The 24 hour default applies only when the extra is absent. createLoadIntent
    			// always sends 0.
    			final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 86400000L);	//Defaults to 24 hours.
    			if (playlistFilename == null || "".equals(playlistFilename) ) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError (playlistFilename, null);	//Couldn't load any playlist. Tell the service client.
    			} else {
    				Playlist playlist = loadPlaylist (playlistFilename, maxAgeMillis);	//Can return null.
    				// Any cancellation, whether from the flag, the loader or the expander, wins
    				// over a successful load. loadedPlaylist is then left unchanged.
    				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {	//Do NOT load if we've just cancelled! Instead, notify activity that we were cancelled.
    					setStatus (PlaylistStatus.CANCELLED_LOADING);
    					broadcastError (playlistFilename, null);	//Tell the service client we're cancelling. Pass it the filename, so it can query our status if it wants some more info about the cancellation.
    				} else {
						if (playlist != null) {
							if (playlist != null) {
        						//We have loaded a playlist. Broadcast the ID (and filename) to the registered listeners, so that they know what to show.
								Intent loadedBroadcast = new Intent();	//Constructor creates a generic broadcast object.
								loadedBroadcast.setAction (BROADCAST_PLAYLIST_LOADED);		//Indicate which broadcast this is.
								loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	//Make sure the client's intent list is setup to receive this category.
								// Replaced only when loading succeeded and was not cancelled.
								loadedPlaylist = playlist;	//Update the persistent playlist in memory.
								loadedBroadcast.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFilename);	//The filename we loaded the playlist from.
								loadedBroadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);		//This is the identifier loaded from the playlist's file.
								localBroadcastManager.sendBroadcast (loadedBroadcast);
							}
						} else {	//Playlist was not loaded.
							Intent notLoadedBroadcast = new Intent();	//Constructor creates a generic broadcast object.
							notLoadedBroadcast.setAction (BROADCAST_PLAYLIST_NOT_LOADED);		//Indicate which broadcast this is.
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	//Make sure the client's intent list is setup to receive this category.
							notLoadedBroadcast.putExtra (EXTRA_PLAYLIST_STATUS, status.name());	//Current status (converted to a String for transport).
							notLoadedBroadcast.putExtra (EXTRA_PLAYLIST_FILENAME, playlistFilename);	//Name of the file interacted with.
							localBroadcastManager.sendBroadcast (notLoadedBroadcast);
						}
    				}
    			}
    			
     		} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
    			/* EXPAND THE LOADED PLAYLIST FROM THE GIVEN STRING-ARRAY RESOURCES */
     			setStatus (PlaylistStatus.EXPANDING);
     			// Read once into a local, so a concurrent setLoadedPlaylist cannot swap the
     			// playlist partway through expanding.
     			final Playlist currentPlaylist = loadedPlaylist;
      			if (currentPlaylist != null) {
       				//Get all the details we need to expand the new playlist
         			final String playlistId = currentPlaylist.id;
          			// All four IDs must be supplied. The default 0 is not a valid resource ID, and
          			// getStringArray throws Resources.NotFoundException for it.
          			final int filesResId = intent.getIntExtra (EXTRA_PLAYLIST_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra (EXTRA_PLAYLIST_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra (EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
           			final int trackTypesResId = intent.getIntExtra (EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
        			final String playlistFilename = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
        			// A null filename passes the empty-string test. If the save extra is true,
        			// savePlaylist then rejects the null name and reports ERROR_SAVING.
        			final boolean saveAfterExpanding = (! "".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false) );
           			Playlist newPlaylist = null;
            		// Checked before any building starts. A cancel that arrives during building is
            		// caught by the expander check below.
            		if (cancelled) {
            			setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError (null, currentPlaylist.id);	//Expansion was cancelled. Tell the service client.
            			return;
            		} else if (currentPlaylist != null) {
            			Resources res = getResources();
            			if (res != null) {
                    		expander = new Playlist.PlaylistBuilder (currentPlaylist.id, currentPlaylist.name);
                    		if (expander != null) {
                    			String[] files = res.getStringArray (filesResId);
                 				String[] titles = res.getStringArray (titlesResId);
                 				String[] descriptions = res.getStringArray (descriptionsResId);
                 				String[] trackTypes = res.getStringArray (trackTypesResId);
                				expander.description = currentPlaylist.description;
                				expander.author = currentPlaylist.author;
                				expander.category = currentPlaylist.category;
                				expander.source = currentPlaylist.source;
                    			newPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build();	//Build the expanded playlist.
                    		}
                    	}
                    }
                  	if (expander != null && expander.isCancelled()) {
                  		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                  		broadcastError (null, playlistId);
                  	} else if (newPlaylist != null) {
                  		setStatus (PlaylistStatus.EXPANDED);
                  		if (newPlaylist != null) {
                      		//Broadcast the new playlist's ID to the registered listeners.
                      		Intent expandedBroadcast = new Intent();	//Constructor creates a generic broadcast object.
                    		expandedBroadcast.setAction (BROADCAST_PLAYLIST_EXPANDED);		//Indicate which broadcast this is.
                    		expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);	//Make sure the client's intent list is setup to receive this category.
                    		// The expanded playlist replaces the loaded one before listeners
                    		// receive its ID, so getLoadedPlaylist already returns it when they
                    		// react.
                    		loadedPlaylist = newPlaylist;	//Update the persistent playlist in memory.
                    		expandedBroadcast.putExtra (EXTRA_PLAYLIST_ID, newPlaylist.id);		//This is the identifier of the new playlist.
                			localBroadcastManager.sendBroadcast (expandedBroadcast);
                  		}
                  		//If requested, save the newly expanded playlist to the given file.
                  		if (saveAfterExpanding) {
                  			// savePlaylist overwrites the EXPANDED status, so the final persisted
                  			// status is SAVED or ERROR_SAVING.
                  			savePlaylist (newPlaylist, playlistFilename);
                  		}
               		} else {
            			setStatus (PlaylistStatus.ERROR_EXPANDING);
            			broadcastError (null, playlistId);		
               		}
               	} else {
            		setStatus (PlaylistStatus.ERROR_EXPANDING);
           			broadcastError (null, null);
             	}
    		} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again. With no playlist in memory or no filename, it
    			// ends in ERROR_SAVING and an error broadcast.
    			setStatus (PlaylistStatus.SAVING);	//Save in this worker thread. Broadcast result to client via local receiver.
    			String playlistFilename = intent.getStringExtra (EXTRA_PLAYLIST_FILENAME);
    			savePlaylist (loadedPlaylist, playlistFilename);
    		} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
    			//Nothing to do. onStartCommand handles this action.
    			;
    		} else {
    			//Ignore any unknown action strings.
    		}
    	}	//If the intent passed to us is null, exit immediately, since we can't do anything useful. 
    }




	/* OVERRIDDEN SO THAT WE CAN MANAGE INTENTS SENT TO US, EVEN IF WE'RE ALREADY RUNNING */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Handled here on the main thread, because onHandleIntent would only see this intent
    		// after the running operation finished.
    		if (ACTION_PLAYLIST_CANCEL.equals(action)) 
    		{
    			//Tell the loading/saving and building operations to cancel.
    			cancelled = true;
    			if (storage != null)
    			{
    				// Marks the current loader as cancelled. loadPlaylist checks isCancelled()
    				// after load returns, and onHandleIntent checks again before broadcasting.
    				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();		//Stop the service.
    		}
    	}
    	// The intent is always passed to IntentService, including CANCEL, so it is queued like any
    	// other action.
    	return super.onStartCommand(intent, flags, startId);
    }

}
