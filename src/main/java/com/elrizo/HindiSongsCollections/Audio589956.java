/*
 * Shows a playlist of audio tracks with a play, pause, seek, shuffle and repeat control bar, and
 * drives playback through a bound AudioService. The playlist is built directly from resource
 * arrays, or, when it is expandable, requested from Audio589956_PlaylistManager, which answers
 * with local broadcasts and hands the result over through a static shared playlist. The playlist
 * field and audioService are the shared state: the service-connection callback, the broadcast
 * receivers and the click handlers each reconcile the two and then refresh the controls and the
 * list adapter. onCreate starts the playlist load, onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Context-menu actions fetch track info
 * into a dialog, share, manage cached downloads, or set a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps.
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

public class Audio589956 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Cache file name passed to cacheService.preloadFile once the cache service connects.
	 */
	private static final String PERSISTENT_FILENAME = "Audio589956_cache.dat";
	/**
	 * Stored playlist file given to the playlist manager for load, save and expand requests, so
	 * all three work on the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio589956_playlist.json";

	/**
	 * These three codes serve as context-menu group ids, as runtime permission request codes and
	 * as pendingRequestCode values; onRequestPermissionsResult switches on them to pick the
	 * ringtone type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog; opening the progress dialog is what starts the info fetch in
	 * onPrepareDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, used as the maximum age for
	 * playlist load requests.
	 */
	private static final long ONE_DAY = 24L * 60L * 60L * 1000L;
	/**
	 * Delay in milliseconds between seek bar refreshes by progressUpdater while the service is
	 * playing.
	 */
	private static final int SEEK_DELAY = 1000;

	private static boolean ready = true;
	/**
	 * Shared helper consulted by isParentReachable.
	 */
	private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; compared against the no_track string to decide whether a
	 * title may be overwritten, and kept across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Contents shown by the track info dialog; null or empty values hide the matching heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO), read in
	 * onPrepareDialog and cleared when the fetch ends or is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Live stream URI compared against a track's uri; when they are equal the remote fetch is
	 * skipped and an empty info dialog is shown.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager; then onStop saves it and onRestart
	 * may reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once the service is connected and the playlist is shown; cleared
	 * after that playback.
	 */
	private boolean reloadPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; only expandable playlists need it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Playlist shown by this screen; replaced by the service's instance when they match, or by the
	 * playlist manager's shared playlist after a load or expand.
	 */
	private Playlist playlist;
	private AudioCacheController cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the fallback label resource is not resolved yet; onCreate fills it in.
	 */
	int fallbackLabelResId = -1;
	/**
	 * Ringtone request kept across the permission dialogs; -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRowIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until resolveToolbarColors replaces them; the accent colours the main controls and
	 * the tint colours inactive mode indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * serviceBinding is set before bindService is called, so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Current blink phase; flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed once by the first
	 * path that plays it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the bound AudioService and reconciles its playlist with this screen's before any
	 * autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to ServiceBinder and the service read from its serviceReference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls before the playlists are compared, so the seek bar and title
			// reflect the service right away.
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist matching ours, its instance is
			// adopted so both share the current index and state; if the service holds none, ours
			// is handed over. A non-matching service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit autoplay index takes priority over reloadPending; both are cleared
				// so refreshPlaylistView does not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			// Indicators are redrawn here because the mode lookups fall back to the service when
			// no preference file is available.
			updateShuffleIndicator(resolveShuffleMode());
			updateRepeatIndicator(resolveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service; on connect it selects the working cache file, then
	 * preloads the persistent one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile(PERSISTENT_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// Drops the cache controller along with the bound flag.
			cacheBinding = null;
		}
	};

	// Toggles the current time label to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label and reposts itself every
	 * SEEK_DELAY ms, only while the service is playing, so the loop ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int progress = audioService.getPosition();

					// A position of -1 means none is available; the label then shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);

						setCurrentTime(TimeFormat.format(progress));
					} else {

						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SEEK_DELAY);
					}
				}
			}
		}
	};

	/**
	 * Static entry point that lets another object hand fetched stream info to the dialog code.
	 */
	static void showStreamInfo(final Audio589956 audio, final AudioItem item, final StreamInfo info) {
		audio.showTrackInfoDialog(item, info);
	}

	/**
	 * Static setters for the track-info state; each returns the value it stored.
	 */
	static int resetTrackInfoScroll(final Audio589956 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(final Audio589956 audio) {
		audio.gettingTrackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(final Audio589956 audio) {
		audio.trackInfoTask = null;
		return null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio589956_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds a share label from the item's metadata. Example: title "Song", album "A", no artist,
	 * year "2000" gives "Song (A, 2000)"; a shareable uri is appended after a space, and the
	 * result is formatted with the listening_to string. With no title the uri stands alone, and a
	 * null item gives "".
	 */
	private String buildTrackLabel(final AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Metadata is added in parentheses only when at least one of album, artist or year
				// is non-empty, joined by commas in that order.
				if (hasAlbum || hasArtist || hasYear) {
					String newTitle = title + " (";
					if (hasAlbum) {
						newTitle += album;
						if (hasArtist) {
							newTitle += ", " + artist;
						}
						if (hasYear) {
							newTitle += ", " + year;
						}
					} else if (hasArtist) {
						newTitle += artist;
						if (hasYear) {
							newTitle += ", " + year;
						}
					} else if (hasYear) {
						newTitle += year;
					}
					newTitle += ")";
					title = newTitle;
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				title = item.uri;
				if (title == null || title.length() == 0) {
					title = "";
				}
			}
		} else {
			title = "";
		}
		// Only a non-empty label is wrapped in listening_to, so callers can test for length 0 and
		// substitute the app label.
		title = title.length() > 0 ? getString(R.string.listening_to, title) : "";
		return title;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns false for a null url, as well as for one equal to lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(final String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Resolves the stored file name through the cache service and checks that the file exists on
	 * disk; false when the service is unbound or the name is empty.
	 */
	private boolean hasCachedFile(final String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * The saved preference comes first; the playlist, the service and OFF are consulted only when
	 * no preference file is returned.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as resolveRepeatMode, with SEQUENTIAL as the last default.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the name written by setRepeatMode under REPEAT_MODE; valueOf throws if the stored name
	 * is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	/**
	 * Reads the name written by setShuffleMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}

	/**
	 * Sequential mode shows the shuffle icon in the tint colour, shuffle mode keeps the current
	 * drawable in the accent colour, and any other mode resets the icon and tint and returns
	 * early.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and the service's, then redraws the indicator,
	 * saves the preference and shows the message if one is given.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// The service's playlist is reshuffled separately only when there is no local playlist or
		// the two do not hold the same tracks.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the mode is stored before any later
				// resolveShuffleMode reads it.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and ONE_TRACK pick the plain and single-repeat icons; ONE_TRACK and ALL_TRACKS draw in
	 * the accent colour and OFF in the tint colour.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local playlist, the indicator and the saved preference,
	 * so the next resolveRepeatMode returns the new mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Records the text in statusText even when no title view exists; the view is looked up lazily
	 * because onStop and playTrackAt set titleView to null.
	 */
	private void setTrackTitle(final String name) {
		statusText = name;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(name);
		}
	}

	private void setTotalTime(final String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void setCurrentTime(final String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes; the list position uses
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Binds the player service and registers the three local receivers; each receiver is created
	 * only when its field is null, pairing with onStop, which unregisters it and sets the field to
	 * null.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with player type 0; serviceBinding stays set until onStop
		// so a pending bind is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bind = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null, this,
					AudioService.class);
			bind.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
			bindService(bind, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
			filter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection callback as well, in which case the controls show the
		// no-track state until the service arrives.
		refreshPlaybackUi();
	}

	/**
	 * Updates the control bar from service broadcasts, and ignores all of them unless the service
	 * is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
				intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// value.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				// Preparing already shows the pause button and resets the position to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again because onStop sets the field to null.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Blanks the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(Audio589956.this.getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Refreshes every row so the list reflects the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no-track label; while stopped, the incoming text is
				// blanked unless the title already shows no-track.
				String nowPlayingText = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio589956.this.getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(Audio589956.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String errorMessage = intent.
						getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache record with the files on disk and with the current
	 * playback state in doInBackground, returning whether any record changed; onPostExecute then
	 * refreshes the list. The activity field must be set before execute, as doInBackground reads
	 * it straight away.
	 */
	final class CacheSyncTask extends AsyncTask {

	    Audio589956 activity;

	    @Override
	    protected Object doInBackground(final Object... args) {

	        boolean changed = false;
	        Playlist playlist = activity.playlist;
	        AudioCacheService cacheService = activity.cacheService;

	        if (playlist != null && cacheService != null) {

	            // Cache readability and writability are checked once per run rather than once per
	            // item.
	            boolean cacheReadable = NetworkUtils.isCacheAvailable();
	            boolean cacheWritable = NetworkUtils.isCacheWritable();

	            AudioService audioService = activity.audioService;
	            if (audioService != null) {

	                // When the service is playing a different playlist, the empty item is used so
	                // no row counts as the current track.
	                boolean playingPlaylist =
	                        activity.playlist.matches(audioService.getPlaylist());
	                AudioItem currentItem =
	                        (playingPlaylist ?
	                                audioService.getCurrentItem() :
	                                    AudioItem.empty());
	                int n = activity.playlist.size();
	                for (int i = 0; i < n; i++) {

	                    // Cancellation is checked before each item, so onStop stops the loop
	                    // between items.
	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String path = item.uri;
	                        boolean currentTrack = item.isSameTrack(currentItem);
	                        if (cacheService.isItemTracked(path)) {
	                            CacheItem cacheItem = cacheService.getCacheItem(path);
	                            // A record flagged as cached whose file is gone loses the flag; a
	                            // DOWNLOADED record without the flag gains it if the file exists,
	                            // or is reset to NONE if it does not.
	                            if (cacheItem.cached) {
	                                boolean fileExists =
	                                        cacheReadable && activity.hasCachedFile(cacheItem.fileName);
	                                if (!fileExists) {
	                                    cacheService.setItemFlag(path, false);
	                                    changed = true;
	                                }
	                            } else if (
	                                    cacheItem.state ==
	                                    CacheItem.CacheState.DOWNLOADED) {
	                                boolean fileExists =
	                                        cacheReadable && activity.hasCachedFile(cacheItem.fileName);
	                                if (fileExists) {
	                                    cacheService.setItemFlag(path, true);
	                                } else {
	                                    cacheService.setItemStatus(
	                                            path, CacheItem.CacheState.NONE);
	                                }
	                                changed = true;
	                            }
	                            CacheItem.CacheState cacheState = cacheItem.state;
	                            // Queued items start downloading only when the cache is writable
	                            // and the item is cacheable and not a live stream.
	                            if (cacheWritable && cacheState ==
	                                    CacheItem.CacheState.QUEUED) {
	                                if (item.isCacheable() &&
	                                        !item.type.isLiveStream()) {
	                                    cacheService.downloadWithDefaults(item.uri);
	                                }
	                            } else if (cacheState ==
	                                    CacheItem.CacheState.PLAYING ||
	                                    cacheState ==
	                                    CacheItem.CacheState.STREAMING) {
	                                if (!(playingPlaylist && currentTrack)) {
	                                    cacheService.setItemStatus(
	                                            path, CacheItem.CacheState.STOPPED);
	                                    changed = true;
	                                }
	                            }
	                        }
	                        // The current row is marked STREAMING or PLAYING while playing, or
	                        // PAUSED while paused; other service states leave it unchanged.
	                        if (playingPlaylist && currentTrack) {
	                            if (audioService.isPlaying()) {
	                                if (audioService.isStreaming()) {
	                                    cacheService.setItemStatus(path,
	                                            CacheItem.CacheState.STREAMING);
	                                } else {
	                                    cacheService.setItemStatus(path,
	                                            CacheItem.CacheState.PLAYING);
	                                }
	                                changed = true;
	                            } else if (audioService.isPaused()) {
	                                cacheService.setItemStatus(path,
	                                        CacheItem.CacheState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }
	                }

	            } else {

	                // Without a bound player only the cached flags and DOWNLOADED states are
	                // reconciled; playback states are not touched.
	                int n = activity.playlist.size();
	                for (int i = 0; i < n; i++) {

	                    if (isCancelled()) {
	                        break;
	                    }

	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        String path = item.uri;
	                        if (cacheService.isItemTracked(path)) {
	                            CacheItem cacheItem = cacheService.getCacheItem(path);
	                            if (cacheItem.cached) {
	                                boolean fileExists = cacheReadable && activity.hasCachedFile(cacheItem.fileName);
	                                if (!fileExists) {
	                                    cacheService.setItemFlag(path, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                boolean fileExists =
	                                        cacheReadable && activity.hasCachedFile(cacheItem.fileName);
	                                if (fileExists) {
	                                    cacheService.setItemFlag(path, true);
	                                } else {
	                                    cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
	                                }
	                                changed = true;
	                            }
	                        }
	                    }
	                }
	            }
	        }

	        return changed;
	    }

	    @Override
	    protected void onCancelled() {
	    }

	    @Override
	    protected void onPostExecute(final Object changed) {

	        // The Boolean from doInBackground triggers a list refresh only if the task was not
	        // cancelled.
	        if (!isCancelled() && (Boolean) changed) {
	            if (activity.recyclerView != null) {
	                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	        }
	    }

	}

	/**
	 * Asks the playlist manager to load the stored playlist; maxAge goes out as MAX_AGE_MILLISECS,
	 * and onCreate passes 0 after restored state and ONE_DAY otherwise.
	 */
	private void schedulePlaylistLoad(final long maxAge) {
		Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.action.LOAD", null,
				this, Audio589956_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Negative indexes are ignored; any other row starts playing at once.
	 */
	@Override
	public void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row index, so onContextItemSelected recovers the row, while the
	 * group id picks the action: 6 for track info, the three request codes for sounds, 4 for
	 * share.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(REQUEST_CODE_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(REQUEST_CODE_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(REQUEST_CODE_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A primary colour of -1 leaves the control bar background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {

		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		resolveToolbarColors(accentColor);
	}

	/**
	 * An accent of -1 takes the toolbar theme's primary text colour; if the theme resolves to 0
	 * the previous accent stays. The tint is the theme's secondary text colour derived from that
	 * accent, and both are applied to every control.
	 */
	private void resolveToolbarColors(final int accentColor) {
		if (accentColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			this.accentColor = accentColor;
		}
		tintColor = this.accentColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, theme), this.accentColor);
		}
		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Sets up views and colours and starts obtaining the playlist; the broadcast manager is
	 * created here because onStart registers receivers with it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio589956_activity_title);

		// Inflates the control bar into the stub; NO_ID lets the inflated root keep its own id,
		// and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The list has fixed size and a linear layout; playTrackAt and the receivers read its
		// adapter later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackLabelResId == -1) {
			fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
		}

		// dataRestored becomes true when the track info dialog was showing or an info fetch was
		// pending, which forces a fresh load below.
		boolean dataRestored;
		if (savedInstanceState != null) {
			dataRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dataRestored;
			// The key LastBad7Html matches the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				dataRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			dataRestored = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;

		// If the manager is already loading or expanding, no new request is sent; the pending
		// broadcast delivers the playlist, and the spinner is shown if an expansion is running.
		if (!Audio589956_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio589956_track_types, R.array.Audio589956_track_files);
			// Expandable playlists are loaded through the manager; all others are built
			// synchronously from the resource arrays and displayed at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCache = !showingTrackInfo && !dataRestored;
				// After restored state the maximum age is 0 instead of one day.
				schedulePlaylistLoad(useCache ? ONE_DAY : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio589956/playlist_10";
				builder = builder.fromResources(this,
						R.array.Audio589956_track_files,
						R.array.Audio589956_track_titles,
						R.array.Audio589956_track_descriptions,
						R.array.Audio589956_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Saved modes are applied to the built playlist, so it starts in the user's last
				// shuffle and repeat setting.
				builder.shuffleMode = resolveShuffleMode();
				builder.repeatMode = resolveRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio589956_track_types, R.array.Audio589956_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio589956_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation when a display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colours are applied now and replaced if onToolbarSwatchReady supplies a
		// swatch.
		resolveToolbarColors(-1);
	}

	/**
	 * Cancels any info fetch, stops the blink timer and drops the service reference before the
	 * activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll; OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder =
					new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
							android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									showingTrackInfo = false;
								}
							});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog, so the next
			// request builds it afresh.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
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
	 * Fills the info dialog each time it is shown, and for the progress dialog starts the fetch
	 * for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section is visible only when its string is non-empty; otherwise its heading,
			// line and text are all hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the restored description is laid
						// out; without the post the offset could exceed the current content
						// height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// Live streams use the remote stream-info task unless their uri equals
				// lastBadHtml, in which case the dialog opens straight away with empty info.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						gettingTrackInfoItem = item;
						Audio589956ItemLoadListener callback = new Audio589956ItemLoadListener(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, StreamInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					Audio589956TrackInfoListener callback = new Audio589956TrackInfoListener(this, item);
					// Assets are opened from the playlist folder. Example: folder
					// "Audio589956/playlist_10" and uri "a.mp3" give
					// "Audio589956/playlist_10/a.mp3"; a null or empty folder uses the uri alone.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : "Audio589956/playlist_10";
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio589956TrackFallbackTask(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, an error toast task is posted.
				if (handler != null) {
					handler.post(new Audio589956TrackErrorToastTask(this));
				}
			}
		}
	}

	/**
	 * Clears the fetch state at once and posts the dialog work to the handler. Info that is null
	 * or the StreamInfo.empty() instance (compared by reference) shows only the item title;
	 * otherwise the song title follows two line separators and the status, listener counts and
	 * bitrate form the stream section.
	 */
	private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									lineSeparator + lineSeparator +
									info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast =
								Audio589956.this.getString(
										info.online != 0 ?
												R.string.metadata_status_online :
													R.string.metadata_status_offline) +
													lineSeparator +
													Audio589956.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
															Integer.valueOf(info.uniqueListeners)) +
															lineSeparator +
															Audio589956.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) +
															lineSeparator +
															Audio589956.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) +
															lineSeparator +
															Audio589956.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, which hides those sections; the scroll
					// is reset to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The item id carries the row index set in onCreateContextMenu; -1 goes to the superclass
	 * unchanged.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int rowIndex = menuItem.getItemId();
		if (rowIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog starts
		// the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(rowIndex);
				if (item != null) {
					gettingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean logEvent = false;
		Intent intent = null;
		AudioItem item;
		switch (groupId) {
		// For each sound type the write-settings permission is checked first, then storage
		// permission inside applyWithStoragePermission.
		case REQUEST_CODE_SET_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(REQUEST_CODE_SET_RINGTONE, rowIndex);
				} else {
					requestWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, rowIndex);
				}
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, rowIndex);
				} else {
					requestWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, rowIndex);
				}
			}
			break;
		case REQUEST_CODE_SET_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					applyWithStoragePermission(REQUEST_CODE_SET_ALARM, rowIndex);
				} else {
					requestWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, rowIndex);
				}
			}
			break;
		// Sharing uses the track label, or the app label formatted with listening_to when the
		// label is empty.
		case 4:
			if (shareMenuEnabled) {
				if (playlist != null) {
					item = playlist.getItem(rowIndex);
					if (item != null) {
						String name;
						String trackTitle = buildTrackLabel(item);
						if (trackTitle.length() == 0) {
							name = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
						} else {
							name = trackTitle;
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, name);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download-then-play: builds a PLAY PendingIntent carrying the row, playlist id, manager
		// prefix and title, plus a PendingIntent to reload the stored playlist, and hands them to
		// the cache service directly when bound or in a DOWNLOAD intent with AUTOPLAY true
		// otherwise.
		case 11:
			if (playlist != null) {
				item = playlist.getItem(rowIndex);
				if (item != null && item.isCacheable() &&
						!item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodeGenerator, so
					// the play and load intents are kept apart.
					int playRequestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String autoplayTitle = item.title;
					Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", rowIndex);
					playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX",
							Audio589956_PlaylistManager.getActionPrefix());
					if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
						playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", autoplayTitle);
					}
					Intent loadIntent = Audio589956_PlaylistManager.
							createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent =
							PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", item.uri);
							intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
							intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						logEvent = true;
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download without autoplay, again direct when bound or through a DOWNLOAD intent.
		case 12:
			if (playlist != null) {
				item = playlist.getItem(rowIndex);
				if (item != null && item.isCacheable() &&
						!item.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", item.uri);
						intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadWithDefaults(item.uri);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; otherwise nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				item = playlist.getItem(rowIndex);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Both groups play the selected row.
		case 14:
		case 15:
			playTrackAt(rowIndex);
			logEvent = true;
			break;
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// Restart from zero: the current track is sought to 0 and its cached progress cleared; for
		// other rows only the cached progress is cleared, which requires the cache service.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(rowIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly when bound, or through a DELETE intent to the cache
		// service.
		case 19:
			if (playlist != null) {
				item = playlist.getItem(rowIndex);
				if (item != null) {
					if (cacheService == null) {
						intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						cacheService.deleteCachedFile(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Stores the request as pending, then applies it at once if storage permission is granted;
	 * otherwise it shows a rationale dialog or asks directly with requestCode, and
	 * onRequestPermissionsResult continues.
	 */
	private void applyWithStoragePermission(final int requestCode, final int rowIndex) {
		pendingRequestCode = requestCode;
		pendingRowIndex = rowIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String reason =
						getString(R.string.file_save_permission_request);
				showPermissionDialog(reason,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String[] permissions =
							{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// The rationale dialog requests with pendingRequestCode, which still
							// holds the value stored above.
							ActivityCompat.requestPermissions(Audio589956.this, permissions,
									Audio589956.this.pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRowIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRowIndex = -1;
					}
				}
						);
			} else {
				String[] permissions =
				{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			setRingtone(rowIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			setRingtone(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_SET_ALARM:
			setRingtone(rowIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		// The pending request is cleared only after it has been applied directly.
		pendingRequestCode = -1;
		pendingRowIndex = -1;
	}

	/**
	 * Returns true unless the telephony service reports PHONE_TYPE_NONE; a missing manager counts
	 * as having a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			switch (type) {
			case TelephonyManager.PHONE_TYPE_NONE:
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resourceId);
	}

	/**
	 * Needs mounted external storage and a valid row; live streams are refused, as is a ringtone
	 * on a device without phone service, and otherwise SetRingtoneService gets the item, folder
	 * and type.
	 */
	private void setRingtone(final int rowIndex, final int ringtoneType) {
            if (isExternalStorageMounted()) {

                if (playlist != null) {
                    AudioItem audioItem = null;
                    if (playlist.isValidIndex(rowIndex)) {
                        audioItem = playlist.getItem(rowIndex);
                    }
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            String label = getRingtoneTypeLabel(ringtoneType);
                            String text = getString(R.string.unable_to_set_live_stream, label);
                            Toast.makeText(Audio589956.this, text, Toast.LENGTH_LONG).show();
                        } else {
                            boolean phoneAvailable = hasPhoneService();
                            if (!phoneAvailable &&
                                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(Audio589956.this,
                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(Audio589956.this, SetRingtoneService.class);
                                intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                startService(intent);
                            }
                        }
                    } else {
                        Toast.makeText(Audio589956.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio589956.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String text = getRingtoneTypeLabel(ringtoneType);
                String message =
                        getString(R.string.unable_to_set_no_external_storage, text);
                Toast.makeText(
                        Audio589956.this, message, Toast.LENGTH_LONG).show();
            }
        }

	/**
	 * Ask the user to allow this app to write system settings and, if accepted,
	 * open the system screen for it.
	 *
	 * @param requestCode
	 *            the request code to apply after permission is granted
	 * @param rowIndex
	 *            the index of the item that the pending request would apply to
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int rowIndex)
	{
		// Pending values are stored before the dialog so onActivityResult can resume the request
		// after the settings screen.
		pendingRequestCode = requestCode;
		pendingRowIndex = rowIndex;
		String message =
				getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the write-settings screen for this app.
					intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
					startActivityForResult(intent,
							REQUEST_CODE_MANAGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRowIndex = -1;
					break;
				}

			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRowIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so the result stays true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Shows share as an action and keeps the refresh item only when needRefreshAction is set; a
	 * spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// Checks the submenu entries that match the current modes; any shuffle mode other than
		// SEQUENTIAL checks "on".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int id = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the menu actions; a false result also passes the item to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			// Repeat choices apply only when a playlist exists; otherwise the item is passed on.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.share:
			{
				String name = "";
				// Prefers the service's now-playing text plus a shareable uri, then the playlist's
				// current item, then the app label.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (name.length() > 0) {
							name += " ";
						}
						name += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					name = buildTrackLabel(playlist.getCurrentItem());
				}
				if (name.length() == 0) {
					name = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(intent);
			}
			break;
		// Shuffle choices apply the mode but return false, so the superclass also receives the
		// item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.stop:
			// Stop
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			result = false;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
			// Play hands this screen's playlist to the service and starts at its current index, or
			// 0 when there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = 0;
					if (playlist != null) {
						currentIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				// Stop
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:

				// "Previous"

				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:

				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode =
						resolveShuffleMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode =
							Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode =
							Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	 * is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		if (gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
		        trackInfoScrollY = scrollView.getScrollY();
		        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * True only when a service is bound and its playlist matches this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Re-finds the seek bar, then shows either the idle state (disabled bar, 0:00 times, no-track
	 * title) or the service's track, position and duration, starting the progress loop while
	 * playing.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or still shows no-track, so a
					// custom status text survives.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText = "0:00";
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeText);
					timeText = "0:00";
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						timeText = TimeFormat.format(totalTime);
					}
					setTotalTime(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SEEK_DELAY);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener seeks only for user drags and only when the service is playing this
				// playlist; the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) { }

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The pause button is shown only when playing is true and the service plays this playlist;
	 * with playing true but another playlist active, play stays visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean showingPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE request starts, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.action.SAVE", null, this,
				Audio589956_PlaylistManager.class);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio589956_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
				android.R.string.ok, listener).setNegativeButton(
						android.R.string.cancel, listener).setOnCancelListener(
								cancelListener).create().show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and playback position are saved each time the screen pauses.
		saveListPosition();

		retainingInstance = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blink timer and leaves the label visible; does nothing until the time label has
	 * been found.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds the
	 * service, unregisters the receivers and drops cached views so they are looked up again on
	 * return.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio589956_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an EXPANDED status re-runs the expansion and a SAVED status reloads the
		// stored playlist with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio589956_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(ONE_DAY);
			}
		}
	}

	/**
	 * Reloads the banner when the superclass reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
    }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    // After the write-settings screen, a granted permission resumes the pending request
	    // through the storage step; a refusal clears it.
	    if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
	        if (canWriteSettings()) {
	            if (pendingRequestCode != -1 && pendingRowIndex != -1) {
	                applyWithStoragePermission(pendingRequestCode, pendingRowIndex);
	            }
	        } else {
	            pendingRequestCode = -1;
	            pendingRowIndex = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code picks the ringtone type and pendingRowIndex the row; the pending request is
	 * cleared whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRowIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRowIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_CODE_SET_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRowIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRowIndex = -1;
	}

	/**
	 * Scrolls to the index saved under listIndex, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, along with the
	 * playlist's playback state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
		    int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (firstVisibleIndex == RecyclerView.NO_POSITION) {
		        firstVisibleIndex = 0;
		    }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sends the manager an empty playlist carrying this screen's name and modes, plus the resource
	 * array ids, and asks it to save after expanding; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio589956_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio589956/playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = resolveRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio589956_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio589956_track_files);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio589956_track_titles);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio589956_track_descriptions);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio589956_track_types);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts now, or later in onCreateOptionsMenu if the menu does not exist yet.
		showRefreshItem();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the scroll
	 * position, then handles any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_audio589956);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist. Example:
				// paused on this same playlist gives false, so the paused track is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending reload nothing plays and reloadPending stays as it is.
				if (!reloadPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			reloadPending = false;
		}
	}

	/**
	 * Marks the row as current, and when the adapter has an item and a service exists, sends PLAY
	 * with the index; if the service is not yet bound it binds with the same intent and leaves the
	 * UI refresh to onServiceConnected.
	 */
	private void playTrackAt(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
			startService(intent);
			// Drops the cached title view so the next refresh looks it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	// Hands the freshly loaded playlist over to the audio service, keeping its current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// A service playlist other than the current one is replaced only if it matches the
				// new playlist; the current track is carried over so playback stays on the same
				// item.
				if (!servicePlaylist.isSameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// looked up in the new playlist, first by item and then by uri.
					if (currentIndex == -1 ||
							!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!"com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Takes loaded or expanded playlists from the manager, chains an expansion when loading fails,
	 * and stops the spinner after an expansion or an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Decided against the previous playlist, before it is replaced: the service gets
			    // the new one when it holds none or holds one matching the old.
			    boolean applyToService = true;
			    if (audioService == null
			            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
			        applyToService = false;
			    }
			    Playlist.RepeatMode repeatMode = resolveRepeatMode();
			    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			    Playlist shared = Audio589956_PlaylistManager.getSharedPlaylist();
			    if (shared != null) {
			        // The shared playlist takes the saved modes, so the user's last shuffle and
			        // repeat settings override those stored with it.
			        playlist = shared;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        syncServicePlaylist(playlist);
			        refreshPlaylistView();
			        updateShuffleIndicator(resolveShuffleMode());
			        updateRepeatIndicator(resolveRepeatMode());
			        // A loaded playlist is saved straight away; an expanded one is not, since the
			        // expand request asked the manager to save after expanding.
			        savePlaylist();
			        if (applyToService) {
			            audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
			        }
			        refreshPlaybackUi();
			        if (audioService != null && isPlayingCurrentPlaylist()
			                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			            startBlinking();
			        }
			    }
			} else if ("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If nothing stored could be loaded, the playlist is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    boolean applyToService = true;
			    if (audioService == null
			            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
			        applyToService = false;
			    }
			    Playlist.RepeatMode repeatMode = resolveRepeatMode();
			    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			    Playlist shared = Audio589956_PlaylistManager.getSharedPlaylist();
			    if (shared != null) {
			        playlist = shared;
			        playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        syncServicePlaylist(playlist);
			        refreshPlaylistView();
			        updateShuffleIndicator(resolveShuffleMode());
			        updateRepeatIndicator(resolveRepeatMode());
			        if (applyToService) {
			            audioService.setPlaylist(playlist);
			            audioService.startIndex = 0;
			        }
			    }
			    hideRefreshItem();
			} else if ("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elrizo.HindiSongsCollections.Audio589956.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, only startProgressWhenReady is set, so
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void showRefreshItem() {
		boolean deferred = refreshItem == null;
		if (!deferred) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = deferred;
	}

	/**
	 * Collapses the spinner if the item exists and cancels any deferred start.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

}
