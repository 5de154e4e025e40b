/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * passes playback to a bound AudioService and downloads to AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded or expanded by Audio589953_PlaylistManager,
 * which hands it back through a static slot and announces it with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds the audio service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so these calls come in pairs.
 * Service broadcasts and a one-second progress poll keep the seek bar, time texts and play/pause
 * buttons in step. Shuffle and repeat choices are kept in SharedPreferences and copied onto both
 * the local and the service playlist. Setting a track as a ringtone first goes through the
 * write-settings screen and the storage permission, then hands off to SetRingtoneService.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio589953 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	private AudioService audioService;

	private AudioCacheService cacheService;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

	/**
	 * -1 means not resolved yet; onCreate fills it once from AppLabels, and both share paths use
	 * the label as the last fallback text.
	 */
	int fallbackLabelResId = -1;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;

	/**
	 * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, matching
	 * the context menu group ids; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Track index that goes with permissionRequestCode; both are set together and reset to -1
	 * together once a permission step ends, whether granted, denied or cancelled.
	 */
	private int pendingTrackIndex = -1;

	private int toolbarColor;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a quick run of shuffle or repeat messages replaces the
	 * text shown instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Colour for the play, pause, previous and next icons and for the title and time texts;
	 * applyThemeColors recomputes it from the theme or the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Colour for the shuffle and repeat indicators in their off state; applyThemeColors starts it
	 * from accentColor and blends it with the toolbar theme when one is set.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop, which is
	 * when audioService comes from a live connection.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound;

	/**
	 * Marks that bindService was called, so onStart does not bind twice while the connection is
	 * still pending and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindRequested = false;

	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; a switched-off
	 * action is neither offered nor carried out.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	/**
	 * Controls the toolbar share action only; when false onCreateOptionsMenu removes the item from
	 * the menu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink timer applies on its next tick; it flips on every tick, so the
	 * current-time text shows and hides in turn.
	 */
	private boolean textBlinkVisible = false;

	/**
	 * Created with the activity, so runnables posted here run on the thread that created it;
	 * showTrackInfo and the track-info failure paths use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none. onServiceConnected or refreshPlaylistView uses it once, whichever first has both a
	 * playlist and the service, and then resets it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Playlist shown in the list. onServiceConnected may swap it for the service's own instance
	 * when the two match, and PlaylistManagerReceiver replaces it with each loaded or expanded
	 * playlist.
	 */
	private Playlist playlist;

	private AudioCacheController cacheController;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated in onCreateDialog(2) and kept, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Looked up again by each updateSeekBar call and set to null in onStop, so a stale view is not
	 * used after the activity comes back.
	 */
	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView trackTitleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Whether the options menu keeps the refresh item; it is true when the playlist is expandable
	 * and survives recreation through the saved state.
	 */
	private boolean refreshNeeded;

	/**
	 * Null whenever the refresh item was removed or the menu has not been created yet;
	 * showRefreshProgress and hideRefreshProgress only act when it is set.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu shows
	 * the progress once the item is there, and the flag is saved across recreation.
	 */
	private boolean progressPending;

	/**
	 * True when the resource arrays describe tracks that the playlist manager has to expand; this
	 * decides between loading through the manager and building the playlist directly.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean configChanging;

	/**
	 * True while the track info dialog (id 2) is open; it is saved so the dialog state survives
	 * recreation, and while it is true onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	private boolean pendingAutoPlay;

	/**
	 * Text for the track info dialog; onPrepareDialog hides the heading, line and text of every
	 * section whose value is null or empty. All of these are saved and restored with the activity.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll of the info dialog, read from the live view on save and reapplied after the
	 * description text has been laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is open; it is saved as a
	 * parcelable, so after recreation onPrepareDialog(3) can start the fetch again.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Fetch now running; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Uri that isNewBadHtml compares against; a live stream whose uri equals it skips the remote
	 * fetch and shows empty stream info. Being volatile, a write from any thread is seen by the
	 * next read.
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is the service's ServiceBinder; its reference may give back null, so
			// audioService is checked before any use below.
			ServiceBinder service = (ServiceBinder)binder;
			audioService = (AudioService)service.serviceReference.get();
			serviceBound = true;

			// Runs even when the reference is null; updateSeekBar then shows the idle state.
			updateSeekBar();

			if(audioService != null) {
				// A paused service still holding our playlist brings back the blinking
				// current-time text that shows the paused state.
				if(isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no tracks adopts this playlist without starting playback; if the
				// service already holds a matching playlist, its instance replaces ours so both
				// share one current index and one playback state.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// Nothing playing now, so point service
					// to the playlist we're using
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.matches(servicePlaylist)) {
					// Pointing to the same playlist, so
					// use the running one
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter must point at the same instance, or the list would show the
					// highlight and state of the playlist just dropped.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the launching intent wins over pendingAutoPlay; both are
				// cleared, so autoplay happens at most once per connection.
				if(autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Indicators are drawn again now that the service's modes can serve as a fallback in
			// getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder service = (ServiceBinder)binder;
			// Fills the cache fields as soon as the connection arrives; cacheService stays null
			// until then, so every caller falls back to starting AudioCacheService with an intent.
			cacheService = (AudioCacheService)service.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Audio589953_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Polls the service once a second while it is playing; once isPlaying returns false it stops
	 * rescheduling itself, and updateSeekBar starts it again later.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if(audioService == null) {
				return;
			}

			if(seekBar != null) {
				int position = audioService.getPosition();

				// A position of -1 means the service has none to report, so the text shows 0:00
				// instead of a formatted time.
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Each tick of the timer flips the current-time text between visible and invisible; it is
	 * started on pause and stopped by stopBlinking, which also leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if(currentTimeView != null) {
				if(textBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589953_activity_title);

		// Music controls are inflated from a stub; setting NO_ID keeps the inflated root's own id
		// rather than giving it the stub's, and an inflate that yields null hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control may be missing from the layout, so each one is null-checked; all of them
		// go to onClick, which tells them apart by view id.
		playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only resolved when still -1, so a value already set is kept.
		if(fallbackLabelResId == -1) {
			fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
		}

		// True when a track info fetch was running at recreation; like an open info dialog, it
		// makes the playlist load below use a maximum age of 0 instead of one day.
		boolean restoringTrack = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState, including the "LastBad7Html"
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null) {
				restoringTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored now-playing or error text back before the service connects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle the playlist is loaded or built now; when it is busy loading or
		// expanding, only the flags are set and the playlist arrives later through
		// PlaylistManagerReceiver once onStart has registered it.
		if(!Audio589953_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio589953_track_types,
					R.array.Audio589953_track_files);

			if(playlistExpandable) {
				refreshNeeded = true;

				long maxAge = 0;

				if(!showingTrackInfo && !restoringTrack) {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age to
					// the manager's load.
					maxAge = 24 * 60 * 60 * 1000;
				}

				startPlaylistLoad(maxAge);
			} else {
				// Plain resource tracks need no expansion, so the playlist is built at once with
				// the stored shuffle and repeat modes and shown straight away.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio589953/playlist_5";
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Audio589953_track_files,
						R.array.Audio589953_track_titles,
						R.array.Audio589953_track_descriptions,
						R.array.Audio589953_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the expandable flag is worked out again; after recreation the
			// restored values are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio589953_track_types,
						R.array.Audio589953_track_files);

				refreshNeeded = playlistExpandable;
			}

			if(Audio589953_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys now adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme, since no swatch has
		// arrived yet.
		applyThemeColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind passes the START action with player type 0; the connection callback fills
		// audioService later, so nothing here may rely on it.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intentBind = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null,
					this, AudioService.class);
			intentBind.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
			bindService(intentBind, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when null and is unregistered and set to null in
		// onStop, so every registration has exactly one matching unregister.
		if(audioServiceReceiver == null) {
			IntentFilter filterAudioService = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
			filterAudioService.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filterAudioService.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
			filterAudioService.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
			filterAudioService.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
			filterAudioService.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filterAudioService);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filterRingtone = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
			filterRingtone.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
			filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filterPlaylist = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filterPlaylist.addAction("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filterPlaylist.addAction("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filterPlaylist.addAction("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filterPlaylist.addAction("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.ERROR");
			filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
			}
		}

		// Shows the idle state until the service connects, or the live state when it is already
		// bound.
		updateSeekBar();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is only written when present; restoring reads null otherwise.
		if(pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is read from the live dialog only while it is open; otherwise no value is saved
		// and onCreate restores 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// A swatch equal to 0xffffffff leaves toolbarColor and the controls background unchanged,
		// but the text colour is still applied.
		if(swatch != 0xffffffff) {
			toolbarColor = swatch;
			LinearLayout layoutMusicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(layoutMusicControls != null) {
				layoutMusicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list scroll, playback state and current track in this activity's preferences
		// so restoreListPosition can scroll back.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Expandable playlists are saved to JSON on stop unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio589953_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the connection is still pending, so the bind made in onStart or
		// playTrackAt is always released.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again.
		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled and the pending item dropped before the activity goes away.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;

		// Stops the blink timer so it does not keep toggling views of this activity after
		// destruction.
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Coming back to an expandable playlist: EXPANDED in the manager triggers another
		// expansion, SAVED reloads the JSON with a one-day maximum age.
		if(playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio589953_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen
		if(requestCode == 50) {
			if(canWriteSettings()) {
				// Back from the write-settings screen with access granted, the stored request goes
				// on to the storage permission check; without access the pending request is
				// dropped.
				if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are those passed by setRingtoneWithPermission and map to the
		// ringtone, notification and alarm types; a denied request only clears the pending state.
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Cleared after every result, including codes handed to the superclass.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, the share item is always shown in the toolbar with its icon; otherwise
		// it is removed.
		if(shareMenuEnabled) {
			// Handle action bar items
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a progress request that came
		// before the menu existed is shown now.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Checks the submenu child that matches the stored mode: SEQUENTIAL checks "off",
				// every other mode checks "on".
				int shuffleCode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleChild = submenu.findItem(shuffleCode);
				if(shuffleChild != null) {
					shuffleChild.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to "off" before the switch maps the stored repeat mode to its submenu
				// item.
				int repeatCode = R.id.repeat_mode_off;

				switch(repeatMode) {
					case OFF: {
						repeatCode = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						repeatCode = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						repeatCode = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem repeatChild = submenu.findItem(repeatCode);
				if(repeatChild != null) {
					repeatChild.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave hadAction false are also offered to the superclass.
		boolean hadAction = true;

		switch(item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved first, because the expanded playlist will replace
				// the list contents.
				saveListPosition();

				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				break;
			}

			// Share text comes from the service when it has a track: "listening_to" with the
			// now-playing text, then a space and the item's uri when shareable. For example
			// now-playing "Song" and a shareable uri give the formatted "Song" plus " " and the
			// uri.
			case R.id.share: {
				String shareText = "";

				if(audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();

					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if(currentItem != null) {
						if(currentItem.hasShareableUri()) {
							if(shareText.length() > 0) {
								shareText += " ";
							}

							shareText += currentItem.uri;
						}
					}
				} else {
					// Without a service track, the current item of the local playlist is described
					// instead.
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}
				}

				// Falls back to "listening to" plus the app label when nothing else gave any text.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				break;
			}

			// Shuffle choices go straight to setShuffleMode without a toast; hadAction is false,
			// so the superclass also sees the item.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				hadAction = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				hadAction = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat is only changed when a playlist exists; without one the item goes on to
				// the superclass.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					break;
				}

				hadAction = false;
				break;
			}

			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					break;
				}

				hadAction = false;
				break;
			}


			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					break;
				}

				hadAction = false;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop: {
				// Stop is sent as a start command with the service's own stop action, so it needs
				// a connected service to know the action and class.
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			}

			default: {
				hadAction = false;
				break;
			}
		}

		if(!hadAction) {
			hadAction = super.onOptionsItemSelected(item);
		}

		return (hadAction);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;

		// onCreateContextMenu stores the track index as the item id; -1 means no track, so the
		// superclass handles it.
		int index = item.getItemId();
		if(index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			// The group id chooses the action and the item id is the track index, as described for
			// each case below.
			switch(item.getGroupId()) {
				case 11: { // Download, then play when cached
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							// Only cacheable, non-live items are downloaded; others are ignored
							// without a message but still count as handled.
							if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Builds a play command that fires when the download finishes; it
								// names the track, the playlist id, the manager's action prefix
								// and a pending load of the saved JSON, each PendingIntent with
								// its own request code.
								int playAutoRequestCode = RequestCodeGenerator.next();
								Playlist playPlaylist = playlist;
								String playTitle = audioItem.title;
								Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
								if(playPlaylist != null) {
									playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID",
											playPlaylist.id);
								}
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX",
										Audio589953_PlaylistManager.getActionPrefix());
								if(playTitle != null && !playTitle.isEmpty()) {
									playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", playTitle);
								}
								Intent loadIntent = Audio589953_PlaylistManager.createLoadIntent(this,
										"Audio589953_playlist.json");
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
								PendingIntent playWhenCached = PendingIntent.getService(this, playAutoRequestCode,
										playIntent, 0);
								if(playWhenCached != null) {
									// A connected cache service is called directly; otherwise the
									// same request goes to AudioCacheService as a DOWNLOAD intent
									// carrying the uri, the autoplay flag and the play
									// PendingIntent.
									if(cacheService != null) {
										cacheService.download(audioItem.uri, false, true,
												playWhenCached);
									} else {
										Intent cacheIntent =
												new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
														getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT",
												playWhenCached);
										startService(cacheIntent);
									}

									getEventPrefix();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					// Marked handled even when nothing was done, so the superclass never receives
					// these groups.
					handled = true;
					break;
				}

				case 12: { // Download only
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Download only: direct call with defaults when bound, otherwise a
								// DOWNLOAD intent with autoplay set to false.
								if(cacheService != null) {
									cacheService.downloadWithDefaults(audioItem.uri);
								} else {
									Intent cacheIntent =
											new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					handled = true;
					break;
				}

				case 13: { // Cancel download
					// Cancel works only through a connected cache service; with none it does
					// nothing.
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				}

				case 19: { // Delete download
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							// Delete goes through the bound service, or through a DELETE intent
							// with the uri when none is bound.
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent =
										new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				}

				case 14:
				case 15: { // Play
					playTrackAt(index);

					getEventPrefix();
					getActivityTitleForAnalytics();

					handled = true;
					break;
				}

				// Stores the item and opens the progress dialog; onPrepareDialog(3) then starts
				// the fetch for pendingInfoItem.
				case 6: { // Track info
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							pendingInfoItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}

				case 17: { // Stop playback
					// Stop and pause only act when the service holds our playlist and the chosen
					// index is its current track; for any other row they do nothing.
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				}

				case 16: { // Pause playback
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				}

				case 18: { // Restart playback
					if(audioService != null && playlist != null) {
						boolean modified = false;

						// For the current track the service seeks to 0 and the stored progress is
						// reset; for other tracks only the stored progress is reset, which needs
						// the cache service. The list is redrawn when either happened.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if(cacheService != null) {
								cacheService.setItemProgress(
										playlist.getUri(index),
										0);
							}

							modified = true;
						} else if(cacheService != null) {
							cacheService.setItemProgress(
									playlist.getUri(index),
									0);

							modified = true;
						}

						if(modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}

				case 1: { // Set as ringtone
					if(ringtoneEnabled) {
						// With write-settings access the storage permission step follows; without
						// it the user is sent to the settings screen first. The request code
						// equals the group id.
						if(canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					handled = true;
					break;
				}

				case 2: { // Set as notification sound
					if(notificationEnabled) {
						if(canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					handled = true;
					break;
				}

				case 3: { // Set as alarm sound
					if(alarmEnabled) {
						if(canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					handled = true;
					break;
				}

				case 4: { // Share
					if(shareEnabled) {
						Intent shareIntent = null;
						String shareText;

						// Share builds text for the chosen row only; a missing playlist or item
						// shows an error toast and starts no activity.
						if(playlist != null) {
							AudioItem shareItem = playlist.getItem(index);
							if(shareItem != null) {
								shareText = describeItem(shareItem);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppLabels.getLabel(this, fallbackLabelResId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}

				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return (handled);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the
		// info is fetched.
		switch(id) {
			case 2: { // Track info
				// The view is kept in a field so onPrepareDialog can fill it each time it is
				// shown.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear showingTrackInfo, so a recreated
								// activity will not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: { // Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
				         @Override
				         public void onCancel(DialogInterface dialog)
							{
					         // Cancelling the progress stops the fetch and removes the dialog, so
					         // the next request builds a fresh one.
					         if(trackInfoTask != null) {
						         trackInfoTask.cancel(true);
						         trackInfoTask = null;
						         pendingInfoItem = null;
						         removeDialog(3);
					         }
				         }
			         }
				);
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs every time a dialog is shown; for dialog 2 it fills each section from the track
		// info fields, and for dialog 3 it starts the fetch.
		if(id == 2) {
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(title != null) {
					// A null or empty title shows the track_has_no_title text instead.
					String displayTitle =
							(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
									getString(R.string.track_has_no_title) : trackInfoTitle);
					title.setText(displayTitle);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section shows its heading, divider line and text only when its value is
				// non-empty, and hides all three with GONE otherwise; album, year, stream status
				// and description below follow the same rule.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Shoutcast data
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Scrolling is posted so it runs after the new description text has
							// been laid out; scrolling before layout could not reach the restored
							// offset.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}

					if(line != null) {
						line.setVisibility(View.GONE);
					}

					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Without a pending item an error toast is posted instead.
			final AudioItem item = pendingInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					// Live streams fetch remote stream info unless their uri equals lastBadHtml,
					// in which case empty info is shown at once.
					if(isNewBadHtml(item.uri)) {
						pendingInfoItem = item;

						Audio589953ItemLoadListener listener = new Audio589953ItemLoadListener(this, item);

						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingInfoItem = item;

					Audio589953TrackInfoListener listener = new Audio589953TrackInfoListener(this, item);

					// Asset tracks are opened from the APK assets; the uri is put under the
					// playlist folder, or under "Audio589953/playlist_5" without a playlist, so
					// "a.mp3" becomes "Audio589953/playlist_5/a.mp3".
					if(item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String path = item.uri;

							String folder = playlist != null ? playlist.folder : "Audio589953/playlist_5";
							if(folder != null && !("".equals(folder))) {
								path = folder + "/" + path;
							}

							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if(handler != null) {
								handler.post(new Audio589953TrackFallbackTask(this, item));
							}
						}
					} else {
						// Every other track gets its info from its uri in a background task.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if(handler != null) {
				handler.post(new Audio589953TrackErrorToastTask(this));
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio589953_activity_title));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void onClick(View view)
	{
		if(view == null) {
			return;
		}

		int id = view.getId();
		if(id == R.id.play) {
			// Play points the service at our playlist and sends the play action with the
			// playlist's current index, or 0 when there is no playlist; nothing happens while the
			// service is not connected.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent playIntent =
						new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
				playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX",
						(playlist == null ? 0 : playlist.getCurrentIndex()));
				playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			// When the service plays our playlist, previous and next go to the service; otherwise
			// they only move the local current index and redraw the list.
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass()));
			} else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.next) {
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			} else {
				if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if(id == R.id.indicator_shuffle) {
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Shift state to the right
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			switch(repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(final int index)
	{
		// Negative indexes come from rows with no track and are ignored.
		if(index < 0) {
			return;
		}

		playTrackAt(index);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		// No menu is built for an invalid index; the index becomes each item's id so
		// onContextItemSelected can find the track.
		if(playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		final AudioItem item = playlist.getItem(index);

		// Menu group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share
		if(item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone; devices without telephony get only notification,
		// alarm and share.
		if(ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0,
					R.string.audio_context_menu_ringtone);
		}

		if(notificationEnabled) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if(alarmEnabled) {
			menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled) {
			menu.add(4, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up each time, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if(seekBar != null) {
			// The bar is enabled only while the service holds our playlist; otherwise it shows the
			// idle state with 0:00 times and the no_track title.
			if(audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					// The bar range is the track duration, so progress values are in the same
					// units as getPosition.
					seekBar.setMax(audioService.getDuration());

					// The service's text only replaces a missing or placeholder title, so an error
					// message set earlier stays visible.
					if(trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if(position != -1) {
						seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					time = (duration != -1 ? TimeFormat.format(duration) : "0:00");
					setTotalTimeText(time);

					if(audioService.isPlaying()) {
						// Starts the one-second poll; progressUpdater keeps it going only while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; dragging seeks only while our playlist
				// plays, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Nothing to do
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				// The list is redrawn so no row keeps a playing highlight.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// "Playing" here means the service holds a playlist matching ours, whatever its playback
		// state.
		boolean isPlaying = false;

		if(audioService != null && playlist != null) {
			isPlaying = playlist.matches(audioService.getPlaylist());
		}

		return (isPlaying);
	}

	private void setTrackTitle(String titleText)
	{
		// Stored before the view check, so the text is saved in the instance state even when the
		// view is missing.
		statusText = titleText;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if(totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void stopBlinking()
	{
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing is shown only when the service also plays our playlist; exactly one of play and
		// pause is then visible.
		if(isPlaying && isPlayingPlaylist()) {
			isPlaying = true;
		} else {
			isPlaying = false;
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static String getEventPrefix()
	{
		// Gives "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}


	private void showRefreshProgress()
	{
		// Without the menu item the request is deferred through progressPending, which
		// onCreateOptionsMenu reads.
		boolean needDeferred = true;

		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needDeferred = false;
		}

		progressPending = needDeferred;
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressPending = false;
	}

	private SharedPreferences getPrefs()
	{
		// Private file for the shuffle and repeat modes, separate from getPreferences used for the
		// list position.
		return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// Defaults to SEQUENTIAL, so the mode is never null here; a stored name that is no
			// enum constant makes valueOf throw IllegalArgumentException.
			String code = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(code);
		}

		return (mode);
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String code = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(code);
		}

		return (mode);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleModePref();

		// With no stored preference, the mode comes from the local playlist, then the service, and
		// is SEQUENTIAL when neither exists.
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// If all else fails, just set to sequential
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatModePref();

		// Same fallback order as getShuffleMode, ending at OFF.
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				// If all else fails, just set to no repeat
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return (mode);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE disables ringtone features.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean canWriteSettings()
	{
		boolean granted;

		// From Android M on, writing system settings needs the user's grant; older versions always
		// allow it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		} else {
			granted = true;
		}

		return (granted);
	}

	private void playTrackAt(int index)
	{
		// The current index is set first, so the list and the service agree on the track even when
		// no play command follows.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}

		// Play is sent only when the adapter has an item at the index and the service is
		// connected; the service gets our playlist and the index in the intent.
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// When not yet bound, the play intent is also used to bind; otherwise the seek bar is
			// refreshed right away.
			if(!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void applyThemeColors(int swatchTextColor)
	{
		// -1 means no swatch: the accent becomes the toolbar theme's primary text colour when a
		// theme is set, otherwise the current accent stays. A swatch text colour is used as given.
		if(swatchTextColor == -1) {
			// If the user specifies a toolbar theme, use the contrast
			// of the primary color as the accent color
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				android.content.res.Resources.Theme themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
				accentColor = ThemeUtils.getPrimaryTextColor(themeStyle);
			}
		} else {
			accentColor = swatchTextColor;
		}

		tintColor = accentColor;

		// But if it specifies a toolbar theme, blend
		// its style with the accent color to tint
		// the indicator buttons
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeAttr != 0) {
			android.content.res.Resources.Theme themeStyle = ThemeUtils.getThemeStyle(this, themeAttr);
			tintColor = ThemeUtils.getSecondaryTextColor(themeStyle, accentColor);
		}

		ImageView imagePlay = (ImageView)findViewById(R.id.play);
		if(imagePlay != null) {
			imagePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imagePause = (ImageView)findViewById(R.id.pause);
		if(imagePause != null) {
			imagePause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textTrackTitle = (TextView)findViewById(R.id.track_title);
		if(textTrackTitle != null) {
			textTrackTitle.setTextColor(accentColor);
		}

		TextView textCurrentTime = (TextView)findViewById(R.id.time_current);
		if(textCurrentTime != null) {
			textCurrentTime.setTextColor(accentColor);
		}

		ImageView imagePrev = (ImageView)findViewById(R.id.prev);
		if(imagePrev != null) {
			imagePrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageNext = (ImageView)findViewById(R.id.next);
		if(imageNext != null) {
			imageNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageIndicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageIndicatorShuffle != null) {
			imageIndicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageIndicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageIndicatorRepeat != null) {
			imageIndicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textTotalTime = (TextView)findViewById(R.id.time_total);
		if(textTotalTime != null) {
			textTotalTime.setTextColor(accentColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			int color;

			// SHUFFLE is drawn in the accent colour and SEQUENTIAL in the tint colour, both with
			// the shuffle icon.
			switch(shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}

				case SHUFFLE: {
					color = accentColor;
					break;
				}

				default: {
					imageButton.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			int color;

			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the
			// accent colour and OFF in the tint, since the filter after the switch is applied
			// last.
			switch(repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = R.attr.colorPrimary;
					color = ThemeUtils.resolveColor(this, color);
					imageView.setColorFilter(color);
					color = accentColor;
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		// Switching shuffle on reshuffles the local playlist; switching it off only changes the
		// mode.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// The service's playlist is reshuffled only when there is no local playlist or it holds
		// other tracks, so a list shared with ours is not shuffled a second time.
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean doShuffle = false;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					if(!servicePlaylist.hasSameTracks(playlist)) {
						doShuffle = true;
					}
				} else {
					doShuffle = true;
				}
			}

			if(doShuffle) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes the mode at once, so the next getShuffleMode call reads it back.
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and get no toast; the indicator buttons pass text.
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service gets the mode through its own setter, while the local playlist gets it
		// through its field.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0) {
			// The toast is made once with empty text and then only has its text changed.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.SAVE", null, this,
				Audio589953_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589953_playlist.json");
		// The playlist goes to the manager through its static slot; the intent only carries the
		// file name.
		Audio589953_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Points the audio service at the given playlist, keeping the
	// current track when the service already plays a matching one
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// When the service plays another playlist instance, the new one is adopted only if
				// it matches; then the service's current item is located in it, first by the
				// service's own index, then by item, then by uri.
				if(!servicePlaylist.isSameAs(playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 (not found) leaves the new playlist's current index as it
					// was.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so the list shows whether
				// the track is playing or paused.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached also when the service has no playlist, which then simply adopts the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshPlaylistView()
	{
		if(recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click and context-menu listener; later
		// calls only swap its playlist.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio589953));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Autoplay starts only when the service is stopped, or paused on a different playlist; in
		// every other case the request is still used up.
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			} else if(pendingAutoPlay) {
				boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// Without any autoplay request pendingAutoPlay is left as it is.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	private void saveListPosition()
	{
		// Not recyclerView.getFirstVisiblePosition(), because that's for ListView
		if(layoutManager == null) {
			return;
		}

		// -1 means no row is fully visible, which is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);

				// Playback state and current track are stored with the scroll position, taken from
				// the playlist at pause time.
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// Defaults to 0, so a first start shows the top of the list.
			int listIndex = prefs.getInt("listIndex", 0);

			// Instead of recyclerView.setSelection(listIndex),
			// which is for ListView
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Package-level helpers let the listener and task classes reach this activity's private
	 * members; the setters give back the value they store.
	 */
	static void showStreamInfo(Audio589953 audio, AudioItem item, StreamInfo streamInfo)
	{
		audio.showTrackInfo(item, streamInfo);
	}

	static int resetTrackInfoScroll(Audio589953 audio)
	{
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Audio589953 audio)
	{
		audio.pendingInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio589953 audio)
	{
		audio.trackInfoTask = null;
		return null;
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Pending state is cleared at once; the dialog work is posted so it runs on the handler's
		// thread even when called from a background callback.
		pendingInfoItem = null;
		trackInfoTask = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens.
					removeDialog(3);

					// Missing or empty stream info shows only the item's title and description,
					// with every other section empty and therefore hidden.
					if(streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					} else {
						String newline = System.getProperty("line.separator");

						String serviceTitle = streamInfo.getSongTitle();
						// A non-empty stream song title goes under the item title after a blank
						// line, for example "Radio" plus two line separators plus "Song".
						if(serviceTitle.length() > 0) {
							trackInfoTitle = item.title;
							trackInfoTitle += newline + newline;
							trackInfoTitle += serviceTitle;
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";

						String shoutcastInfo = "";

						// Stream status lines: online or offline, then current and unique
						// listeners, peak, maximum and bitrate, each separated by a line
						// separator.
						shoutcastInfo = getString((streamInfo.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastInfo += newline;

						shoutcastInfo += getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
								streamInfo.uniqueListeners);
						shoutcastInfo += newline;

						shoutcastInfo += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
						shoutcastInfo += newline;

						shoutcastInfo += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						shoutcastInfo += newline;

						shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);

						trackInfoShoutcast = shoutcastInfo;
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
					}

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		// The request is stored so onActivityResult can continue it after the user returns from
		// the settings screen.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// OK opens the system write-settings screen for this package with request
						// code 50, which onActivityResult checks; cancel, neutral or dismissing
						// drops the request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}

					default:
					case DialogInterface.BUTTON_NEUTRAL: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener alertCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, rationaleListener, alertCancelListener);
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener rationaleListener,
	                                  DialogInterface.OnCancelListener alertCancelListener)
	{
		// One listener serves both buttons and tells them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, rationaleListener)
		.setNegativeButton(android.R.string.cancel, rationaleListener)
		.setOnCancelListener(alertCancelListener)
		.create().show();
	}

	private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
	{
		// Stored so onRequestPermissionsResult can finish the request after the system dialog.
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission, either a rationale dialog or the system request follows,
		// using the ringtone request code; with it, the tone is set now.
		if(android.support.v4.content.ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio589953.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
							case DialogInterface.BUTTON_NEUTRAL: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener alertCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, rationaleListener, alertCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch(requestCode) {
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared only on the direct path; the other paths clear it in their callbacks.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int index, int type)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and a phone for the ringtone type; each failure shows a toast naming the tone
		// type.
		if(!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null) {
			AudioItem item = null;

			if(playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if(item != null) {
				if(item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
					Toast.makeText(Audio589953.this, message, Toast.LENGTH_LONG).show();
				} else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio589953.this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					// SetRingtoneService gets the item, the playlist folder and the tone type; its
					// result broadcasts reach SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int type)
	{
		String label = "";
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}

			default: {
				// Any type other than ringtone, alarm or notification throws, so callers pass only
				// RingtoneManager's three types.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return(label);
	}

	private String describeItem(AudioItem item)
	{
		String text = "";

		if(item != null) {
			String title = item.title;

			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear   = (year != null && year.length() > 0);

				// Album, artist and year are added in brackets after the title in that order,
				// comma-separated, skipping empty ones: title "Song", album "Alb", artist "Art"
				// gives "Song (Alb, Art)".
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasArtist) {
						title += artist;
						if(hasYear) {
							title += ", " + year;
						}
					} else if(hasYear) {
						title += year;
					}
					title += ")";
				}

				text = title;

				// A shareable uri follows after a space; an item without a title is described by
				// its uri alone.
				if(item.hasShareableUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string; no text gives "", which callers
		// replace with the app label.
		return(text.length() > 0 ? getString(R.string.listening_to, text) : "");
	}

	private boolean isNewBadHtml(String url)
	{
		// A null url is never new; any other url is new unless it equals lastBadHtml.
		return(url != null && !url.equals(lastBadHtml));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays our playlist, so another playlist's
			// events do not change this screen.
			if(!isPlayingPlaylist()) {
				return;
			}

			if("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
				// The state name is turned into the enum; a name that is no constant makes valueOf
				// throw.
				AudioService.PlaybackState stateChange =
						AudioService.PlaybackState.valueOf(stateName);
				switch(stateChange) {
					// Preparing shows the new title, the pause button and a 0:00 position before
					// playback starts.
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					// Playing refreshes the bar, which also restarts the one-second poll.
					case Playing: {
						updateSeekBar();

						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						if(blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					case Stopped: {
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped clears the title unless it already shows the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state change redraws the list so the row state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped, a title other than the
				// placeholder is cleared instead of updated.
				if(title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if(audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing at the moment
			} else if("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title.
				String errorMessage = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing
			} else if("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or one matching the old local list, so it follows the new one
				// afterwards.
				boolean serviceUsingNewList;

				if(audioService == null) {
					serviceUsingNewList = false;
				} else if(audioService.getPlaylist() == null) {
					serviceUsingNewList = true;
				} else {
					serviceUsingNewList = audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded playlist comes from the manager's static slot and takes the stored
				// shuffle and repeat modes before it is synced, shown and saved.
				Playlist newPlaylist = Audio589953_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if(serviceUsingNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service on the new playlist restarts the blinking time text.
					if(audioService != null && isPlayingPlaylist()) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the tracks are expanded from the resource
				// arrays.
				expandPlaylist();
			} else if("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving here, and the refresh progress is hidden at
				// the end.
				boolean serviceUsingNewList;

				if(audioService == null) {
					serviceUsingNewList = false;
				} else if(audioService.getPlaylist() == null) {
					serviceUsingNewList = true;
				} else {
					serviceUsingNewList = audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio589953_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(serviceUsingNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusCode =
						intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
				if(playlistStatusCode != null) {
					// Only ERROR_EXPANDING has an effect, hiding the refresh progress; other
					// statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusCode);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass over the playlist that brings the cache records in line with the files on
	 * disk and with the service's playback, and redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * through it.
		 */
		Audio589953 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean modified = false;

			// Avoid going through the lists
			// if we don't have the preconditions
			if(activity.playlist != null && activity.cacheService != null) {
				boolean cacheReadable = NetworkUtils.isCacheAvailable();
				boolean cacheWritable = NetworkUtils.isCacheWritable();

				if(activity.audioService != null) {
					// Items not in the service's playlist are compared with an empty item for the
					// current-track test.
					boolean isPlaying =
							activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int downloadSize = activity.playlist.size();

					// The loop checks for cancellation before every item, so onStop can end it
					// early.
					for(int downloadIndex = 0; downloadIndex < downloadSize &&
							!isCancelled(); ++downloadIndex) {
						AudioItem downloadItem = activity.playlist.getItem(downloadIndex);
						if(downloadItem != null) {
							String from = downloadItem.uri;
							boolean isCurrentItem = downloadItem.isSameTrack(currentItem);

							if(activity.cacheService.isItemTracked(from)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(from);

								// A cached record whose file is gone is unmarked; a DOWNLOADED
								// record is marked cached when its file exists and reset to NONE
								// when it does not.
								if(cacheItem.cached) {
									boolean hasFile = false;

									if(cacheReadable) {
										if(activity.cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
												File file = new File(cachePath);
												if(file.exists()) {
													hasFile = true;
												}
											}
										}
									}

									if(!hasFile) {
										activity.cacheService.setItemFlag(from, false);
										modified = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;

									if(cacheReadable) {
										if(activity.cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
												File file = new File(cachePath);
												if(file.exists()) {
													hasFile = true;
												}
											}
										}
									}

									if(hasFile) {
										activity.cacheService.setItemFlag(from, true);
									} else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued items start downloading when the cache is writable; a
								// record still PLAYING or STREAMING for a track that is not
								// current is set to STOPPED.
								if(cacheWritable && cacheState == CacheItem.CacheState.QUEUED) {
									if(downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
										activity.cacheService.downloadWithDefaults(downloadItem.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isPlaying || !isCurrentItem)) {
									activity.cacheService.setItemStatus(from, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(isPlaying && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(from, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(from, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; a cached record with its
					// file present and any other state leave the record as it is.
					int downloadSize = activity.playlist.size();
					for(int downloadIndex = 0; downloadIndex < downloadSize &&
							!isCancelled(); ++downloadIndex) {
						AudioItem downloadItem = activity.playlist.getItem(downloadIndex);
						if(downloadItem != null) {
							String from = downloadItem.uri;

							if(activity.cacheService.isItemTracked(from)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(from);

								if(cacheItem.cached) {
									boolean hasFile = false;

									if(cacheReadable) {
										if(activity.cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
												File file = new File(cachePath);
												if(file.exists()) {
													hasFile = true;
												}
											}
										}
									}

									if(!hasFile) {
										activity.cacheService.setItemFlag(from, false);
									} else {
										continue;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;

									if(cacheReadable) {
										if(activity.cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String cachePath = activity.cacheService.getItemPath(cacheItem.fileName);
												File file = new File(cachePath);
												if(file.exists()) {
													hasFile = true;
												}
											}
										}
									}

									if(hasFile) {
										activity.cacheService.setItemFlag(from, true);
									} else {
										activity.cacheService.setItemStatus(from, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								modified = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return (Boolean.valueOf(modified));
		}

		@Override
		protected final void onPostExecute(Object modified)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if(!isCancelled() && (Boolean)modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	private void expandPlaylist()
	{
		boolean saveAfterExpanding = true;


		Intent intent = new Intent(
				"com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio589953_PlaylistManager.class);

		// An empty playlist with the stored modes is put in the manager's slot; the manager fills
		// it from the resource arrays named below and saves it to the JSON file when done.
		Playlist.PlaylistBuilder playlistBuilder =
				new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio589953/playlist_5";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();
		Audio589953_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio589953_track_files);
		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio589953_track_titles);

		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio589953_track_descriptions);
		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio589953_track_types);
		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME",
				"Audio589953_playlist.json");
		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				saveAfterExpanding);

		startService(intent);

		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		showRefreshProgress();
	}

	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Asks the manager to read the saved JSON no older than maxAgeMillis; the result returns
		// as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(
				"com.elrizo.HindiSongsCollections.Audio589953.PlaylistManager.action.LOAD",
				null,
				this,
				Audio589953_PlaylistManager.class);

		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME",
				"Audio589953_playlist.json");
		intent.putExtra(
				"com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(intent);
	}
}
