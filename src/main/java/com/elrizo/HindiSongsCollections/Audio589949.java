/*
 * Drives one audio playlist screen: it builds or requests a playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, seek and skip requests to a bound
 * AudioService by starting it with action intents. When the playlist is expandable, loading,
 * expanding and saving go through Audio589949_PlaylistManager, whose local broadcasts replace the
 * shown playlist and hand it to the service. Player broadcasts and the periodic progressUpdater
 * keep the seek bar, time labels, title and play/pause buttons current, but only while the service
 * holds a playlist matching this one. Shuffle and repeat modes are stored in shared preferences
 * and mirrored into both playlists. Track info dialogs, ringtone setting behind two permission
 * steps, sharing and cache downloads are reached from the options and context menus. onStart binds
 * the service and registers the receivers, and onStop saves, unbinds and unregisters them.
 */
package com.elrizo.HindiSongsCollections;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;


/**
 * The activity is its own click listener for the transport buttons and the adapter's item-click
 * and context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu(ContextMenu, int), both carrying the row index.
 */
public class Audio589949 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Create static instance of activity helper for resolving parents in hierarchy.
	private static AndromoActivity.ReachabilityHelper parentResolver;
	/**
	 * Set to true by the static block below when the class loads.
	 */
	private static boolean initialized;
	
	/**
	 * Runs once per class load, so every instance shares one ReachabilityHelper, which
	 * isParentReachable queries.
	 */
	static
	{
		initialized = true;
		parentResolver = new AndromoActivity.ReachabilityHelper();
	}

	// Save toolbar color
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when no title view exists. It is saved in the
	 * instance state, and several paths compare it with the no_track string to decide whether a
	 * title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null only in onDestroy. Clicks and
	 * broadcasts can arrive before the connection completes, so nearly every handler checks it for
	 * null first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceBindRequested; // to avoid multiple bind requests due to callbacks
	private boolean retainingInstance;
	/**
	 * Feature switches for the context menu entries and the share toolbar action. An entry is
	 * added in onCreateContextMenu, and handled in onContextItemSelected, only while its switch is
	 * true.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * True only when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only
	 * while it is set, and the value survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that refresh progress was asked for before the refresh menu item existed.
	 * onCreateOptionsMenu calls startRefreshProgress again when this is set.
	 */
	private boolean refreshInProgress;
	/**
	 * Blink phase, flipped on every BlinkTimer tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * True when the track arrays call for a managed playlist. It gates saving in onStop and the
	 * status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready.
	 * refreshPlaylistAdapter and onServiceConnected clear it after they act on it.
	 */
	private boolean playFirstTrackPending;
	private Playlist playlist;
	/**
	 * Ringtone request carried across permission dialogs and the system settings screen. -1 in
	 * both fields means nothing is pending, and the cancel and denial paths reset both to -1.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRingtoneType = -1;

	// control activeIndicatorColor
	private int activeIndicatorColor = -536870913;
	// control inactiveIndicatorColor
	private int inactiveIndicatorColor = -536870913;

	// Toast for temporary messages
	private Toast toast = null;

	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Views cached on first lookup. onStop sets seekBar and trackTitleView to null so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Set by cacheConnection. Where it is null, cache actions fall back to starting
	 * AudioCacheService with an equivalent intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// Cached service instance state
	private AudioServiceReceiver playerReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a start/stop cycle never registers the same receiver
	 * twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	// Cached playlist manager instance state
	private PlaylistManagerReceiver playlistReceiver;
	

	/**
	 * A Handler created without a Looper attaches to the thread that builds the activity, which is
	 * the main thread. Task callbacks use it to get dialog work onto the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * On each tick it switches the current-time label between visible and invisible.
	 * startTitleBlink runs it while paused, and resetTitleBlink stops it and forces the label back
	 * to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * Obtained in onCreate, before onStart registers all three receivers through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	

	/**
	 * Polls the service once a second while audio plays. It copies the position to the seek bar
	 * and the time label, and it reposts itself only while isPlaying is still true, so the loop
	 * ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int seekPosition = audioService.getPosition();
					if ( seekPosition != -1 ) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					// repost the progress update message while audio is playing
					if ( audioService.isPlaying() ) {
						// updatePlaybackUi posts this same runnable, so both paths use the
						// one-second delay and share the same loop.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isUiDebugEnabled();
			}
		}
	};

	/**
	 * Builds share text for one item. Example: title Song, no album, artist A, year 1999 gives
	 * "Song (A, 1999)", plus a space and the URI when hasShareableUri is true, and the result is
	 * wrapped in the listening_to string. With no title it uses the bare URI, and with neither it
	 * returns an empty string so callers can substitute the app label.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	 {
		  String nowPlaying = "";
		  if (trackItem != null){
		  String trackTitle = trackItem.title;
		  if (trackTitle != null && trackTitle.length() > 0 ) {
				 String album = trackItem.album;
				 String artist = trackItem.artist;
				 String date = trackItem.year;

				 boolean haveAlbum = album != null && album.length() > 0;
				 boolean haveArtist = artist != null && artist.length() > 0;
				 boolean haveDate = date != null && date.length() > 0;

				 // Parentheses appear only when at least one of album, artist or year is
				 // non-empty. The first value present opens the list, and any later ones are
				 // joined with commas.
				 if ( !haveAlbum && !haveArtist && !haveDate ) {
					 nowPlaying = trackTitle;
				 } else {
					 nowPlaying = trackTitle + " (";

					 if ( haveAlbum ) {
						 nowPlaying += album;
						 if ( haveArtist ) {
							 nowPlaying += ", " + artist;
						 }
						 if ( haveDate ) {
							 nowPlaying += ", " + date;
						 }
					 } else if ( haveArtist ) {
						 nowPlaying += artist;
						 if ( haveDate ) {
							 nowPlaying += ", " + date;
						 }
					 } else { // date only
						 nowPlaying += date;
					 }

					 nowPlaying += ")";
				 }

				 if( trackItem.hasShareableUri() )
				 {
					 if (nowPlaying.length()>0)
						 nowPlaying += " ";
					 nowPlaying += trackItem.uri;
				 }
			 }
			  else
			 {
				String source = trackItem.uri;
				if (source!=null && source.length()>0)
				{
				   nowPlaying = trackItem.uri;
				}
			 }
		  }
		  // Empty text stays empty instead of becoming a bare listening_to sentence, which lets
		  // both share paths detect it and use the fallback label.
		  nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to,nowPlaying) : "";
		  return nowPlaying;
	 }

	// Sets the ringtone once the storage permission is available; otherwise the
	// work is completed in onRequestPermissionsResult.
	private void setRingtoneWithPermission(int type, int trackIndex)
	{
		// The ringtone type doubles as the permission request code, so onRequestPermissionsResult
		// can tell which kind to set. The pending fields carry the track index across the
		// asynchronous request.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		int permissionState = ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( permissionState != PackageManager.PERMISSION_GRANTED ) {
			// When the system asks for a rationale, the explanation dialog comes first and only
			// its OK button issues the request. Cancel, any other button or dismissing the dialog
			// drops the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								//Yes button clicked
								ActivityCompat.requestPermissions(Audio589949.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								//No button clicked
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog( message, dialogClickListener, cancelListener );
			} else {
				// No rationale is needed, so the request goes out directly with the type as its
				// request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			// setRingtone is completed when permission result received
		} else {
			// Storage permission is already held, so the request code is mapped to its
			// RingtoneManager type and set at once. A type outside 1 to 3 matches no case and sets
			// nothing.
			switch ( type ) {
				case REQUEST_RINGTONE_TYPE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_RINGTONE_TYPE_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_RINGTONE_TYPE_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after the granted path as well, so a later callback sees -1 and not a stale
			// index.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * that PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistIfStale(long maxAgeMs)
	{
		Intent loadIntent = new Intent( "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.action.LOAD", null, this, Audio589949_PlaylistManager.class);
		loadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589949_playlist.json");
		loadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	/**
	 * Text shown by the track info dialog. updateTrackInfo fills it, onSaveInstanceState and
	 * onCreate save and restore it, and onPrepareDialog reads it. trackInfoScrollY keeps the
	 * description's scroll offset across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
	 * saved as a parcelable, so a recreated activity starts the fetch again when the progress
	 * dialog is prepared.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Fills the dialog fields from the item and optional stream metadata. With real stream info,
	 * the title becomes the item title, two line breaks and the current song title, and the status
	 * block lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
	 * always blanked, so those dialog rows stay hidden.
	 */
	private void updateTrackInfo(AudioItem item, StreamInfo streamInfo)
	{
		String shoutcastText;
		// The reference comparison skips the status block when the caller passed
		// StreamInfo.empty(), as onPrepareDialog does for a URL already recorded as bad.
		if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
			String nl = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + nl + nl + streamInfo.getSongTitle() : item.title;
			shoutcastText = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch finishes, possibly from a task callback, to replace the progress dialog
	 * with the info dialog. Clearing the task and the pending item first means a later recreation
	 * does not restart the fetch. The dialog work is posted to the handler so views are touched
	 * only on the main thread.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// The dialog setup is posted to the UI thread message queue.
		if ( handler != null )
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Update the track info.
					updateTrackInfo(item, streamInfo);
					// A newly fetched item always opens scrolled to the top. Only a restored
					// dialog uses a saved offset.
					trackInfoScrollY = 0;

					// Display the track info dialog.
					showingTrackInfo = true;
					// showingTrackInfo is set just before this call because onPrepareDialog fills
					// the views only while it is true.
					showDialog(DIALOG_GET_TRACK_INFO);

					isNewHtmlSource(item.uri);
				}
			});

	}

	/**
	 * Static entry points that give listener and task classes access to this activity's private
	 * state. Each one shows or clears something on the instance passed in.
	 */
	static void showStreamInfo(Audio589949 audio, AudioItem item, StreamInfo streamInfo)
	{
		audio.showTrackInfoDialog(item, streamInfo);
	}

	/**
	 * Returns the value it stores, so a caller can use the reset inside an expression.
	 */
	static int resetTrackInfoScroll(Audio589949 a)
	{
		a.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Returns the cleared value, null, to the caller.
	 */
	static AudioItem clearPendingTrackInfoItem(Audio589949 a)
	{
		a.pendingTrackInfoItem = null;
		return null;
	}

	/**
	 * Returns null after clearing, matching the other clear helpers.
	 */
	static TrackInfoTask clearTrackInfoTask(Audio589949 a)
	{
		a.trackInfoTask = null;
		return null;
	}

	/**
	 * True while the info dialog is open. It is saved across recreation, and while it is set
	 * onCreate forces a playlist reload with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * Brings per-track cache records in cacheService in line with the files on storage and, when
	 * the player is bound, with what the service is playing. It runs off the main thread, stops
	 * early when cancelled, and returns whether anything changed so onPostExecute refreshes the
	 * list once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio589949 activity;


		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			if ( activity.playlist != null && activity.cacheService != null ) {
				boolean externalStorageAvailable = NetworkUtils.isCacheAvailable();
				boolean externalStorageWritable = NetworkUtils.isCacheWritable();

				// Audio player is bound.
				if ( activity.audioService != null ) {
					// Only a track of the playlist the service holds can count as current.
					// Otherwise each row is compared with AudioItem.empty().
					boolean currentPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem trackService = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Synchronize cache file state in activity and service.
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem trackPlaylist = activity.playlist.getItem(i);
						if ( trackPlaylist == null )
							continue;

						String uriString = trackPlaylist.uri;
						boolean currentTrack = trackPlaylist.isSameTrack(trackService);

						// Update the service selected flag.
						if ( activity.cacheService.isItemTracked(uriString) ) {
							// Only tracks the cache service already tracks are brought in line
							// with storage. Untracked tracks go straight to the playback status
							// step.
							CacheItem fileCache = activity.cacheService.getCacheItem(uriString);
							// A record marked cached whose file is gone, or whose storage is
							// unavailable, loses its flag. A DOWNLOADED record without the flag
							// gains it if the file exists and drops to NONE otherwise, so flag and
							// file agree after this pass.
							if ( fileCache.cached ) {
								// Ensure the cache file has not been removed externally.
								if ( !(externalStorageAvailable && activity.isCachedFilePresent(fileCache.fileName)) ) {
									activity.cacheService.setItemFlag(uriString, false);
									changed = true;
								}
							} else if ( fileCache.state == CacheItem.CacheState.DOWNLOADED ) {
								// Ensure the cache file has not been removed externally.
								if ( externalStorageAvailable && activity.isCachedFilePresent(fileCache.fileName) ) {
									activity.cacheService.setItemFlag(uriString, true);
								} else {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Resolve item state synchronization issues.
							CacheItem.CacheState cacheState = fileCache.state;
							// Queued downloads restart only when storage is writable and the item
							// is cacheable and not a live stream.
							if ( externalStorageWritable && cacheState == CacheItem.CacheState.QUEUED ) {
								// Resume queued downloads.
								if (trackPlaylist.isCacheable() && !trackPlaylist.type.isLiveStream()) {
									activity.cacheService.downloadWithDefaults(trackPlaylist.uri);
								}
							} else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
								// PLAYING or STREAMING is valid only for the current track of the
								// playing playlist. Any other row left in those states is set to
								// STOPPED.
								if ( !currentPlaylistPlaying || !currentTrack ) {
									// Reset anomalous state.
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Show playback status for the current track.
						if ( currentPlaylistPlaying && currentTrack ) {
							// The current row is then set from the live player, overriding
							// whatever the steps above wrote. A track that is neither playing nor
							// paused keeps its earlier state.
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() ) {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if ( activity.audioService.isPaused() ) {
								activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else { // audio player not bound

					// Synchronize cache file state in activity and service.
					int count = activity.playlist.size();
					// Without a bound player only the file checks run, and recorded playback
					// states are left as they are.
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem trackPlaylist = activity.playlist.getItem(i);
						if ( trackPlaylist == null )
							continue;

						String uriString = trackPlaylist.uri;

						// Update the service selected flag.
						if ( activity.cacheService.isItemTracked(uriString) ) {
							CacheItem fileCache = activity.cacheService.getCacheItem(uriString);
							if ( fileCache.cached ) {
								// Ensure the cache file has not been removed externally.
								if ( !(externalStorageAvailable && activity.isCachedFilePresent(fileCache.fileName)) ) {
									activity.cacheService.setItemFlag(uriString, false);
									changed = true;
								}
							} else if ( fileCache.state == CacheItem.CacheState.DOWNLOADED ) {
								// Ensure the cache file has not been removed externally.
								if ( externalStorageAvailable && activity.isCachedFilePresent(fileCache.fileName) ) {
									activity.cacheService.setItemFlag(uriString, true);
								} else {
									activity.cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Skips the refresh after cancellation, when nothing changed, or when the list view is
			// gone. One notifyDataSetChanged covers every row touched.
			if ( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if ( recyclerAdapter != null ) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	/**
	 * Sets up the controls and the list, restores dialog and refresh state, then either builds the
	 * playlist from resource arrays or asks the playlist manager for it. The service is bound
	 * later, in onStart, and onServiceConnected hands over whatever playlist exists by then.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Save the local broadcast manager in a member variable.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title.
		setToolbarTitle(R.string.Audio589949_activity_title);

		// Inflate the music controls layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if ( musicControlsStub != null ) {
			// Declare which layout to inflate and inflate it.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking an
			// override.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = musicControlsStub.inflate();
			if ( controlsView == null ) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Initialize play/pause button click listeners.
		if ( playButton == null ) {
			// Each lookup runs only while the field is still null, so a view cached earlier is
			// reused.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		// Initialize prev button click listener.
		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if ( btnPrev != null ) {
			btnPrev.setOnClickListener(this);
		}

		// Initialize next button click listener.
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if ( btnNext != null ) {
			btnNext.setOnClickListener(this);
		}

		// Initialize shuffle button click listener.
		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( btnShuffle != null ) {
			btnShuffle.setOnClickListener(this);
		}

		// Initialize repeat button click listener.
		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( btnRepeat != null ) {
			btnRepeat.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. Several handlers call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance since each row has the same size.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Evaluate the fallback label resource ID.
		if ( fallbackLabelResId == -1 ) {
			// -1 means the label has not been resolved yet. The label becomes the share text when
			// nothing better is available.
			fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
		}

		// Restore saved track info state.
		boolean gettingTrackInfo = false;
		// Reads back what onSaveInstanceState wrote. Keys must match there exactly, including
		// LastBad7Html and StartProgressWhenActionReady.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null parcelable means a fetch was in progress. This is remembered so the
			// playlist reload below uses a zero maximum age.
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved title to the newly inflated title view.
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent that started this activity.
		Intent activityIntent = getIntent();
		// AutoPlayTrack of -1 means no request. Otherwise refreshPlaylistAdapter or
		// onServiceConnected, whichever first sees both a playlist and a service, plays that index
		// and resets the field to -1.
		if ( activityIntent != null ) {
			// Get the auto play track index.
			autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrackPending = false;

		// Initialize the playlist.
		if ( !Audio589949_PlaylistManager.isLoadingOrExpanding(this) ) {
			// If the manager is already loading or expanding, its broadcast will deliver the
			// playlist, so no second request is made. Otherwise, expandability decides between the
			// managed path and building the playlist here from the four track arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589949_track_types, R.array.Audio589949_track_files);
			if ( playlistExpandable ) {
				needRefreshAction = true;

				// Force a reload while track information is on display.
				boolean alreadyShowingTrackInfo = showingTrackInfo || gettingTrackInfo;
				if ( alreadyShowingTrackInfo ) {
					loadPlaylistIfStale(0L);
				} else {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age.
					loadPlaylistIfStale(24 * 60 * 60 * 1000L);
				}
			} else {
				// Build the playlist from the predefined resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same name string, and onPrepareDialog uses it as the
				// asset folder when there is no playlist.
				builder.name = "Audio589949/playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio589949_track_files,
								R.array.Audio589949_track_titles,
								R.array.Audio589949_track_descriptions,
								R.array.Audio589949_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Modes come from preferences first, so a rebuilt playlist keeps the user's last
				// shuffle and repeat choices.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else { // playlist is loading or expanding
			// Only a fresh start recomputes these. After recreation the restored values stand.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589949_track_types, R.array.Audio589949_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner comes back only when the running job is an expansion, not a plain load.
			if ( Audio589949_PlaylistManager.isExpanding(this) ) {
				startRefreshProgress();
			}
		}

		// Ensure audio controls play only the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			lastDisplayRotation = display.getRotation();
		}
		
		// -1 means there is no swatch accent yet, so colors come from the toolbar theme.
		// onToolbarSwatchReady calls this again with the real accent.
		applyThemeColors(-1);
	} // onCreate

	/**
	 * With the managed-dialog API this runs once per id to build the dialog. onPrepareDialog
	 * refreshes its content every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch ( id ) {
			case DIALOG_GET_TRACK_INFO:
				AlertDialog.Builder getTrackInfo = new AlertDialog.Builder(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = getTrackInfo
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
						// after recreation.
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog getTrackInfoProgress = new ProgressDialog(this);
				dialog = getTrackInfoProgress;
				getTrackInfoProgress.setMessage(getString(R.string.getting_track_info));
				getTrackInfoProgress.setIndeterminate(true);
				getTrackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the progress dialog cancels the fetch and forgets the
						// item. removeDialog discards the dialog, so the next request builds a new
						// one.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Two-button prompt. Both buttons report to the same click listener, which tells them apart by
	 * the which argument, and back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog( String message,
											  DialogInterface.OnClickListener clickListener,
											  DialogInterface.OnCancelListener cancelListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields and hides a section's
	 * heading, rule and text when its value is empty. For the progress dialog, this is where the
	 * fetch starts, with the task chosen by item type, so pendingTrackInfoItem must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO).
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DIALOG_GET_TRACK_INFO:
				// Filled only while showingTrackInfo is set. The view comes from onCreateDialog.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( titleText != null ) {
						// An empty or null title falls back to track_has_no_title.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( artistHeading != null )
							artistHeading.setVisibility(View.VISIBLE);
						if ( artistLine != null )
							artistLine.setVisibility(View.VISIBLE);
						if ( artistText != null ) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( artistHeading != null )
							artistHeading.setVisibility(View.GONE);
						if ( artistLine != null )
							artistLine.setVisibility(View.GONE);
						if ( artistText != null )
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( albumHeading != null )
							albumHeading.setVisibility(View.VISIBLE);
						if ( albumLine != null )
							albumLine.setVisibility(View.VISIBLE);
						if ( albumText != null ) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( albumHeading != null )
							albumHeading.setVisibility(View.GONE);
						if ( albumLine != null )
							albumLine.setVisibility(View.GONE);
						if ( albumText != null )
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( yearHeading != null )
							yearHeading.setVisibility(View.VISIBLE);
						if ( yearLine != null )
							yearLine.setVisibility(View.VISIBLE);
						if ( yearText != null ) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( yearHeading != null )
							yearHeading.setVisibility(View.GONE);
						if ( yearLine != null )
							yearLine.setVisibility(View.GONE);
						if ( yearText != null )
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( shoutcastHeading != null )
							shoutcastHeading.setVisibility(View.VISIBLE);
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility(View.VISIBLE);
						if ( shoutcastText != null ) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if ( shoutcastHeading != null )
							shoutcastHeading.setVisibility(View.GONE);
						if ( shoutcastLine != null )
							shoutcastLine.setVisibility(View.GONE);
						if ( shoutcastText != null )
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( descriptionHeading != null )
							descriptionHeading.setVisibility(View.VISIBLE);
						if ( descriptionLine != null )
							descriptionLine.setVisibility(View.VISIBLE);
						if ( descriptionText != null ) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the saved scroll position of the dialog
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after layout has measured the new
							// description text.
							if ( scrollview != null ) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ( descriptionHeading != null )
							descriptionHeading.setVisibility(View.GONE);
						if ( descriptionLine != null )
							descriptionLine.setVisibility(View.GONE);
						if ( descriptionText != null )
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// The item set by onContextItemSelected, or restored from saved state in onCreate.
				AudioItem trackItem = pendingTrackInfoItem;

				if ( trackItem != null ) {
					// A live stream fetches remote metadata unless its URL is the one recorded as
					// bad. A repeated bad URL opens the dialog at once with StreamInfo.empty(), so
					// only the title and description appear.
					if ( trackItem.type.isLiveStream() ) {
						if ( isNewHtmlSource(trackItem.uri) ) {
							pendingTrackInfoItem = trackItem;
							SecondItemLoadListener itemLoadListener = new SecondItemLoadListener(this, trackItem);
							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(itemLoadListener);
							trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfoDialog(trackItem, StreamInfo.empty());
						}
					} else {
						pendingTrackInfoItem = trackItem;
						SecondTrackInfoListener trackLoadTaskListener = new SecondTrackInfoListener(this, trackItem);

						// Bundled assets are read through a file descriptor. Every other non-live
						// item has its info fetched by URI.
						if ( trackItem.isAsset() ) {
							AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackLoadTaskListener);
							trackInfoTask = assetTrackInfoTask;
							try {
								String uriString = trackItem.uri;
								String audioFolder = playlist != null ? playlist.folder : "Audio589949/playlist_2";
								// Example: folder Audio589949/playlist_2 and URI a.mp3 give
								// Audio589949/playlist_2/a.mp3. A null or empty folder uses the
								// URI alone.
								String audioPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uriString : uriString;
								assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
							} catch ( IOException e ) {
								// If the asset cannot be opened, the fetch state is cleared and a
								// fallback task for this item is posted to the handler, so the
								// progress dialog does not wait on a task that never started.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if ( handler != null )
									handler.post( new SecondTrackFallbackTask(this, trackItem) );
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackLoadTaskListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so an error toast task is
					// posted instead.
					if ( handler != null )
						handler.post( new SecondTrackErrorToastTask(this) );
				}
				break;
		}
	}

	/**
	 * False for null and for the URL held in lastBadHtml, which is kept across recreation. Any
	 * other URL may be tried.
	 */
	private boolean isNewHtmlSource( String url )
	{
		// Guard against repeated attempts to load a bad HTML URL.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Removes the share and refresh items when their flags are off. A kept refresh item is stored
	 * for the progress calls, and a refresh requested before the item existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if ( showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is set here for startRefreshProgress and stopRefreshProgress, or set to
		// null when the item is removed.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshInProgress ) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Cancels any track info fetch so its result is not delivered to a destroyed activity. The
	 * blink timer is stopped before the service reference is dropped.
	 */
	@Override
	public void onDestroy()
	{
		// Clean up any asynchronous track info retrieval task.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		// Clear the service instance.
		titleBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle items are not marked handled, so they also reach the superclass. Repeat items count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null ) {
					Intent targetIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(targetIntent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if ( playlist != null )
					{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if ( playlist != null )
					{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if ( playlist != null )
					{
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Uses the service's now-playing text unless it is the no_track text, then the
			// playlist's current item, then the app label, so empty text is always replaced before
			// the share intent goes out.
			case R.id.share:
				String shareText = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if ( currentTrackTitle != null && currentTrackTitle.length() > 0 &&
							!currentTrackTitle.equals(getString(R.string.no_track)) ) {
						shareText = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem currentRadioTrack = audioService.getCurrentItem();
					if( currentRadioTrack != null && currentRadioTrack.hasShareableUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentRadioTrack.uri;
					}
				} else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{

					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// Generate the Intent 
				if ( shareText.length() == 0 )
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				
				handled = true;
				break;

			// Saves the scroll position, then asks the manager to rebuild the playlist from the
			// resource arrays and starts the refresh progress.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and current track every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save the current list state.
		saveListState();

		// Unset the retaining instance flag.
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens.
	 * getShuffleMode and getRepeatMode read preferences first, so the marks follow the saved
	 * choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleModeMenuItem != null ) {
			SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
			if ( shuffleModeSubmenu != null ) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeMenuSubItem = shuffleModeSubmenu.findItem(shuffleResId);
				if ( shuffleModeMenuSubItem != null ) {
					shuffleModeMenuSubItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if ( repeatModeMenuItem != null ) {
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if ( repeatModeSubmenu != null ) {
				Playlist.RepeatMode playlistMode = getRepeatMode();
				int repeatResId = R.id.repeat_mode_off;
				switch ( playlistMode ) {
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem repeatModeMenuSubItem = repeatModeSubmenu.findItem(repeatResId);
				if ( repeatModeMenuSubItem != null ) {
					repeatModeMenuSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission. A grant sets the
	 * pending track and a denial does nothing, while any other code goes to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch (requestCode) {
			case REQUEST_RINGTONE_TYPE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, so call setRingtone.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_RINGTONE_TYPE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_RINGTONE_TYPE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared in every case, so a later result cannot reuse the track index.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * When a stopped activity comes back, an expandable playlist is updated from the manager's
	 * status. EXPANDED runs expansion again and SAVED reloads with a one-day maximum age, while
	 * any other status keeps the current playlist.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Check whether the playlist manager has a newer playlist.
		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus managerStatus = Audio589949_PlaylistManager.readStatus(this);
			if ( managerStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( managerStatus == PlaylistStatus.SAVED ) {
				loadPlaylistIfStale(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that an instance is being kept for a configuration change. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set the retaining instance flag.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state onCreate reads back, so keys on both sides must stay the same.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item is saved only while a fetch is pending, so a restored activity knows whether to
		// start it again.
		if ( pendingTrackInfoItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// TrackInfoScrollY is written and onCreate's default of 0 applies.
		if ( showingTrackInfo && trackInfoView != null ) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService, registers the three local receivers and
	 * redraws the controls. The controls show no track until the connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Cache the player type preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if necessary.
		if(!serviceBound && !serviceBindRequested)
		{
			// serviceBindRequested blocks repeat binds until onStop clears it, whether or not the
			// connection has arrived yet.
			serviceBindRequested = true;
			Intent targetIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class);
			targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. The service itself is delivered
			// later to playerConnection.
			bindService(targetIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create player receiver if necessary.
		if ( playerReceiver == null ) {
			// The player broadcasts this receiver handles: state, now-playing text, position,
			// track change and error.
			IntentFilter musicFilter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
			musicFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
			musicFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
			musicFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
			musicFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
			musicFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();

			if (playerReceiver != null) {
				localBroadcastManager.registerReceiver(playerReceiver, musicFilter);
			}
		}

		// Create ringtone receiver if necessary.
		if ( ringtoneReceiver == null ) {
			IntentFilter ringtoneFilter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Create playlist manager receiver if necessary.
		if ( playlistReceiver == null ) {
			IntentFilter playlistFilter = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updatePlaybackUi();
	} // onStart()

	@Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if ( playlistExpandable && !Audio589949_PlaylistManager.isSavingOrExpanding(this) ) {
			// Skipped while the manager is saving or expanding, so this copy does not compete with
			// the manager's own write.
			savePlaylist();
		}

		// Clean up any asynchronous cache status update task.
		if ( cacheSyncTask != null ) {
			// Cancelled so the task stops early and onPostExecute skips the list refresh.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the player service.
		if ( serviceBound || serviceBindRequested ) {
			// Unbinds even when only a request is outstanding, because bindService was already
			// called then.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister and clear broadcast receivers.
		if ( playerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Force a new query on returning to the activity.
		trackTitleView = null;
		// Setting these to null makes setTrackTitle and updatePlaybackUi look the views up again
		// after a restart.
		seekBar = null;

		// Collapses any refresh spinner and clears refreshInProgress, so it is not started again
		// when the menu is rebuilt.
		stopRefreshProgress();
	}

	/**
	 * Transport buttons start the service with action intents instead of calling playback methods
	 * directly. Prev and next go to the service only while it plays this playlist. Otherwise they
	 * move the playlist's own current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if ( view != null ) {
			// Get the click target ID.
			int id = view.getId();
			Intent targetIntent = null;

			// Handle the button click.
			if ( id == R.id.play ) {
				// Play hands this playlist to the service and starts at the playlist's current
				// index, or 0 when there is none.
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Start playback.
					targetIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
					startService(targetIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					targetIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(targetIntent);
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					targetIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(targetIntent);
				}
			} else if ( id == R.id.prev ) {
				if ( isCurrentPlaylistPlaying() ) {
					targetIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(targetIntent);
				} else if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( id == R.id.next ) {
				if ( isCurrentPlaylistPlaying() ) {
					targetIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(targetIntent);
				} else if ( playlist != null ) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( id == R.id.indicator_shuffle ) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode( shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode( shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if ( id == R.id.indicator_repeat ) {
				// Cycle through the repeat modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch ( repeatMode ) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode( repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode( repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode( repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Each menu item's id is the row index and its group id names the action, which is how
	 * onContextItemSelected recovers both. An invalid index adds nothing.
	 */
	@Override
	public final void onCreateContextMenu( ContextMenu menu, int index )
	{
		// Check for errors.
		if ( playlist == null || !playlist.isValidIndex(index) )
			return;

		// Get the audio item at index.
		AudioItem item = playlist.getItem(index);
		if ( item != null ) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices that report a phone type.
		if ( showRingtoneMenu && hasTelephony() ) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if ( showNotificationMenu ) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if ( showAlarmMenu ) {
			menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if ( showShareMenu ) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Gets the action from the group id and the track index from the item id. An id of -1 and
	 * unknown groups go to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// No menu item was selected.
		int index = item.getItemId();
		if ( index == -1 )
			return super.onContextItemSelected(item);

		// Handle each of the context menu action groups.
		int group = item.getGroupId();
		switch ( group ) {
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if ( playlist != null ) {
					// Get the audio item at index.
					AudioItem itemInfo = playlist.getItem(index);

					// Fetch the track info.
					if ( itemInfo != null ) {
						// The item must be set before showDialog, because onPrepareDialog reads it
						// to start the fetch.
						pendingTrackInfoItem = itemInfo;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_RINGTONE:
				if ( showRingtoneMenu ) {
					// Changing system sounds needs the write-settings grant first. Without it, the
					// request and track are remembered and resumed in onActivityResult, which then
					// moves on to the storage permission step.
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(REQUEST_RINGTONE_TYPE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_TYPE_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if ( showNotificationMenu ) {
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(REQUEST_RINGTONE_TYPE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_TYPE_NOTIFICATION, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if ( showAlarmMenu ) {
					if ( canWriteSettings() ) {
						setRingtoneWithPermission(REQUEST_RINGTONE_TYPE_ALARM, index);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_TYPE_ALARM, index);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if ( showShareMenu ) {
					Intent sendIntent = null;
					if ( this.playlist != null ) {
						AudioItem audioItem = this.playlist.getItem(index);
						if ( audioItem != null ) {
							String shareText = buildNowPlayingText(audioItem);
							if ( shareText.length() == 0 ) {
								shareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if ( sendIntent != null ) {
						startActivity(sendIntent);
					}
				}
				break;
			// Prepares a PendingIntent that plays this index once the download finishes. It
			// carries a second PendingIntent that reloads the saved playlist if it is no longer in
			// memory.
			case CONTEXT_MENU_GROUP_TRACK_MENU_DOWNLOAD:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
						// Create the play intent to start upon download completion.
						int cachePlayerRequestCode = RequestCodeGenerator.next();
						// Each PendingIntent gets its own request code from RequestCodeGenerator,
						// so the system does not treat it as an earlier one with the same intent.
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
						if ( currentPlaylist != null ) {
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX", Audio589949_PlaylistManager.getPrefix());
						if ( itemTitle != null && !itemTitle.isEmpty() ) {
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", itemTitle);
						}

						// Add the playlist load intent so the playlist can be loaded if it is not in memory.
						Intent loadIntent = Audio589949_PlaylistManager.createLoadIntent(this, "Audio589949_playlist.json");
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						PendingIntent playIntentPending = PendingIntent.getService(this, cachePlayerRequestCode, playIntent, 0);

						if ( playIntentPending != null ) {
							// A bound cache service is asked directly. Otherwise the service is
							// started with the same URI, autoplay flag and play intent as extras.
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false, true, playIntentPending);
							} else {
								Intent targetIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
								targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
								targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", playIntentPending);
								startService(targetIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_DOWNLOAD_ONLY:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() ) {
						if ( cacheService == null ) {
							Intent targetIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
							targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
							startService(targetIntent);
						} else {
							cacheService.downloadWithDefaults(audioItem.uri);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_CANCEL_DOWNLOAD:
				if ( playlist != null && cacheService != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						// Cancel the downloading or queued download.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_CLICK_TRACK:
			case CONTEXT_MENU_GROUP_TRACK_MENU_CACHE_STREAM:
				playTrackAt(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_PAUSE:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current index. Auto-play is turned off first so playback does not
				// continue on its own.
				if ( audioService != null && playlist != null ) {
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
						// Pause playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent targetIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(targetIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_STOP:
				if ( audioService != null && playlist != null ) {
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
						// Stop playback.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						Intent targetIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(targetIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_MENU_RESET_PROGRESS:
				if ( audioService != null && playlist != null ) {
					boolean progressReset = false;
					// The current track is also rewound in the player. Any other track only has
					// its stored progress set to 0, which needs a bound cache service.
					if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
						// Rewind the current track.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if ( cacheService != null )
							cacheService.setItemProgress(playlist.getUri(index), 0);
						progressReset = true;
					} else if ( cacheService != null ) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						progressReset = true;
					}

					if ( progressReset ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_MENU_CLEAR_TRACK_CACHE:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(index);
					if ( audioItem != null ) {
						// Clear the cached file.
						if ( cacheService == null ) {
							Intent targetIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
							startService(targetIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * After the write-settings screen, a grant resumes the remembered ringtone request, which
	 * moves on to the storage permission step. Otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the write settings screen.
		if ( requestCode == REQUEST_WRITE_SETTINGS ) {
			if ( canWriteSettings() ) {
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 ) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives the toolbar palette once it is known. A body color of -1 leaves the control bar
	 * background unchanged, and the accent goes to applyThemeColors, where -1 again means use the
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bodyColor, int bodyAccent)
	{
		// Apply the swatch toolbar and accent colors to the content.
		if ( bodyColor != -1 ) {
			toolbarColor = bodyColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( controlLayout != null ) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyAccent);
	}

	/**
	 * Asks the shared helper whether a parent in the material hierarchy can be reached from this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Candidate parent activities come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio589949_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Lowercases the fixed prefix and appends a suffix, giving audio_event.
	 */
	private static String getEventName()
	{
		String prefix = "Audio";
		prefix = prefix.toLowerCase();
		return prefix + "_event";
	}

	/**
	 * Maps a RingtoneManager type to a display name for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException, so callers must pass one of those
	 * three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId;
		if ( type != RingtoneManager.TYPE_ALARM ) {
			switch ( type ) {
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Sets or refreshes the playlist adapter.
	private void refreshPlaylistAdapter()
	{
		// With no list view there is nothing to bind, so this returns before the auto-play check.
		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589949));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position.
		restoreScrollPosition();

		// Start playing a requested track if the service is idle.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrackIndex >= 0 ) {
				boolean playlistMatched = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so the track starts when the service is stopped, or
				// paused on a different playlist. Example: autoPlayTrackIndex 3 with the service
				// paused on this same playlist starts nothing, yet the request is still cleared.
				if ( audioService.isStopped() || audioService.isPaused() && !playlistMatched ) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without a launch request, track 0 starts only when playFirstTrackPending asked
				// for it.
				if ( !playFirstTrackPending )
					return;
				boolean playlistMatched = playlist.matches(audioService.getPlaylist());
				if ( audioService.isStopped() || audioService.isPaused() && !playlistMatched ) {
					playTrackAt(0);
				}
			}
			playFirstTrackPending = false;
		}
	}

	/**
	 * Tints the shuffle button with the active color in SHUFFLE and the inactive color otherwise.
	 * The icon is reset for every mode except SHUFFLE.
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			int color;
			switch ( shuffleMode ) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case SHUFFLE:
					color = activeIndicatorColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ only
	 * by tint, inactive versus active.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatButton != null ) {
			int color;
			switch ( repeatMode ) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIndicatorColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIndicatorColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIndicatorColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling each on
	 * SHUFFLE, updates the button, and saves the choice under PLAYLIST_MODE. getShuffleMode reads
	 * that key before any playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// Apply the mode to the playlist held by the service too.
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service playlist is reshuffled only when it does not have the same tracks as the
		// local one, or when there is no local playlist.
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) ) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in the shared preferences.
		SharedPreferences activityPreferences = getPrefs();
		if ( activityPreferences != null ) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if ( editor != null ) {
				// The enum name is stored, so getSavedShuffleMode can turn it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator and saves it
	 * under REPEAT_MODE. A toast appears only for a non-empty message, which menu selections do
	 * not pass.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String notifyMessage )
	{
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in the shared preferences.
		SharedPreferences activityPreferences = getPrefs();
		if ( activityPreferences != null ) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ( notifyMessage != null && notifyMessage.length() > 0 ) {
			showToast(notifyMessage);
		}
	}

	/**
	 * Reuses one Toast object, so quick mode changes replace the text instead of queuing several
	 * toasts. A null or empty message is ignored.
	 */
	private void showToast(String message)
	{
		if ( message != null && message.length() > 0 ) {
			// Created on first use with empty text. The real message is set just below.
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stops blinking and forces the time label visible, so it never stays hidden in the off phase.
	 */
	private void resetTitleBlink()
	{
		if ( titleBlinker != null && currentTimeView != null ) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink()
	{
		if ( titleBlinker != null ) {
			titleBlinker.start();
		}
	}

	// Saves the playlist through the playlist manager.
	private void savePlaylist()
	{
		// The intent carries only the file name. The playlist itself is passed through
		// setLoadedPlaylist before the service starts.
		Intent managerIntent = new Intent("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.action.SAVE", null, this, Audio589949_PlaylistManager.class);
		managerIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589949_playlist.json");
		Audio589949_PlaylistManager.setLoadedPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Moves the playlist's current index. Then, if the adapter has an item at that index and the
	 * service is bound, it hands over the playlist and starts that index with auto-play off.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The RecyclerView must already exist here, because this call is not guarded.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ( trackItem != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start playing the track of interest.
			Intent targetIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			targetIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
			startService(targetIntent);

			// Force the title view to be looked up again.
			trackTitleView = null;

			// When the binding is not yet up, it binds with the same intent and leaves the UI
			// update to onServiceConnected.
			if (!this.serviceBound) {
				serviceBindRequested = true;
				bindService(targetIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Negative indexes are ignored. Any other row tap plays that track.
	 */
	@Override
	public final void onItemClick( int index )
	{
		if ( index < 0 )
			return;

		// Play this track.
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its state, so paused
	 * and stopped count too.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index, to
	 * this activity's private preferences. restoreScrollPosition reads listIndex back.
	 */
	private void saveListState()
	{
		if ( layoutManager != null ) {
			// Get the first completely visible item.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, so 0 is stored.
			if ( index == -1 ) {
				index = 0;
			}

			SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
			if ( activityPreferences != null ) {
				SharedPreferences.Editor activityPreferencesEditor = activityPreferences.edit();
				if ( activityPreferencesEditor != null ) {
					activityPreferencesEditor.putInt("listIndex", index);

					if ( playlist != null ) {
						activityPreferencesEditor.putString("playerState", playlist.playbackState.name());
						activityPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					activityPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved listIndex, or to 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
		if ( activityPreferences != null ) {
			// Get the saved list index.
			int listIndex = activityPreferences.getInt("listIndex", 0);

			// Restore the list item position.
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}



	/**
	 * Preferences file holding the shuffle and repeat modes. It is separate from the
	 * getPreferences file used for list state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key already yields SEQUENTIAL in getSavedShuffleMode, so the saved value wins
	 * whenever preferences can be opened.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name, so
	 * only names written by setShuffleMode belong under this key.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences activityPreferences = getPrefs();
		return activityPreferences != null
				? Playlist.ShuffleMode.valueOf(activityPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same order as getShuffleMode: saved value, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A missing key gives OFF. A string that is not a RepeatMode name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences activityPreferences = getPrefs();
		return activityPreferences != null
				? Playlist.RepeatMode.valueOf(activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean permitted = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			permitted = Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ( telephonyManager != null ) {
			int phoneType = telephonyManager.getPhoneType();
			hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			if ( "com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(actionName) ) {

			} else if ( "com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(actionName) ) {

			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED swap in the manager's playlist with the
	 * current modes, hand it to the service and redraw; NOT_LOADED starts an expansion; an ERROR
	 * with status ERROR_EXPANDING stops the spinner; SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String actionName = intent.getAction();
			// isContained is computed against the old playlist before the swap. It is true when
			// the service has no playlist or holds the same one, and in that case the service is
			// given the new one below.
			if ( "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName) ) {
				// The service holds no playlist or the same playlist.
				boolean isContained = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589949_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					// Modes from preferences override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the state of the new playlist.
					savePlaylist();

					// The playlist is saved again with the applied modes just before this point.
					if ( isContained ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isPlaybackDebugEnabled();

					// Update the displayed player state.
					updatePlaybackUi();
					isUiDebugEnabled();

					// The controls were just redrawn, so a paused service starts the blink again.
					if ( audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						startTitleBlink();
					}
					isAutoPlayEnabled();
				}
			} else if ( "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName) ) {
				// No usable saved playlist exists, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ( "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName) ) {
				// The service holds no playlist or the same playlist.
				boolean isContained = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio589949_PlaylistManager.getLoadedPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaylistToService(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if ( isContained ) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}
				// Expansion has finished, so the spinner stops whether or not a playlist came
				// back.
				stopRefreshProgress();
			} else if ( !"com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)
					&& "com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.broadcast.ERROR".equals(actionName) ) {
				// ERROR carries a PlaylistStatus name in this extra. Without it nothing happens.
				String errorCodeString = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
				if ( errorCodeString != null ) {
					// valueOf throws if the name is not a PlaylistStatus constant.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeString);
					switch ( errorCode ) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver



	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		public AudioCacheServiceReceiver()
		{

		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			isAutoPlayEnabled();
		}
	}

	/**
	 * Redraws the controls from the service. Without the service, or while it holds another
	 * playlist, the seek bar is disabled and reset and the title shows no_track. Otherwise the
	 * seek range becomes the track duration, the times are formatted, and progressUpdater starts
	 * while playing.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// A layout without a seek bar skips the whole redraw.
		if ( seekBar != null ) {
			// Check whether the service is playing this activity's playlist.
			if ( audioService == null || !this.isCurrentPlaylistPlaying() ) {
				// Disable the seek bar and clear its progress.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Enable the seek bar.
				seekBar.setEnabled(true);

				// Check to see if the current track is ready to start playing.
				if ( audioService.hasTrack() ) {
					// The maximum is set before the progress, so the position is not clamped to a
					// previous, shorter range.
					seekBar.setMax(audioService.getDuration());

					// Update the now playing information.
					if ( trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)) ) {
						// An existing title, such as an error or stream text, is kept unless it is
						// no_track or the view must be looked up again.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the time display.
					String strLabel;
					int curPosition = audioService.getPosition();
					if ( curPosition != -1 ) {
						seekBar.setProgress(curPosition);
						strLabel = TimeFormat.format(curPosition);
					} else {
						seekBar.setProgress(0);
						strLabel = "0:00";
					}
					setCurrentTimeText(strLabel);

					int nFullLength = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					strLabel = nFullLength != -1 ? TimeFormat.format(nFullLength) : "0:00";
					setTotalTimeText(strLabel);

					// Start updating the progress if audio is playing.
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Clear the seek bar's progress indicator.
					seekBar.setProgress(0);
				}

				// Set the seek bar to listen to change events.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only while this playlist is playing. The time
					// label follows the drag in either case.
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if ( fromUser && audioService != null ) {
							// Seek only when this playlist is playing.
							if ( Audio589949.this.isCurrentPlaylistPlaying() ) {
								audioService.seekTo(progress);
							}

							// Update the current time view.
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar ) { }

					@Override
					public void onStopTrackingTouch( SeekBar seekBar ) { }
				});

				// Update the displayed playing/paused state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	} // updatePlaybackUi

	/**
	 * Shows exactly one of the two buttons. Pause appears only when playing and the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();
		if (playButton==null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton==null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reacts to player broadcasts only while the service holds this playlist, so another
	 * playlist's events leave these controls unchanged. State changes also redraw the list so the
	 * row indicators follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive( Context context, Intent intent )
		{
			// The action is read before the playlist check, but nothing uses it until the check
			// passes.
			String actionName = intent.getAction();

			// Only handle messages while this activity's playlist is playing.
			if ( !isCurrentPlaylistPlaying() )
				return;

			// valueOf below throws if STATE is missing or is not a PlaybackState name.
			if ( "com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(actionName) ) {
				String trackState = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
				intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

				// Update the state of the controls.
				switch ( AudioService.PlaybackState.valueOf(trackState) ) {
					// Preparing already shows the pause button and sets the position to zero.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetTitleBlink();

						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();

						// Clear the track title unless it shows "no track".
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							// Clears a real title but keeps no_track, so a stopped player shows an
							// empty title line.
							setTrackTitle("");
						}
						break;

					// Playing does a full redraw, which also restarts progressUpdater.
					case Playing:
						isPlaybackDebugEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// Paused shows the play button and blinks the time label.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}

			} else if ( "com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(actionName) ) {
				// Update the seek bar progress if it exists.
				if ( seekBar != null ) {
					// Pushed positions are applied only while a seek bar is cached. Otherwise
					// nothing is drawn until updatePlaybackUi looks it up again.
					int seekPosition = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
					return;
				}
				isUiDebugEnabled();
			} else if ( "com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName) ) {
				isTextDebugEnabled();
				String trackTitle = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, non-empty text becomes
				// an empty title unless no_track is already shown.
				if ( trackTitle == null || trackTitle.length() == 0 ) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// While stopped the previous text is not shown.
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);

			} else if ( !"com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(actionName)
					&& "com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(actionName) ) {
				// TRACK_CHANGED needs no action here. ERROR shows its message in the title line
				// when the message is present.
				String errorMessageString = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
				if ( errorMessageString != null ) {
					setTrackTitle(errorMessageString);
				}
			}
		}
	}

	/**
	 * Bound in onStart and playTrackAt, and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder's reference and redraws the controls. It then
		// reconciles playlists with the service, plays any launch or first-track request, and
		// updates the shuffle and repeat indicators.
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// Get the service instance from the binder.
			ServiceBinder binder = (ServiceBinder) baseBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update the displayed audio playback state.
			updatePlaybackUi();
			isUiDebugEnabled();

			if ( audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
				startTitleBlink();
			}

			// Pass the playlist to the audio service.
			if ( playlist != null && audioService != null ) {
				Playlist playlistService = audioService.getPlaylist();
				// A non-empty service playlist that matches this one is adopted. An empty or
				// missing one is replaced by the activity's playlist, and a non-matching one is
				// left alone.
				if ( playlistService != null && playlistService.size() != 0 ) {
					// Adopt the service's copy of the same playlist.
					if ( playlist.matches(playlistService) ) {
						// From here the activity, the adapter and the service refer to the same
						// Playlist object.
						playlist = playlistService;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistService);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// Play a track requested at launch.
				if ( autoPlayTrackIndex >= 0 ) {
					// A launch-time request takes priority over the first-track request, and both
					// requests are cleared once one plays.
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstTrackPending = false;
				} else if ( playFirstTrackPending ) {
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}

			// Update the shuffle and repeat indicators.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag drops. audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			// Get the service instance from the binder.
			ServiceBinder binder = (ServiceBinder) baseBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Chooses the cache record file and preloads this screen's own cache file as soon as
			// the service connects.
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audio589949_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			pendingCacheRequest = null;
			isAutoPlayEnabled();
		}
	};

	/**
	 * Seeds the manager with an empty playlist carrying this screen's name, source, modes and
	 * owner, then starts EXPAND with the four resource array ids and the JSON file name, and asks
	 * it to save afterwards. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
	 * then or until an expansion error.
	 */
	private void expandPlaylist()
	{
		// Start the playlist manager intent.
		Context context = getApplicationContext();
		// Built with the application context, so the request is not tied to this activity
		// instance.
		Intent expandIntent = new Intent("com.elrizo.HindiSongsCollections.Audio589949.PlaylistManager.action.EXPAND", null, context, Audio589949_PlaylistManager.class);

		// Hand the playlist manager an empty playlist to expand.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio589949/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589949_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589949_track_files );
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589949_track_titles );
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589949_track_descriptions );
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589949_track_types );
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589949_playlist.json" );
		expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(expandIntent);

		startRefreshProgress();
	}

	// Permission request codes, also used as ringtone context menu groups.
	private static final int REQUEST_RINGTONE_TYPE_RINGTONE = 1;
	private static final int REQUEST_RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int REQUEST_RINGTONE_TYPE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids that onContextItemSelected switches on. Ringtone, notification and alarm share the
	 * values 1 to 3 with the REQUEST codes above, so each id must stay unique within this list.
	 */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_CLICK_TRACK   = 14;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_CACHE_STREAM  = 15;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_RESET_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_TRACK_MENU_CLEAR_TRACK_CACHE = 19;

	/**
	 * Ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Track index to play once the service is connected.
	private int autoPlayTrackIndex = -1;

	private View trackInfoView;

	private AudioCacheController pendingCacheRequest;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Track the current display rotation
	private int lastDisplayRotation = -1;

	/**
	 * Present only when needRefreshAction kept the item. While it is null, progress requests are
	 * held in refreshInProgress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 until onCreate resolves the default label id.
	 */
	int fallbackLabelResId = -1;

	// Last stream URL whose HTML could not be used.
	volatile String lastBadHtml;

	/**
	 * Chooses the active color from the accent. For -1 it uses the toolbar theme's primary text
	 * color, and keeps the previous color if no toolbar theme is set. The shuffle and repeat
	 * buttons start with the inactive color and the other controls use the active one.
	 */
	private void applyThemeColors(int accentColor)
	{
		// Apply swatch indicator colors to own color state.
		if ( accentColor == -1 ) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				activeIndicatorColor = accentColor;
			}
		} else {
			activeIndicatorColor = accentColor;
		}

		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color when a toolbar theme exists.
		inactiveIndicatorColor = activeIndicatorColor;
		// Derive the inactive color from the toolbar_theme attribute.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), activeIndicatorColor);
		}

		// Update the play and pause buttons.
		ImageView view = (ImageView) findViewById(R.id.play);
		if ( view != null ) {
			view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if ( view != null ) {
			view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the track title.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if ( textView != null ) {
			textView.setTextColor(activeIndicatorColor);
		}

		// Update the current time.
		textView = (TextView) findViewById(R.id.time_current);
		if ( textView != null ) {
			textView.setTextColor(activeIndicatorColor);
		}

		// Update the prev button.
		view = (ImageView) findViewById(R.id.prev);
		if ( view != null ) {
			view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the next button.
		view = (ImageView) findViewById(R.id.next);
		if ( view != null ) {
			view.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the shuffle indicator.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( view != null ) {
			view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the repeat indicator.
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if ( view != null ) {
			view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Update the total time.
		textView = (TextView) findViewById(R.id.time_total);
		if ( textView != null ) {
			textView.setTextColor(activeIndicatorColor);
		}
	}

	/**
	 * Explains the need first. OK opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS, and onActivityResult resumes the remembered request. Any other
	 * button or a cancel forgets it.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the grant
								// screen for this app.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and for the ringtone type that the device reports a phone
	 * type. Each failure shows a toast and returns, and only then does SetRingtoneService receive
	 * the item, folder and type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if ( !isExternalStorageMounted() ) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if ( playlist == null ) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Example: an index of -1, as left by a cleared pending request, fails isValidIndex and
		// shows error_could_not_get_selected_item.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if ( item == null ) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if ( item.type.isLiveStream() ) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are still allowed on devices with no phone type. Only the
		// ringtone type is refused.
		if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The result arrives as a RINGTONE_SET or ERROR broadcast, which SetRingtoneReceiver is
		// registered for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setTotalTimeText(String text)
	{
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The view is looked up on first use, and a layout without it is tolerated. progressUpdater
	 * and the receivers call this for every time update.
	 */
	private void setCurrentTimeText(String text)
	{
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no view exists, so saved state and the no_track checks still
	 * see the latest title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the refresh item's action view when it exists. Otherwise it records the request in
	 * refreshInProgress so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// Start once the menu item exists.
			pending = true;
		}
		refreshInProgress = pending;
	}

	/**
	 * Collapses the action view if it exists and always clears the deferred request.
	 */
	private void stopRefreshProgress()
	{
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	// Aligns the given playlist's current track with the service and hands it over.
	private void transferPlaylistToService(Playlist newPlaylist)
	{
		// When the service holds a different playlist object that matches the new one, the
		// service's current track is located in the new playlist and made current. Playback state
		// is copied whenever the service had a playlist, and the new playlist is installed except
		// when the match check fails.
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				if ( !servicePlaylist.isSameAs(playlist) ) {
					// A service holding an unrelated playlist is left alone, and nothing is handed
					// over.
					if ( !servicePlaylist.matches(newPlaylist) ) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service playlist's current index is used only if it points at the item
					// actually playing. Otherwise that item is looked up in the new playlist,
					// first as an item and then by URI, and -1 results if neither is found.
					if ( trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
						AudioItem trackAudio = audioService.getCurrentItem();
						if ( trackAudio != null ) {
							trackIndex = newPlaylist.indexOf(trackAudio);
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri(trackAudio.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex(trackIndex) ) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied so the list shows the service's playing or paused state for the new
				// playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or with an empty name. Otherwise it checks that a file exists
	 * at the path the service resolves for that name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}

	private static boolean isPlaybackDebugEnabled()
	{
		return true;
	}

	private static boolean isUiDebugEnabled()
	{
		return false;
	}

	private static boolean isTextDebugEnabled()
	{
		return true;
	}

	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

}
