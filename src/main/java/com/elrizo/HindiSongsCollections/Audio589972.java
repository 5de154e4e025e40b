/*
 * Drives a playlist screen for audio tracks. It builds the list from resource arrays or gets it
 * from a playlist manager service, shows it in a RecyclerView, and controls playback by sending
 * intents to a bound AudioService. Between onStart and onStop it binds the player and registers
 * local broadcast receivers; their handlers copy the service's state, position and titles into the
 * control bar and rows, and adopt playlists the manager broadcasts. When the activity and the
 * service hold matching lists, the activity takes the service's instance, so current index, modes
 * and playback state live in one object. Repeat and shuffle modes are read from shared preferences
 * first. Setting a track as ringtone, notification or alarm sound passes through a write-settings
 * check and a storage permission request, with the command and track index held in two fields
 * until a callback completes or drops it.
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
 * This class provides the audio player utility for specific feeds
 */
@SuppressWarnings("UnusedParameters")
public class Audio589972 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    ///////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs shown through showDialog. The info dialog displays the fields
     * filled by showTrackInfo. The progress dialog is the trigger for a lookup: onPrepareDialog
     * starts the task for pendingTrack each time it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission request. They also act as command codes:
     * setTrackWithPermission and onRequestPermissionsResult map them to the ringtone, notification
     * and alarm sound types, and permissionRequestCode carries them across the asynchronous
     * dialogs.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult.
     * onActivityResult matches it to resume the pending sound command.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    ///////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, services and recycler view the task reads and updates.
         * It is dereferenced without a null check, so it must be assigned before execute.
         */
        Audio589972 activity;

        /**
         * Reconciles the cache service's records for each playlist track with the files on disk
         * and with the player, and returns true if any record changed. A cached flag whose file is
         * gone is cleared. A DOWNLOADED record is flagged cached if its file exists, or reset to
         * NONE if not. QUEUED records are downloaded again when the cache is writable, and stale
         * PLAYING or STREAMING records become STOPPED. The loop checks isCancelled before each
         * track, so cancel(true) in onStop ends the scan early.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is reconciled, and the result
            // stays false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean cacheWritable = NetworkUtils.isCacheWritable();

                // With the player bound, the loop also aligns each track's playback state with the
                // service. Otherwise, in the branch further down, only the file checks run.
                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays a list
                    // matching this one. Otherwise AudioItem.empty() is used, and later code also
                    // requires isServicePlaylist, so no track of this list is treated as current.
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem servicePlayingItem = isServicePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The cancellation check sits in the loop condition, so a cancelled task stops
                    // between tracks rather than finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped and do not count as changes.
                        if (item == null) continue;

                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(servicePlayingItem);
                        // Only tracks the cache service already tracks get their records checked.
                        // The playback-state pass further down runs for untracked tracks too.
                        if (activity.cacheService.isItemTracked(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                            // A cached flag survives only if the cache is available and a
                            // non-empty fileName resolves to an existing file. A null or empty
                            // name counts as no file.
                            if (cacheItem.cached) {
                                boolean isFileExists = false;
                                if (cacheAvailable && activity.cacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(fileName));
                                        if (file.exists()) {
                                            isFileExists = true;
                                        }
                                    }
                                }

                                // No file behind a cached flag: the flag is cleared and the row
                                // must be redrawn.
                                if (!isFileExists) {
                                    activity.cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download that is not yet flagged: it is flagged when
                                // its file is present, otherwise its state drops back to NONE.
                                // Either outcome changes the row.
                                boolean isFileExists = false;
                                if (cacheAvailable && activity.cacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(fileName));
                                        if (file.exists()) {
                                            isFileExists = true;
                                        }
                                    }
                                }

                                if (isFileExists) {
                                    activity.cacheService.setItemFlag(trackUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Restart downloads if they were queued
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads restart only if the cache is writable and the item
                            // is cacheable and not a live stream. downloadWithDefaults takes just
                            // the uri.
                            if (cacheWritable && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadWithDefaults(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                // Only the current track of the service playlist keeps a playing state
                                if (!isServicePlaylist || !isCurrentTrack) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // For the service's current track, the live player state overwrites the
                        // stored one: STREAMING or PLAYING while playing, PAUSED while paused. A
                        // stopped player leaves the record as it is.
                        if (isServicePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                changed = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                changed = true;
                                activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // Same file checks as the branch above, without the playback-state pass, since
                    // no player is bound to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String trackUri = item.uri;
                        if (activity.cacheService.isItemTracked(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
                            if (cacheItem.cached) {
                                boolean isFileExists = false;
                                if (cacheAvailable && activity.cacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(fileName));
                                        if (file.exists()) {
                                            isFileExists = true;
                                        }
                                    }
                                }
                                if (!isFileExists) {
                                    activity.cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileExists = false;
                                if (cacheAvailable && activity.cacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    if (fileName != null && fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(fileName));
                                        if (file.exists()) {
                                            isFileExists = true;
                                        }
                                    }
                                }
                                if (isFileExists) {
                                    activity.cacheService.setItemFlag(trackUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean result is unboxed in onPostExecute to decide whether the rows are
            // redrawn.
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground. All rows are redrawn only when the scan
         * changed something and the task was not cancelled, so a task cancelled in onStop never
         * touches the list.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled task needs no UI work; AsyncTask skips onPostExecute after cancellation.
         */
        @Override
        protected void onCancelled() {}
    }

    ///////////////////////////////////////////////////////////////////////
    // Customized base class stubs
    ///////////////////////////////////////////////////////////////////////
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589972_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the static helper, keyed by the string
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives the toolbar swatch color. -1 means no swatch: the stored toolbar color and the
     * music controls background are left alone. In every case the icon colors are rederived from
     * defaultTitleColor through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int defaultTitleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lowercases the type and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////////////////////
    private static boolean useDefaults = true;
    /**
     * A single static helper shared by every instance, used only for the parent reachability
     * check.
     */
    private static AndromoActivity.ReachabilityHelper helper = new AndromoActivity.ReachabilityHelper();

    /**
     * String resource id of the app label used in share text when a track yields none. -1 until
     * onCreate fills in the default label id.
     */
    int						fallbackLabelResId = -1;
    /**
     * Swatch color reported by onToolbarSwatchReady, also painted behind the music controls.
     */
    private int             toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String          statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
     * so every use is preceded by a null check.
     */
    private AudioService        audioService;
    /**
     * Set only by cacheConnection. When it is null, cache commands start AudioCacheService with an
     * intent instead of calling it.
     */
    private AudioCacheService   cacheService;

    private boolean			cacheBound;
    /**
     * Reconciliation task; it is cancelled and cleared in onStop.
     */
    private CacheSyncTask   cacheTask;

    /**
     * Looked up again by updatePlaybackUi and cleared in onStop, so a recreated layout never keeps
     * a stale view.
     */
    private SeekBar         progressBar;       // current progress bar
    /**
     * Inflated once when the info dialog is created. onPrepareDialog fills it each time it is
     * shown, and onSaveInstanceState reads its scroll offset.
     */
    private View			trackInfoView;

    /**
     * Contents of the track info dialog, written by showTrackInfo and saved to and restored from
     * the instance state bundle, so the dialog can be rebuilt after rotation. trackInfoScrollY
     * restores the description scroll.
     */
    int         trackInfoScrollY;
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while a lookup is pending. It is saved as a
     * Parcelable, so after recreation onCreate treats the dialog as showing and the lookup can
     * start again.
     */
    AudioItem   pendingTrack;
    /**
     * Running lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri compared by isNewTrackHtml. When a live stream's uri equals it, the remote lookup is
     * skipped and empty info is shown. Declared volatile so writes are visible across threads.
     */
    volatile String			lastBadHtml;

    /**
     * True when the track resources need expansion by the playlist manager. Loading, saving and
     * the refresh menu item then go through the manager service instead of a synchronous build.
     * The flag is saved across recreation.
     */
    private boolean         playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. It is consumed
     * and reset by playerConnection or refreshPlaylistView, whichever has both.
     */
    private boolean         autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean         retainedInstance;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefresh holds, so the refresh animation can expand
     * and collapse its action view.
     */
    private MenuItem        refreshItem;
    /**
     * Set when a refresh animation is requested before the menu exists. onCreateOptionsMenu starts
     * the animation once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean         startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean         needRefresh;

    /**
     * True while the info dialog is on screen. Its OK and cancel handlers clear it.
     */
    boolean      	        showingTrackInfo;

    /**
     * Pending sound command and track; -1 means none. The pair survives the write-settings screen
     * and the permission dialogs, and every end of those flows resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType	    playerType = PlayerType.STREAM;
    private TextView        currentTimeView;
    private TextView        totalTimeView;
    private TextView        titleView;
    private Playlist        playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver	audioServiceReceiver;
    private AudioCacheController	cacheController;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the same
     * toast.
     */
    private android.widget.Toast            toast = null;

    private ImageButton     playButton;
    private ImageButton     pauseButton;

    /**
     * Initial icon colors until applyThemeColors derives both from the toolbar theme.
     */
    private int             defaultIconColor = -536870913;
    private int             activeIconColor = -536870913;

    /**
     * serviceBinding is set when bindService is called, serviceBound when the connection arrives.
     * onStart skips binding if either is set; onStop unbinds if either is set and then clears
     * both.
     */
    private boolean			serviceBound = false;
    private boolean			serviceBinding = false;
    /**
     * Menu feature flags. The context menu shows an entry only while its flag is on, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean         ringtoneMenuEnabled = true;
    private boolean         notificationMenuEnabled = true;
    private boolean         alarmMenuEnabled = true;
    private boolean         shareMenuEnabled = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it from the options menu.
     */
    private boolean         shareActionVisible = true;

    /**
     * Phase of the blink: true means the next tick shows the time label.
     */
    private boolean         progressBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler   mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int             displayRotation = -1;
    /**
     * Track index passed by the launching intent under "AutoPlayTrack"; -1 means none. It is
     * consumed once, by the service connection or by refreshPlaylistView, whichever runs with both
     * playlist and service present.
     */
    private int             autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////
    // Service connection
    ///////////////////////////////////////////////////////////////////////
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, redraws the controls and resumes the paused blink. It
        // then reconciles playlists: an empty or absent service list receives this one, and a
        // matching service list replaces the local instance. Last, it starts the requested track
        // and refreshes both mode indicators.
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            serviceBound = true;

            // This runs before the reconciliation below, so isCurrentPlaylistPlaying judges the
            // lists as they were at connection time.
            updatePlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // If the service is in paused mode, blink the timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // The service gets this list with start index 0 and auto play off, so it has a
                    // list without starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Make sure the playlist is set
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Matching lists: the service's instance becomes the local playlist and
                        // the adapter's data, so rows show the service's current index and
                        // playback state.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A track index from the launching intent takes precedence over a plain auto
                    // play request. Both are cleared, so a later reconnect starts nothing.
                    if (autoPlayTrack >= 0) {
                        // From notification intent
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are refreshed after the playlist may have changed, because the mode
            // lookups fall back to the playlist or service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
        @Override public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, selects its data file and preloads this screen's own cache file.
     * On disconnect, the bound flag and the controller are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // The selected file is shared by name, while the preloaded one is named after this
            // activity.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio589972_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, which blinks the time while
     * paused. stopProgressBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later while the service is playing. Once playback stops it is not posted again, and
     * updatePlaybackUi must restart it.
     */
    private Runnable  progressUpdater = new Runnable() {
        public void run() {
            int position = -1;

            if (audioService != null) {
                if (progressBar != null) {
                    position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reset the delay if we're playing
                    if (audioService.isPlaying()) {
                        // The delay is in milliseconds, so the display updates about once a
                        // second.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static bridge that gives the listener classes access to the private showTrackInfo.
     */
    static void showStreamInfo(Audio589972 audio, AudioItem item, StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Resets the saved description scroll to the top and returns the new value, 0.
     */
    static int resetTrackInfoScroll(Audio589972 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending lookup and returns the new value, null.
     */
    static AudioItem clearPendingTrackInfoItem(Audio589972 audio) {
        audio.pendingTrack = null;
        return null;
    }

    /**
     * Drops the task reference and returns the new value, null.
     */
    static TrackInfoTask clearTrackInfoTask(Audio589972 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper class to notify app that a download worker is finished
    ///////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper class to handle audio service status
    ///////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Copies the service's broadcasts into the controls, but only while the service plays a
         * list matching this activity's. Broadcasts about another list are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match a PlaybackState constant: valueOf throws on null or an
                // unknown name.
                String stateString =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
                intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing shows the upcoming title and the pause button and clears the position,
                // so the old track's time does not linger.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopProgressBlink();

                    // Clear the progress bar
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // progressBar may have been nulled by onStop or never found, so it is looked up
                // again before being reset.
                case Stopped:
                    // Clear the progress bar
                    if (progressBar == null) {
                        progressBar = findViewById(R.id.seekbar);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    // Reset the time display
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopProgressBlink();

                    // The title is blanked only if it shows something other than the no_track
                    // text, so the no_track message is never erased.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // updatePlaybackUi reloads duration, title and position and starts the one-second
                // ticks.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopProgressBlink();
                    break;

                // Paused keeps the position and blinks the time label instead.
                case Paused:
                    updatePlayPauseButtons(false);
                    // Blink the timer
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                }

                // Update the items in the list so we see any status icon changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra resets the bar to 0.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");

                // An empty title becomes no_track. A non-empty title is blanked while the service
                // is stopped and the current title is not no_track. For example, after a stop with
                // "Song A" shown, the label goes empty instead of showing stale text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");

                // Just update the main title
                if (errorMessage != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper class to notify app that a track ringtone was successfully set
    ///////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper class to handle playlist loading and saving
    ///////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
         * playlist, keep the present modes and hand the list to the service. NOT_LOADED falls back
         * to expanding from resources. An ERROR during expansion stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlayback becomes true when the service has no list, or plays one matching
                // the local list that is about to be replaced. In that case the service is
                // switched to the new instance as well.
                boolean startPlayback = false;

                if (audioService != null) {
                    // If activity is currently playing, pick up changes in playlist
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        startPlayback = true;
                    }
                }

                // Modes are read before playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the playlist field. The new list then receives
                // them.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Pick up directly from the PlaylistManager
                Playlist loadedPlaylist = Audio589972_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the old playlist and the UI untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Pre-assign the modes, these may have changed
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // updateServicePlaylist carries the service's current track and playback state
                    // into the new list before the rows are redrawn.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back through the manager. The EXPANDED branch skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Change the buttons
                    updatePlaybackUi();

                    // Update status
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                // If the service is in paused mode, blink the timer
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Re-create the playlist from the resources
                expandPlaylist();
            } else if ("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Pick up the expanded list
                boolean startPlayback = false;
                // Same adoption as for a loaded list, but without saving, and the refresh
                // animation ends afterwards.
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        startPlayback = true;
                    }
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Pick up directly from the PlaylistManager
                Playlist loadedPlaylist = Audio589972_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Pre-assign the modes, these may have changed
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not the manager returned a list.
                stopRefreshAnimation();
            } else if ("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, since valueOf throws otherwise. Only
                // ERROR_EXPANDING changes the UI.
                String statusString =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // We had an error, stop the animation if necessary
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Audio list item event stubs
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(int position) {
        //	Called when item is clicked
        if (position < 0) {
            // A negative position selects no track.
            return;
        }

        // playTrack marks the row current and sends it to the service.
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////
    // Audio list item context event stubs
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        //	Called when item is long-clicked
        if (playlist == null || !playlist.isValidIndex(position)) {
            // With no playlist or an invalid row, no items are added.
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each command is encoded as the group id, and the track position as the item id.
            // onContextItemSelected decodes them in that order. Group 6 is track info; groups 1 to
            // 4 follow.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }


        // The ringtone entry also requires a telephony device. The notification, alarm and share
        // entries depend only on their flags.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the command from the group id and the track from the item id. Sound commands go
     * through write-settings and then storage permission. Group 6 opens the info progress dialog,
     * and groups 11 to 19 drive download, playback, resume markers and cached file removal for
     * that row. An item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;

        int index = item.getItemId();
        int group = item.getGroupId();

        // An item id of -1 is not a track position, so the event belongs to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (group) {
        case 1:	// Ringtone
            if (ringtoneMenuEnabled) {
                // Before API level M write access is taken as granted. Otherwise, without it, the
                // command and track are stored and the system settings page is offered first.
                if (canWriteSettings()) {
                    setTrackWithPermission(RINGTONE_PERMISSION_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
                }
            }
            break;

        case 2: // Notification
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackWithPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
                }
            }
            break;

        case 3: // Alarm
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    setTrackWithPermission(ALARM_PERMISSION_REQUEST, index);
                } else {
                    requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, index);
                }
            }
            break;

        case 4: // Share
            if (shareMenuEnabled) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        // An empty text, as for a track with neither title nor uri, becomes
                        // "listening to" the app label.
                        if (text.length() == 0) {
                            text = getString(
                                R.string.listening_to,
                                AppLabels.getLabel(Audio589972.this, fallbackLabelResId));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
            }
            break;

        case 6: // View Track Info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // pendingTrack is the handoff: when the progress dialog is shown,
                    // onPrepareDialog reads it and starts the lookup.
                    this.pendingTrack = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Builds a PendingIntent that plays this track by index through AudioService and passes it
        // to the cache service as the autoplay intent of a download. The play intent also carries
        // the playlist id, the manager's action prefix, the title if any, and a PendingIntent that
        // loads the saved playlist file.
        case 11: // Download and Play
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(index);

                // Make sure item is streaming and not live
                if (audioItem != null) {
                    if (audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent from being merged with
                            // an earlier one built from an equal intent.
                            final int pendingId = RequestCodeGenerator.next();

                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;

                            Intent playIntent = new Intent(
                                "com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(
                                "com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
                            playIntent.putExtra(
                                "com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                            // Add playlist if available
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                    "com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                "com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589972_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                    "com.elrizo.HindiSongsCollections.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio589972_PlaylistManager.createLoadIntent(this, "Audio589972_playlist.json");
                            PendingIntent loadService = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT", loadService);

                            PendingIntent playService =
                                PendingIntent.getService(this, pendingId, playIntent, 0);

                            // If no PendingIntent could be created, the command ends with a toast.
                            // The break leaves the switch before trackEvent is set.
                            if (playService == null) {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                break;
                            }

                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent starts AudioCacheService with the same uri, auto
                            // play on and the play intent.
                            if (this.cacheService != null) {
                                // Send the request to the existing service
                                cacheService.download(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playService);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra(
                                    "com.elrizo.HindiSongsCollections.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra(
                                    "com.elrizo.HindiSongsCollections.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT",
                                    playService);

                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        }
                    }
                }
            }
            break;

        // Same download without auto play. Items that are not cacheable and live streams are
        // ignored.
        case 12: // Pin/Download
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                   if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                       if (this.cacheService != null) {
                           // Send the request to the existing service
                           this.cacheService.downloadWithDefaults(audioItem.uri);
                       } else {
                           // Send the request to a new service without autoplay
                           Intent downloadIntent = new Intent(
                                   "com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD",
                                   null,
                                   getApplicationContext(),
                                   AudioCacheService.class);

                           downloadIntent.putExtra(
                                   "com.elrizo.HindiSongsCollections.extra.FROM_URI",
                                   audioItem.uri);
                           downloadIntent.putExtra(
                                   "com.elrizo.HindiSongsCollections.extra.AUTOPLAY",
                                   false);

                           startService(downloadIntent);
                       }

                   }
               }
            }
            break;

        // Cancelling requires the bound cache service. Without it the command has no effect.
        case 13: // Unpin/Cancel Download
            if (this.playlist != null && this.cacheService != null) {
                final AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Resets the stored progress of the row to 0. When the row is the current track of the
        // service's list, the player also seeks to 0 with auto play off. The rows redraw only if
        // something changed.
        case 18: {  // Mark for Resume
            if (this.audioService != null && this.playlist != null) {
                boolean changed = false;
                // isCurrentIndex refers to the local list, which matches the service's list at
                // this point.
                if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    // Set to beginning
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    changed = true;
                }

                if (changed) {
                    // Refresh view to show icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // Both play groups share playTrack, which also binds the service if needed.
        case 14:
        case 15: // Play
            playTrack(index);
            trackEvent = true;
            break;

        // Pause, and stop below, act only on the current track of the list the service plays. The
        // command reaches the service as a startService intent carrying the service's own action.
        case 16: // Pause
            if (this.audioService != null && this.playlist != null) {
                boolean isServicePlaylist = this.playlist.matches(audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(index);
                if (isServicePlaylist) {
                    // Send pause intent
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(
                            this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    startService(pauseIntent);
                }
            }
            break;

        case 17: // Stop
            if (this.audioService != null && this.playlist != null) {
                boolean isServicePlaylist = this.playlist.matches(audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(index);

                if (isServicePlaylist) {
                    // Send stop intent
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(
                            this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    startService(stopIntent);
                }
            }
            break;

        // Deletes the cached file through the bound service, or through a DELETE intent that
        // starts AudioCacheService.
        case 19:    // Remove cached file
            if (this.playlist != null) {
               final AudioItem audioItem = this.playlist.getItem(index);
               if (audioItem != null) {
                   if (this.cacheService != null) {
                       // Send the request to the existing service
                       this.cacheService.deleteCachedFile(audioItem.uri);
                   } else {
                       // Send the request to a new service
                       Intent deleteIntent = new Intent(
                               "com.elrizo.HindiSongsCollections.AudioCache.action.DELETE",
                               null,
                               getApplicationContext(),
                               AudioCacheService.class);

                       deleteIntent.putExtra(
                               "com.elrizo.HindiSongsCollections.extra.FROM_URI",
                               audioItem.uri);

                       startService(deleteIntent);
                   }

               }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        // Every decoded command consumes the event, even when its checks kept it from acting.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////
    // Handle write settings callback
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: if access is now granted and a command is
        // pending, it moves on to the storage permission step. If not, the pending command is
        // dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // Try to process the command if we have one
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Clear out the pending request
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////
    // Handle permissions callback
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission,
        int[] grantResult) {
        // Runs the pending sound type only when the first result is a grant; an empty result array
        // counts as denied. Both pending fields are reset afterwards for every request code,
        // including ones passed to the superclass.
        switch (requestCode) {
        case RINGTONE_PERMISSION_REQUEST:
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_PERMISSION_REQUEST:
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_PERMISSION_REQUEST:
            if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permission, grantResult);
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    ///////////////////////////////////////////////////////////////////////
    // Handle activity callbacks
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop reach the service only when it is
     * bound. Prev and next go to the service while it plays this list; otherwise they only move
     * the local list's current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        // Give the click to the service to handle
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Send play intent
            if (audioService != null) {
                // Play hands the service this list and starts from the local current index, or
                // from 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());

                int index = 0;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Send pause intent
                final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Send stop intent
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                // Send prev intent
                final Intent prevIntent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(prevIntent);
            } else {
                // Just move back in the list
                if (playlist != null) {
                    // These change only the local index and redraw the rows; the next play press
                    // starts from the new index.
                    playlist.previous();

                    // Refresh view to show icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                // Send next intent
                final Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(nextIntent);
            } else {
                // Just advance in the list
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh view to show icon
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // This one is a toggle button
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL turns shuffle on; any other mode switches back to SEQUENTIAL. Each change
            // shows its toast.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(
                    shuffleMode,
                    getString(R.string.audio_shuffle_is_on));
                break;
            default:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(
                    shuffleMode,
                    getString(R.string.audio_shuffle_is_off));
                break;
            }

        } else if (viewId == R.id.indicator_repeat) {
            // This one cycles through the available modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press moves one step around the cycle and shows that mode's toast.
            switch (repeatMode) {
            case OFF:
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Override callbacks
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Always call super first
        super.onCreate(savedInstanceState);

        // Broadcast manager for service requests
        this.localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio589972_activity_title);

        // Inflate the music controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        // The music controls are given their layout and inflated. NO_ID keeps the inflated root's
        // own id, and a null result hides the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Connect the click handlers to automatically react to button clicks
        if (this.playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility. The other buttons only need this activity as their click listener.
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

       ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Set up audio list view
        this.recyclerView = findViewById(R.id.recycler);
        // The layout must contain the recycler: it is used here and by later methods without null
        // checks.
        this.recyclerView.setHasFixedSize(true);

        // Create a linear layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The fallback label is resolved once, on the first creation of the instance.
        if (this.fallbackLabelResId == -1) {
            this.fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
        }

        // Figure out if we're showing track info or not
        boolean isShowingTrackInfo = false;

        // Restore current state if viewer was interrupted
        if (savedInstanceState != null) {
            // Restores dialog state and the pending lookup. A restored pending track also counts
            // as showing info, which selects max age 0 below.
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = isShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // If the item is still being loaded, restore it here
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                // Will retry when dialog is constructed
                isShowingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored title text is shown again at once, before the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we're getting called by a notification, process the intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means the launching intent asks for no track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh creation never carries a pending auto play request.
        this.autoPlayPending = false;

        // Load playlist if we are not currently loading or expanding one
        if (!Audio589972_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, expandable resources are loaded through the manager service,
            // which answers by broadcast. Otherwise the playlist is built synchronously from the
            // four resource arrays and shown at once.
            this.playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio589972_track_types,
                    R.array.Audio589972_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Set max age to 1 day unless we're getting track info or
                // restoring an existing state
                long maxAge = 0L;
                if (!this.showingTrackInfo && !isShowingTrackInfo) {
                    // 24 h × 3,600 s × 1,000 ms = 86,400,000 ms. With info showing or restored, 0
                    // is passed instead.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Create the playlist from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same string is the asset folder fallback in onPrepareDialog and the name of
                // the temporary list in expandPlaylist.
                builder.name = "Audio589972/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio589972_track_files,
                    R.array.Audio589972_track_titles,
                    R.array.Audio589972_track_descriptions,
                    R.array.Audio589972_track_types);
                // Modes come from preferences first, so a rebuilt list keeps the last chosen
                // modes.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                // Build the playlist
                this.playlist = resourceBuilder.build();
                // Update the view to show it
                refreshPlaylistView();
            }
        } else {
            // Don't interrupt current status
            if (savedInstanceState == null) {
                // While the manager is busy, its running job is left alone and its broadcast will
                // deliver the list. Only a fresh start recomputes the expandable flags; a
                // recreated activity keeps the restored ones.
                this.playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio589972_track_types,
                        R.array.Audio589972_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // If we're expanding a playlist, add refresh animation
            if (Audio589972_PlaylistManager.isExpanding(this)) {
                // The animation is queued in startProgressWhenReady if the menu does not exist
                // yet.
                startRefreshAnimation();
            }
        }

        // Allow changing the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize content ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored only when a default display is available.
            this.displayRotation = display.getRotation();
        }

        // Change icon tints
        applyThemeColors(-1);
    }

    /**
     * Derives two icon colors. defaultIconColor is the argument, or the toolbar theme's primary
     * text color when the argument is -1. activeIconColor is the theme's secondary text color,
     * falling back to the default. Play, pause, prev, next, the title and both time labels take
     * the default color; shuffle and repeat take the active one, which their indicator methods
     * later change.
     */
    private void applyThemeColors(int defaultStyledColor) {
        // Get the default color from the toolbar if specified
        if (defaultStyledColor == -1) {
            // Look it up in the theme
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // Theme id 0 means no toolbar theme attribute, so the previous default color is kept.
            if (toolbarStyle != 0) {
                this.defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarStyle));
            }
        } else {
            this.defaultIconColor = defaultStyledColor;
        }

        // Set the default in case it changes
        this.activeIconColor = this.defaultIconColor;

        // Resolved again independently of the branch above, so a caller-supplied default still
        // gets the theme's secondary color.
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.getThemeStyle(this, toolbarStyle), this.defaultIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // See if we have a track title, color it if there is
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.defaultIconColor);
        }

        // Update Time labels
        TextView timeLabel = findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(this.defaultIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        timeLabel = findViewById(R.id.time_total);
        if (timeLabel != null) {
            timeLabel.setTextColor(this.defaultIconColor);
        }

    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its view in trackInfoView so
     * onPrepareDialog can fill it on every show; OK and cancel both clear showingTrackInfo. The
     * progress dialog is indeterminate, and cancelling it aborts the lookup. The lookup itself
     * starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog hosts it.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(this.trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            return builder.create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        // removeDialog discards the managed instance, so the next showDialog
                        // creates and prepares a new one.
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
     * Pins share to the toolbar or removes it. The refresh item exists only while needRefresh
     * holds, and a refresh animation requested before the menu existed starts now that refreshItem
     * is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefresh, refreshItem is nulled, so later animation calls are recorded in
        // startProgressWhenReady instead.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running lookup and stops the blink timer so neither works on a destroyed
     * activity. The service reference is then dropped.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrack = null;
        this.blinkTimer.stop();
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handled ids return true, except the shuffle items and the repeat items without a playlist,
     * which still reach the superclass. The shuffle items change the mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check if the selection was one of my own,
        // otherwise let the parent decide
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            this.saveScrollPosition();
            this.expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            if (this.audioService != null) {
                // Send stop intent
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }
            handled = true;
            break;

        // Only shows a toast; no list position changes.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Text is chosen in order: the service's now playing text plus a shareable uri; else the
        // local current track's text; else "listening to" the app label. For example, title "Song"
        // with a shareable uri gives the formatted listening_to("Song"), then a space and the uri.
        case R.id.share:
            String text = "";

            // Get current playing track and send its info
            if (this.audioService != null && this.audioService.hasTrack()) {
                String title = this.audioService.getNowPlayingText();

                // The no_track message is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    // Append the uri
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackLabelResId));
            }
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row, the playback state and the current index to the activity's own
     * preferences.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        // Reset so a later pause without a configuration change reads false.
        this.retainedInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each of artist, album, year,
     * stream status and description shows its heading, divider and text only when the value is
     * non-empty, and hides all three otherwise; the title falls back to track_has_no_title. For
     * the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Update the view according to current stream info
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                 }

                // Clear or add artist
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Clear or add album
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Clear or add year
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Clear or add shoutcast info
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Clear or add description
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // description. The offset restores the position saved before
                            // recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = this.pendingTrack;
            // With no pending track, an error toast task is posted instead of a lookup.
            if (item == null) {
                if (this.mainHandler != null) {
                    // No track to get info for
                    this.mainHandler.post(new Audio589972TrackErrorToastTask(this));
                }
            } else {
                // Live streams get a remote stream lookup unless the uri equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        this.pendingTrack = item;
                        Audio589972ItemLoadListener callback = new Audio589972ItemLoadListener(this, item);
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Other tracks read their metadata from the packaged asset, or remotely for
                    // non-asset uris. The listener delivers the result for this item.
                    this.pendingTrack = item;
                    Audio589972TrackInfoListener callback = new Audio589972TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // The asset path is the playlist folder joined with the uri; a null or
                            // empty folder uses the uri alone. Folder "a" and uri "b.mp3" give
                            // "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : "Audio589972/playlist_8";
                            String path;

                            if (folder == null || "".equals(folder)) {
                                path = uri;
                            } else {
                                path = folder + "/" + uri;
                            }
                            // If openFd fails, the pending lookup is cleared and a fallback task
                            // for the item is posted to the main thread.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio589972TrackFallbackTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entry that matches each current mode. Modes without a case keep the
     * initial off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu's current states
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                int itemId = R.id.shuffle_mode_off;

                switch (currentMode) {
                case SEQUENTIAL:
                    itemId = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                    itemId = R.id.shuffle_mode_on;
                    break;
                }

                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (currentMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from the stopped state with an expandable list: an EXPANDED status runs the
     * expansion again, and a SAVED one reloads the file with a one-day max age. Other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate. The dialog's scroll offset is written
     * only while the dialog shows and its scroll view exists; otherwise onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save parameters associated with track info if we have an active show
        if (this.pendingTrack != null) {
            // A pending lookup is saved so the recreated activity can retry it.
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Pick up view contents
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);

        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService unless a bind is outstanding, using BIND_AUTO_CREATE so the service is
     * created if needed. It registers each of the three local receivers once, refreshes the player
     * type, and redraws the controls. onStop undoes the binding and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect to services
        if (!this.serviceBound && !this.serviceBinding) {
            // The flag is set before bindService so another onStart, or playTrack, cannot start a
            // second bind.
            this.serviceBinding = true;
            final Intent startIntent = new Intent(
                    "com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

            this.bindService(startIntent, this.playerConnection, BIND_AUTO_CREATE);
        }

        // Register for when the audio has started or state has changed
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Register for setting ringtone updates
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Register for playlist updates
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Update player stats if necessary
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player and unregisters all receivers. It then drops cached views so
     * setTrackTitle and updatePlaybackUi look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A list that is not expandable is rebuilt from resources on each creation, so it is not
        // saved here.
        if (this.playlistExpandable && !Audio589972_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache task
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Disconnect from service and receiver(s)
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding also covers a bind that is still in progress.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;

        this.progressBar = null;

        stopRefreshAnimation();
    }

    ///////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////
    private String buildNowPlayingText(AudioItem item) {
	    // Builds the share line: the title, then artist, album and year in parentheses separated
	    // by commas, then the uri if the item allows sharing it. Without a title, the uri alone is
	    // used. For example, title "T", album "A", year "Y" and no artist give "T (A, Y)". The
	    // label is wrapped in listening_to, or the result is empty if no label was found.
	    String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Have a title, get any other info available
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// Append the uri if the item allows sharing it
				if (item.hasShareableUri()) {
					// The title is non-empty on this path, so a space always separates it from the
					// uri.
					label = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					label = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Second step of the sound commands. It stores the command and track, then checks storage
     * write permission. Without it, a rationale dialog or the system request follows, and
     * onRequestPermissionsResult finishes the command. With it, the sound is set at once and the
     * pending fields are reset.
     */
    private void setTrackWithPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                Audio589972.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Explain reason if necessary
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                Audio589972.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog asking user permission
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // The positive button requests permission with permissionRequestCode as it
                        // stands at click time.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try to get permission now
                                ActivityCompat.requestPermissions(
                                        Audio589972.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear permissions and pending command
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear permissions and pending command
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Without a rationale to show, the system request goes out directly with the
                // command's code.
                ActivityCompat.requestPermissions(
                    Audio589972.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes other than the three sound commands set nothing but still clear the pending
            // fields.
            switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // Clear the permission request and pending index
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON file no older than maxAgeMillis. The answer
     * arrives as a broadcast handled by PlaylistManagerReceiver, where NOT_LOADED leads to
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Call service to load the playlist, it will broadcast the list
        // when it's finished
        final Intent loadIntent = new Intent(
                "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.action.LOAD", null, this, Audio589972_PlaylistManager.class);
        loadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME",
                "Audio589972_playlist.json");
        loadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Finishes a lookup. The task and pending track are cleared at once; then, on the main thread,
     * the progress dialog is closed, the info fields are filled and the info dialog is shown. With
     * stream info, the title gains the song title after a blank line, and the stream status lists
     * online state, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always emptied.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrack = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // empty() is compared by reference, so only the instance it returns counts as
                    // no info.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator is used between the info lines.
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is treated as a flag: any non-zero value reads as online.
                        String shoutcast = getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + eol;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
             });
        }
    }

    /**
     * Hands a new list to the service while keeping the playing track. If the service's list is
     * neither the same as playlist nor a match for the new list, the service keeps its own list.
     * Otherwise the service's current track is found in the new list, and the service's playback
     * state is copied, before the list is set.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the current track selected in the new list
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused when it still holds the playing item.
                    // Otherwise the item is searched by equality and then by uri. Example: index 3
                    // still holding the playing item keeps 3; if the list shifted, indexOf finds
                    // the new position, and indexOfUri covers a rebuilt item with the same uri.
                    if (currentTrackIndex == -1 || !AudioItem.isSameItem(
                        servicePlaylist.getItem(currentTrackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // Select a valid track
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copy the playback state from the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, or swaps its playlist, then restores the saved scroll row. With both playlist and
     * service present, it starts the requested track, or track 0 for a pending auto play, only if
     * the service is stopped or paused on another list.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // Create a new adapter with the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                this.playlist,
                R.layout.audio_list_row_audio589972));
        } else {
            // Change its list
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore the list view scroll position
        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // If there is a pending track, start it
                boolean isSamePlaylist = this.playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on a different list.
                // While playing, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The request is cleared even if nothing started, so it is never retried.
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request the method ends here, leaving the flag as it was.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * SEQUENTIAL redraws the shuffle icon in the active color. SHUFFLE keeps the image and uses
     * the default color. Any other mode behaves like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = -1;
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeIconColor;
                break;
            case SHUFFLE:
                color = defaultIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling where needed. It
     * updates the indicator, stores the mode name under PLAYLIST_MODE and shows any message.
     * Turning shuffle on reshuffles the local list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the shuffle mode on the current list and save it for later use
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Always shuffle the list when it's set
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service list unless it has the same tracks as the current list
                boolean needsShuffle = true;
                if (this.playlist != null) {
                    // The service list is reshuffled only when its tracks differ from the local
                    // list's, so a list already shuffled above is not shuffled a second time.
                    needsShuffle = !serviceList.hasSameTracks(this.playlist);
                }
                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        // Always reset the mode indicators
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in the active color. ALL_TRACKS uses the plain icon and
     * ONE_TRACK the repeat-one icon, both finally in the default color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
       int color = -1;

       // Just set the image to the intended state
       ImageView button = findViewById(R.id.indicator_repeat);
       if (button != null) {
           switch (mode) {
           case OFF:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = activeIconColor;
               break;

           case ALL_TRACKS:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = defaultIconColor;
               break;
           case ONE_TRACK:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = defaultIconColor;
               break;
           default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
               return;
           }

           button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
       }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its setter rather than onto its
     * list. The local list, the indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode on the service and the current list
        // and save it for later use
        if (this.audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the repeat mode into the playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Set indicator and preferences
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single toast is reused, so quick successive changes replace the message rather than
     * queueing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of a sound command when system settings cannot be written. It stores the command
     * and track, explains the need, and on OK opens the system write-settings page for this
     * package; onActivityResult resumes from there. Cancel or dismissal drops the command.
     */
    private void requestWriteSettingsPermission(int commandId, int index) {
        permissionRequestCode = commandId;
        pendingTrackIndex = index;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent settingsIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(
                            Uri.parse("package:com.elrizo.HindiSongsCollections"));
                        Audio589972.this
                            .startActivityForResult(
                                settingsIntent,
                                REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear permissions and pending command
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clear permissions and pending command
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * statusText keeps the text even when no view is found, so it can be saved and shown again
     * after recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Checks everything before handing off to SetRingtoneService: external storage mounted, a
     * playlist, a valid index, and an item that is not a live stream; ringtones also need
     * telephony. Each failure shows its own toast. The service receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            // type must be one of the three RingtoneManager constants, because getRingtoneTypeName
            // throws for any other value while building this message.
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones need a phone
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }
        // The folder travels with the item because asset uris are relative to it, as in
        // onPrepareDialog.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The view is looked up lazily and kept; no view means the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, then confirms through the adapter that a row exists there. With a
     * service reference, it hands over this list and sends a PLAY intent with the index; without
     * one, nothing is sent. titleView is cleared so the next title update looks the view up again.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        boolean playTrack = false;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            // The adapter's item is used only to confirm that a row exists at the index.
            item = (AudioItem)adapter.getItem(index);
            if (item != null) {
                playTrack = true;
            }
        }

        if (playTrack) {
            if (audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(
                    this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
                startService(playIntent);
                this.titleView = null;
                // audioService can remain set after onStop unbinds, so the play intent is also
                // used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    this.bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // Just update the playback UI, service is already bound
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looked up lazily; the blink timer and stopProgressBlink work on the same cached view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to names used in messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Asks the manager service to rebuild the list from the four resource arrays and save it to
     * the JSON file afterwards. Meanwhile a list built with no tracks, carrying the current modes,
     * becomes the manager's current playlist. The refresh animation runs until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
        // Call service to expand the playlist, it will broadcast the list
        // when it's finished
        final Intent expandIntent = new Intent(
            "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio589972_PlaylistManager.class);

        // Put up a temporary playlist while the list expands
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio589972/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Set before the service starts, so the manager holds this temporary list from the moment
        // the expansion begins.
        Audio589972_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only build it up using the local resources
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589972_track_files);
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589972_track_titles);
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589972_track_descriptions);
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589972_track_types);
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589972_playlist.json");
        // Force save it when it expands
        expandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Preferences under a fixed name, unlike getPreferences used for the scroll row, which belongs
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences decide: loadRepeatMode returns the stored mode, or OFF when none is stored. The
     * playlist, then the service, then OFF are consulted only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode current = loadRepeatMode();
        if (current == null) {
            if (this.playlist != null) {
                current = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                current = this.audioService.getRepeatMode();
            } else {
                current = Playlist.RepeatMode.OFF;
            }
        }

        return current;
    }

    /**
     * Same order as getRepeatMode: stored mode or SEQUENTIAL from preferences, then playlist, then
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode current = loadShuffleMode();
        if (current == null) {
            if (this.playlist != null) {
                current = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                current = this.audioService.getShuffleMode();
            } else {
                current = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return current;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode prefMode;

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            prefMode = Playlist.RepeatMode.valueOf(sp.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            prefMode = null;
        }

        return prefMode;
    }

    /**
     * valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode prefMode;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            prefMode = Playlist.ShuffleMode.valueOf(sp.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            prefMode = null;
        }

        return prefMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row along with the playlist's playback state name and
     * current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example with an empty list; 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches the local one, whether or not anything is playing. Many
     * UI updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null url or one equal to lastBadHtml.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Before API level M there is no per-app write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Without a TelephonyManager the device is assumed to be a phone. Otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhoneService() {
        boolean hasCellPhone = false;

        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasCellPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            // No service, use default value
            hasCellPhone = true;
        }

        return hasCellPhone;
    }

    /**
     * Only fully mounted storage counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio589972.this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Expanding the refresh item's action view shows the refresh animation. Before the menu
     * exists, the request is recorded for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared in every case, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. While the service plays this list, the bar is
     * enabled, its maximum set to the duration, position and both times filled, the title taken
     * from the service unless one is shown, ticks started while playing, and a seek listener
     * attached. Otherwise everything resets to 0:00, the title shows no_track, blinking stops and
     * all rows redraw.
     */
    private void updatePlaybackUi() {
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                // If we're playing, get the time info right now
                if (audioService.hasTrack()) {
                    int position = -1;

                    int duration = audioService.getDuration();

                    // Set maximum value
                    progressBar.setMax(duration);

                    // The service's text replaces the title only when no title view is cached, no
                    // text is stored, or the text is no_track, so a message set by a broadcast
                    // stays visible.
                    if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows as 0:00.
                    duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationText);

                    // If playing, start update ticks
                    if (audioService.isPlaying()) {
                        // Starts the one-second loop that progressUpdater continues for as long as
                        // the service plays.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this list. setProgress
                // calls from code report fromUser false and are ignored.
                progressBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only do this if we've received a user change
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Set the text
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled so the bar cannot be dragged while the service plays another list or
                // nothing.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopProgressBlink();

                // Trigger a redraw of the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One of play and pause is visible: pause only when playing and the service plays this list,
     * so a service busy with another list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (!showPause) {
                this.playButton.setVisibility(View.VISIBLE);
            } else {
                this.playButton.setVisibility(View.GONE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (!showPause) {
                this.pauseButton.setVisibility(View.GONE);
            } else {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The manager saves its static current playlist, so this list is placed there before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        // Call service to save the playlist
        final Intent saveIntent = new Intent(
                "com.elrizo.HindiSongsCollections.Audio589972.PlaylistManager.action.SAVE", null, this, Audio589972_PlaylistManager.class);
        saveIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME",
            "Audio589972_playlist.json");

        // Set current playlist into the manager's playlist
        Audio589972_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    /**
     * Stops blinking and forces the time visible, because a stop can land in the invisible phase.
     * If the time view was never looked up, nothing happens.
     */
    private void stopProgressBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
