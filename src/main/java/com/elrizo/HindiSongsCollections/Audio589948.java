/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat requests to a bound AudioService through
 * startService intents. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time, title and button updates.
 * PlaylistManagerReceiver swaps in playlists that Audio589948_PlaylistManager loads or expands in
 * the background. onStart binds the service and registers the three receivers, and onStop undoes
 * both, so UI updates arrive only while the screen is visible. Context menu entries add track info
 * dialogs, cache downloads and setting a track as ringtone, notification or alarm sound behind
 * permission prompts, while shuffle and repeat modes are kept in SharedPreferences.
 */
package com.elrizo.HindiSongsCollections;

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

import com.elrizo.HindiSongsCollections.Playlist.AdvanceReason;
import com.elrizo.HindiSongsCollections.Playlist.PlaylistBuilder;
import com.elrizo.HindiSongsCollections.Playlist.RepeatMode;
import com.elrizo.HindiSongsCollections.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener for the control buttons and
 * the playlist adapter, so each handler below tells the source apart by view id, list position or
 * menu group id.
 */
public class Audio589948
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it about
	 * the "material" key.
	 */
	private static AndromoActivity.ReachabilityHelper reachabilityHelper = new AndromoActivity.ReachabilityHelper();
	private static boolean defaultEnabled = true;

	/**
	 * Obtained in onCreate; every receiver below is registered through it, so it only receives
	 * broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart tests for null to avoid registering
	 * twice, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A cache reconciliation task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set and cleared by cacheConnection as the cache service connects and disconnects.
	 */
	private boolean cacheBound;
	/**
	 * True when the playlist is built by the playlist manager's expand step instead of straight
	 * from resources; it is saved across recreation and decides whether onRestart reloads and
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	private int toolbarColor;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every control
	 * path checks it for null before sending a command.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * -1 means the fallback label has not been resolved yet; onCreate fills it once, and the share
	 * paths use it when no track text is available.
	 */
	int fallbackLabelResId = -1;

    /**
     * Together with pendingItemIndex this remembers which sound type and playlist position the
     * user chose while a permission prompt or the system settings screen is open; -1 in either
     * field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * The screen's playlist; onServiceConnected may replace it with the service's own instance
     * when the two match, so index and state changes are then shared.
     */
    private Playlist playlist;

	/**
	 * Read from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Asks for track 0 to start once both a playlist and the service are present; it is cleared as
	 * soon as that happens.
	 */
	private boolean pendingAutoPlay;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null when the refresh entry was removed from the menu or the menu has not been created yet;
	 * start and stop of the refresh progress go through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the progress once the item is created.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether the options menu keeps the refresh entry; it is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;

	private AudioCacheController pendingCacheRequest;

	/**
	 * True while the track info dialog (id 2) is on screen; the OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description in the track info dialog, saved so the dialog reopens at
	 * the same spot.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed onPrepareDialog for dialog 2; each empty or null value hides its
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched for progress dialog 3; it is saved as a parcelable so
	 * the fetch restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml treats a URL equal to this value as not new, which sends live stream info straight
	 * to the dialog without a remote fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * View references are looked up lazily and cached; onStop clears trackTitleView and seekBar so
	 * they are found again after the screen returns.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * ARGB tints for the control icons, both starting as 0xDFFFFFFF; applyThemeColors replaces
	 * them from the toolbar theme, with activeTint used for the shuffle and repeat indicators.
	 */
	private int defaultTint = 0xDFFFFFFF;
	private int activeTint = 0xDFFFFFFF;

	/**
	 * serviceBound follows the connection callbacks, while bindRequested covers the gap between
	 * bindService and onServiceConnected, so onStart does not bind twice and onStop still unbinds
	 * a pending bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Each menu flag gates both adding the entry in onCreateContextMenu and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * One reusable toast, so quick mode changes update its text instead of stacking new toasts.
	 */
	private Toast toast = null;

	/**
	 * Alternates on each blink tick to show or hide the current time view.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it run on the UI
	 * thread even when an info task reports from elsewhere.
	 */
	private final Handler handler = new Handler();

	/**
	 * The last text passed to setTrackTitle; several checks compare it with the no_track string to
	 * tell a real title from the placeholder, and it is saved across recreation.
	 */
	private String statusText;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play,
	 * and it is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private int lastRotationValue = -1;

	/**
	 * Runs on connection: it takes the service, refreshes the UI, then reconciles the screen's
	 * playlist with the service's before any auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object; get() is called once and the
			// result may be null, hence the checks below.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// Refreshing first lets the seek bar, times and buttons reflect whatever the service
			// was already playing.
			refreshPlaybackUi();
			// A service already paused on this playlist has the current time blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}
			// Reconciliation: an empty service gets the screen's playlist; a service already
			// holding a matching list keeps its instance and the screen adopts it along with its
			// current track; any other list in the service is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Adopting the service's instance means later setCurrentIndex calls here move
					// the same object the service plays from.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoPlayTrack wins over pendingAutoPlay; both are cleared after use
				// so auto-play fires only once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Indicators are refreshed after reconciliation, because getShuffleMode and
			// getRepeatMode fall back to the playlist or service when no stored mode is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect it hands the cache service two fixed data file names; on disconnect it also drops
	 * any pending cache request.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio589948_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible, so a paused track's
	 * time flashes; resetTitleBlink stops it and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing: it updates the seek bar and current
	 * time, then reposts itself only if playback continues, so the chain ends by itself on pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the time shows 0:00
					// instead.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Handles the playlist manager's result broadcasts: loaded and expanded lists replace the
	 * screen's playlist, "not loaded" starts an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because afterwards the matches
				// test would compare the service's list with the new one instead of the list the
				// screen showed.
				boolean refreshAudioPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// The current modes are captured before the swap and copied onto the new list, so
				// a reload does not reset shuffle or repeat.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list first, keeping its current track where
					// possible; then the view, indicators and saved file are brought up to date.
					transferPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// A service that held nothing or the screen's old list switches to the new
					// instance; a service playing some other list is not touched.
					if (refreshAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The UI is refreshed after the swap so the "is our playlist playing" test
					// runs against the new list.
					refreshPlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, it falls back to building one from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as the loaded case, but without savePlaylist here; expandPlaylist asks
				// the manager to save after expanding.
				boolean refreshAudioPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio589948_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (refreshAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is stopped even when no playlist came back, so the spinner
				// cannot be left running.
				stopRefreshProgress();
			}
			else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status travels as an enum name; valueOf throws IllegalArgumentException for
				// a name that is not a PlaylistStatus constant.
				String statusValue = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	};

	/**
	 * Receives the ringtone service's success and error actions; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};

	/**
	 * Turns the audio service's broadcasts into UI updates for the seek bar, times, title,
	 * play/pause buttons and list rows.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service is not playing this screen's playlist,
			// so another list's events never touch these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
				intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a null or unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					case Stopped:
					{
						// seekBar may have been cleared in onStop, so it is looked up again before
						// use.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetTitleBlink();
						// The title is blanked on stop unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Playing refreshes the whole playback UI, which also sets the seek bar
					// maximum and restarts the one-second poll.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;
					}
					// Paused starts the blinking current time; Playing, Preparing and Stopped all
					// call resetTitleBlink to stop it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
						break;
					}
					// Preparing resets progress to 0:00 and already shows the pause button, so the
					// user can pause before audio starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default:
					{
						break;
					}
				}
				// Rows are redrawn after any state change so the playing or paused marker in the
				// list follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The broadcast position is shown the same way the poll shows it, through the
					// seek bar and TimeFormat.
					int position = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String output = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track placeholder; a real text received
				// while stopped, when a non-placeholder title is already shown, becomes an empty
				// title.
				if ((output == null) || (output.length() == 0))
				{
					output = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					output = "";
				}
				setTrackTitle(output);
			}
			else if ("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action))
			{
				// track changes are picked up through the state broadcasts
			}
			else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	};

	/**
	 * Negative positions, such as an adapter's "no position" value, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected decodes; group 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound and 4 share.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, the same rule
			// setRingtone applies.
			if (ringtoneMenuEnabled && hasPhoneRadio())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio589948_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (reachabilityHelper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission; on return the saved ringtone request is retried if writing
	 * is now allowed, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if ((pendingRingtoneType != -1) && (pendingItemIndex != -1))
					{
						setRingtoneOrSound(pendingRingtoneType, pendingItemIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id; the play button hands the current playlist
	 * to the service each time, so it plays what the screen shows.
	 */
	@Override
	public void onClick(View control)
	{
		if (control != null)
		{
			int controlId = control.getId();
			if (controlId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (controlId == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (controlId == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (controlId == R.id.prev)
			{
				// When the service plays this list, prev and next go to the service; otherwise
				// only the local cursor moves and the list is redrawn, with no playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (controlId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (controlId == R.id.indicator_shuffle)
			{
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (controlId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes context menu picks: the group id chooses the action and the item id is the playlist
	 * position; an item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed = true;
		int index = item.getItemId();
		if (index != -1)
		{
			Intent intent;
			switch (item.getGroupId())
			{
				// The three sound groups share one rule: act at once when system settings may be
				// written, otherwise store the choice and ask for the permission first.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneOrSound(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String output = describeNowPlaying(audioItem);
								// describeNowPlaying returns "" when the item has neither title
								// nor URI, and then the app label is shared instead.
								if (output.length() == 0)
								{
									output = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, output);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// The item is kept for onPrepareDialog, which starts the info fetch
							// when progress dialog 3 is shown.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Download-then-play: builds a play intent for this position and playlist, wraps
				// it and a playlist reload intent in PendingIntents, and hands them to the cache
				// service so playback can start after the download.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							// Separate request codes keep the play and load PendingIntents from
							// being matched to each other or to older ones.
							int requestCode = RequestCodeGenerator.next();
							Playlist autoPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
							if (autoPlaylist != null)
							{
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", autoPlaylist.id);
							}
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX", Audio589948_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", title);
							}
							intent = Audio589948_PlaylistManager.createLoadIntent(this, "Audio589948_playlist.json");
							playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null)
							{
								if (audioCacheService != null)
								{
									// A bound cache service is called directly; otherwise the same
									// download is requested through a DOWNLOAD intent that starts
									// the service.
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(serviceIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithDefaults(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, stop and restart act only when the service plays this list and the chosen
				// row is its current track, so a menu on another row does nothing.
				case 16:
					if ((audioService != null) && (playlist != null))
					{
						boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null))
					{
						boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean shouldRefresh = false;
						boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						// For the current track, playback seeks to 0 and the stored progress is
						// reset; for any other row only the stored progress is reset, which needs
						// the cache service.
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}
							shouldRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							shouldRefresh = true;
						}
						if (shouldRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			consumed = super.onContextItemSelected(item);
		}
		return (consumed);
	}

	/**
	 * Builds the screen: inflates the music controls, wires buttons and list, restores saved
	 * state, then either loads, expands or directly builds the playlist, and finally loads the
	 * banner and theme tints.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio589948_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout instead of one
			// imposed by the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoredTrackInfo = false;
		// Resolved only once per instance, since the field starts at -1.
		if (fallbackLabelResId == -1)
		{
			fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
		}
		// Keys here match onSaveInstanceState, so track info, title, refresh state and
		// expandability survive recreation.
		if (savedInstanceState != null)
		{

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is already loading, no new request is made; the screen waits for its
		// broadcast and only restores flags and the spinner.
		if (!Audio589948_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio589948_track_types, R.array.Audio589948_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of 86400000 ms is one day; when track info was on screen or being
				// fetched, 0 is passed instead.
				loadPlaylist((showingTrackInfo || restoredTrackInfo)? 0 : 86400000); // one day
			}
			else
			{
				// Non-expandable playlists are built synchronously from the track resource arrays
				// with the stored modes, and the list is shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Audio589948/playlist_1";
				builder = builder.fromResources(this, R.array.Audio589948_track_files, R.array.Audio589948_track_titles, R.array.Audio589948_track_descriptions, R.array.Audio589948_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// With no saved state the flags are worked out again; with saved state the restored
			// values stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio589948_track_types, R.array.Audio589948_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio589948_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
		// The rotation is kept so later code can compare against it.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotationValue = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed; dialog 3 is the
	 * indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes dialog 3 so it is created anew,
						// with a fresh fetch, next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon; when sharing is off the entry
		// is removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable playlists; keeping the item lets a
		// progress request made before the menu existed start now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
	}

	/**
	 * Cancels any info fetch and stops the blinker so nothing touches this activity's views after
	 * it is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			// Share text comes first from the service's now-playing text and shareable URI, then
			// from the playlist's current item, and finally from the app label.
			case R.id.share:
				String output = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						output = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri())
					{
						if (output.length() > 0)
						{
							output += " ";
						}
						output += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					output = describeNowPlaying(playlist.getCurrentItem());
				}
				if (output.length() == 0)
				{
					output = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, output);
				startActivity(shareIntent);
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			// The shuffle entries leave consumed false, so the superclass also sees them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
		}
		return (consumed || super.onOptionsItemSelected(item));
	}

	/**
	 * The list scroll position is stored on every pause so restoreListPosition can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3 according to
	 * the kind of item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// An empty or missing title is shown as the track_has_no_title text.
					textView.setText(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View rule = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream details and description each hide their heading,
				// rule and text together when the value is empty, so no empty section shows.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				rule = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				rule = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				rule = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				rule = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (header != null)
					{
						header.setVisibility(View.VISIBLE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting the scroll lets it run after the new text has been laid out;
							// scrolling at once would be limited by the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (header != null)
					{
						header.setVisibility(View.GONE);
					}
					if (rule != null)
					{
						rule.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The fetch path depends on the item: a non-live asset is read from the APK, other
			// non-live items are fetched remotely, a live stream with a new URL fetches stream
			// info, and a live stream matching lastBadHtml shows empty info at once.
			AudioItem pendingItem = pendingTrackInfoItem;
			if (pendingItem != null)
			{
				if (!pendingItem.type.isLiveStream())
				{
					pendingTrackInfoItem = pendingItem;
					TrackInfoListener trackInfoListener = new TrackInfoListener(this, pendingItem);
					if (pendingItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = task;
						String fileName = null;
						try
						{
							fileName = pendingItem.uri;
							// Asset paths are the playlist folder plus the item URI; for example
							// folder "Audio589948/playlist_1" and uri "a.mp3" open
							// "Audio589948/playlist_1/a.mp3".
							String folder = playlist != null ? playlist.folder : "Audio589948/playlist_1";
							if ((folder != null) && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and a
							// fallback runnable is posted to show what is known about the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new TrackFallbackTask(this, pendingItem));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[] { pendingItem.uri });
					}
				}
				else if (isNewHtml(pendingItem.uri))
				{
					pendingTrackInfoItem = pendingItem;
					ItemLoadListener itemListener = new ItemLoadListener(this, pendingItem);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(itemListener);
					trackInfoTask = task;
					task.execute(new String[] { pendingItem.uri });
				}
				else
				{
					showTrackInfo(pendingItem, StreamInfo.empty());
				}
			}
			else
			{
				// With no item to look up, an error toast is posted instead of starting a fetch.
				if (handler != null)
				{
					handler.post(new TrackErrorToastTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		ShuffleMode shuffleMode;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				int modeItem;
				shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					modeItem = R.id.shuffle_mode_off;
				}
				else
				{
					modeItem = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(modeItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		RepeatMode repeatMode;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int modeItem;
				repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
						modeItem = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						modeItem = R.id.repeat_mode_single;
						break;
					default:
						modeItem = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(modeItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed to requestPermissions in
	 * setRingtoneOrSound, so each maps back to ringtone, notification or alarm.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whether or not the permission was granted.
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to a stopped expandable screen, an EXPANDED status runs the expansion again and a
	 * SAVED status reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio589948_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000); // one day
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Writes the same keys onCreate reads; the dialog scroll is taken from the live view only
	 * while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the three receivers, each guarded so repeated
	 * starts do not duplicate them, then refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioConnection.onServiceConnected.
			Intent intent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache task, unbinds and unregisters, and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio589948_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected, since bindService
		// was called for it.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on next use, because the layout may be different after
		// the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor)
	{
		// -1 means no toolbar colour was found, so only the text tint is applied.
		if (mainColor != -1)
		{
			toolbarColor = mainColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Hands the loaded playlist to the service, keeping the current track position when it is the same list
	private void transferPlaylistToService(Playlist newPlaylist)
	{
		// If the service holds a different list that does not match the new one, it is left alone;
		// otherwise the new list takes over the service's current track and playback state before
		// being handed to the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isSameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// plays; otherwise that item is searched in the new list by item and then by
					// URI.
					if ((currentIndex == -1) || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
							{
								// Example: the service plays an item at index 3 of its list and
								// the reloaded list holds the same URI at index 5, so the new
								// list's current index becomes 5.
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stops the blink and forces the time view visible, since a tick may have left it hidden.
	 */
	private void resetTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the fetch state and, on the UI thread, swaps progress dialog 3 for info dialog 2
	 * filled from the item and, when present, the stream data.
	 */
	private void showTrackInfo(final AudioItem pendingItem, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					String title = "";
					String detail = "";
					// Stream data adds the live song title under the item title, separated by a
					// blank line, and a detail block with online status, listeners, peak, maximum
					// and bitrate.
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
					{
						String newLine = System.getProperty("line.separator");
						title = streamInfo.getSongTitle();
						if (title.length() > 0)
						{
							title = pendingItem.title + newLine + newLine + streamInfo.getSongTitle();
						}
						else
						{
							title = pendingItem.title;
						}
						detail = getString((streamInfo.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						title = pendingItem.title;
						detail = "";
					}
					// Artist, album and year are set to empty so their sections are hidden for
					// this kind of info.
					trackInfoTitle = title;
					trackInfoShoutcast = detail;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(pendingItem.uri);
				}
			});
		}
	}

	/**
	 * Static entry points that take the activity explicitly, letting same-package classes show
	 * info or clear its fetch state; the clear methods return the cleared value so they can be
	 * used inside expressions.
	 */
	static void showStreamInfo(Audio589948 a, AudioItem item, StreamInfo info)
	{
		a.showTrackInfo(item, info);
	}

	static int resetTrackInfoScroll(Audio589948 a)
	{
		a.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Audio589948 a)
	{
		a.pendingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Audio589948 a)
	{
		a.trackInfoTask = null;
		return null;
	}

	/**
	 * Returns false for a null URL and for a URL equal to lastBadHtml, true otherwise; for example
	 * with lastBadHtml "x", "x" gives false and "y" gives true.
	 */
	private boolean isNewHtml(String url)
	{
		boolean newHtml;
		if (url != null)
		{
			newHtml = !url.equals(lastBadHtml);
		}
		else
		{
			newHtml = false;
		}
		return (newHtml);
	}

	/**
	 * Builds the share sentence: title plus album, artist and year in brackets, plus the URI when
	 * shareable; with no title it falls back to the URI, and with neither it returns "".
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String output = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
				output = title;
			}
			else
			{
				String fileName = audioItem.uri;
				if ((fileName != null) && (fileName.length() > 0))
				{
					output = audioItem.uri;
				}
			}
		}
		// Only non-empty text is wrapped in the listening_to string, so callers can test for "" to
		// apply their own fallback.
		return (output.length() > 0 ? getString(R.string.listening_to, output) : "");
	}

	/**
	 * Stores the request, then asks the user to allow writing system settings; OK opens the system
	 * screen for this package with request code 50, and any other answer or cancel drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int index)
	{
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Both dialog buttons share this listener (see showConfirmDialog), so the button
				// id is what tells OK from cancel.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
						startActivityForResult(intent, 50); // will get result in onActivityResult()
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets
	 * progressStartPending so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshProgress()
	{
		boolean needStart;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStart = false;
		}
		else
		{
			needStart = true;
		}
		progressStartPending = needStart;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Lower-cases the type name and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Syncs the controls with the service: when it plays this playlist, the seek bar is enabled
	 * and filled and a seek listener is attached; otherwise all controls reset to the no_track
	 * state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				int position;
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when no real title is shown, so an
					// error message set earlier is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position or duration of -1 is shown as 0:00.
					position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormat.format(position));
					}
					else
					{
						setTotalTime("0:00");
					}
					// The one-second poll is restarted only while audio is actually playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are acted on; programmatic progress updates from the
						// poll or broadcasts also reach this listener and must not seek.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Order of precedence: stored preference, then the playlist, then the service, then OFF;
	 * because the stored read defaults to OFF, the later fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it; commit
	 * writes synchronously, so the value is there for the next getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	/**
	 * OFF shows the repeat icon in the active tint, ONE_TRACK the single-repeat icon, and
	 * ALL_TRACKS the repeat icon in the default tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorImg = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorImg != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeTint;
					break;
				case ONE_TRACK:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultTint;
					break;
				case ALL_TRACKS:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultTint;
					break;
				default:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorImg.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, not the intent, so it
	 * is set before the SAVE request starts the service.
	 */
	private void savePlaylist()
	{
		String fileName = "Audio589948_playlist.json";
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.SAVE", null, this, Audio589948_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", fileName);
		Audio589948_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent); // will get result in PlaylistManagerReceiver via broadcast
	}

	/**
	 * With -1, the text colour comes from the toolbar theme if one is set; the secondary colour of
	 * that theme then becomes the active tint for the shuffle and repeat indicators, and the
	 * default tint goes to buttons and times.
	 */
	private void applyThemeColors(int textColor)
	{
		int toolbarTheme;
		if (textColor == -1)
		{
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				defaultTint = textColor;
			}
		}
		else
		{
			defaultTint = textColor;
		}
		activeTint = defaultTint;
		toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme), defaultTint);
		}
		ImageView view;
		view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(defaultTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(defaultTint);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
	 * fill the list from the track resource arrays and save it; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		String fileName = "Audio589948_playlist.json";
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589948_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Audio589948/playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589948_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589948_track_files);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589948_track_titles);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589948_track_descriptions);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589948_track_types);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent); // will get result in PlaylistManagerReceiver via broadcast
		startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and swaps the playlist in afterwards, restores the scroll
	 * position, then runs any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio589948));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// it never interrupts what the service is already playing.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when auto-play was skipped, so a later refresh
				// cannot start it.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending there is nothing to clear.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Same precedence as getRepeatMode: stored preference, then playlist, then service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	/**
	 * Sets the mode on the local list, shuffling it when turning shuffle on, then on the service's
	 * list, which is reshuffled only when there is no local list or its tracks differ from the
	 * local one.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null)? !servicePlaylist.hasSameTracks(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((statusText != null) && (statusText.length() > 0))
		{
			showToast(statusText);
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon in the active tint; SHUFFLE keeps the current icon and uses
	 * the default tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorImg = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorImg != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeTint;
					break;
				case SHUFFLE:
					color = defaultTint;
					break;
				default:
					indicatorImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorImg.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause is shown only when playing and the service holds this list; exactly one of the two
	 * buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * These setters look up their view once and then reuse it; a missing view just skips the
	 * update.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so the title still survives
		// recreation.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist cursor and, when the adapter has an item at that position and the service
	 * is known, hands the list to the service and sends a play command for the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem clickItem = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
		if ((clickItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle finds the title view again.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Uses the activity's own preferences, a file separate from the mode preferences in getPrefs.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Playback state and current track index are stored beside the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given max age; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMsec)
	{
		String fileName = "Audio589948_playlist.json";
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589948.PlaylistManager.action.LOAD", null, this, Audio589948_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
		startService(intent); // will get result in PlaylistManagerReceiver via broadcast
	}

	/**
	 * True only when the service exists, this screen has a playlist, and that playlist matches the
	 * one the service holds.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Shared by all instances of this screen under one fixed name, holding REPEAT_MODE and
	 * PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", MODE_PRIVATE));
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw; an absent key
			// gives OFF.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		return (repeatMode);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// As for repeat: an absent key gives SEQUENTIAL and an unknown name throws.
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		return (shuffleMode);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = false;
		// Before API 23 writing settings needs no runtime grant, so it counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}
		return (canWrite);
	}

	private boolean hasPhoneRadio()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio.
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Types 1, 2 and 3 mean ringtone, notification and alarm; each first needs external storage
	 * write permission, asked for with the type as request code so onRequestPermissionsResult can
	 * map the answer back.
	 */
	private void setRingtoneOrSound(int type, int index)
	{
		pendingRingtoneType = type;
		pendingItemIndex = index;
		switch (type)
		{
			case 1:
				if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// When the system suggests a rationale, the user is asked first and the
					// permission is requested only on OK; otherwise it is requested straight away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						String message = getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						};
						showConfirmDialog(message, okListener, cancelListener);
					}
					else
					{
						ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
					}
				}
				else
				{
					// With the permission already granted the sound is set at once and the pending
					// request cleared.
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			case 2:
				if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						String message = getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						};
						showConfirmDialog(message, okListener, cancelListener);
					}
					else
					{
						ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
					}
				}
				else
				{
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
			case 3:
				if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						String message = getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						};
						showConfirmDialog(message, okListener, cancelListener);
					}
					else
					{
						ActivityCompat.requestPermissions(Audio589948.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType); // will get result in onRequestPermissionsResult()
					}
				}
				else
				{
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, an item that is not a
	 * live stream, and a phone radio for the ringtone type only; each failure shows its own toast.
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null;
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						if (hasPhoneRadio() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							// The item, its folder and the sound type go to SetRingtoneService,
							// whose result comes back to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int res;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types have names; anything else throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return (getString(res));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// OK and cancel share one listener, which reads the button id to tell them apart; closing
		// the dialog without a button runs the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			// The toast is created once with empty text; later calls only change the text and show
			// it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Background check of the cache records against files on storage and the service's playback
	 * state; all data is read through the activity field, and the result tells onPostExecute
	 * whether the list needs a redraw.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		Audio589948 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;
			// Nothing is checked without both a playlist and a bound cache service.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean externalStorageAvailable = NetworkUtils.isCacheAvailable();
				boolean externalStorageWritable = NetworkUtils.isCacheWritable();
				if (activity.audioService != null)
				{
					// When the service is known, the playing item is compared with each row; if
					// the service plays another list, an empty item is used so no row counts as
					// current.
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = playingCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i;
					int count = activity.playlist.size();
					// Each pass checks isCancelled, so a cancel from onStop ends the loop early.
					for (i = 0; (i < count) && !isCancelled(); i++)
					{
						CacheItem.CacheState cacheState;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String playlistUri = playlistItem.uri;
							boolean currentTrack = playlistItem.isSameTrack(audioItem);
							if (activity.audioCacheService.isItemTracked(playlistUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
								// A cached item whose file is gone loses its cached flag; a
								// DOWNLOADED item gets the flag when its file exists or drops back
								// to NONE when it does not.
								if (cacheItem.cached)
								{
									boolean fileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (!fileExists)
									{
										activity.audioCacheService.setItemFlag(playlistUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(playlistUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								cacheState = cacheItem.state;
								// Queued items are downloaded only when storage is writable and
								// the item is cacheable and not a live stream.
								if (externalStorageWritable && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadWithDefaults(playlistItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// current track is set to STOPPED.
									if (!playingCurrentPlaylist || !currentTrack)
									{
										activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the row is
							// skipped.
							if (playingCurrentPlaylist && currentTrack)
							{
								AudioCacheService service;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused())
								{
									service = activity.audioCacheService;
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								service.setItemStatus(playlistUri, cacheState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run, since there is no playback
					// state to compare.
					int i;
					int count = activity.playlist.size();
					for (i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String playlistUri = playlistItem.uri;
							if (activity.audioCacheService.isItemTracked(playlistUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
								if (cacheItem.cached)
								{
									boolean fileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists)
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(playlistUri, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = externalStorageAvailable && ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(playlistUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(playlistUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return (changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// The list is redrawn only if a status changed and the task was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
