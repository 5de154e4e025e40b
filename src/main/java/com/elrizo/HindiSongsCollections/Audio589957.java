/*
 * Shows one playlist of audio tracks in a list with play, pause, previous, next, shuffle, repeat
 * and seek controls, and drives playback through AudioService. The activity reads the service's
 * state directly over the binder and sends it commands as action intents through startService. A
 * fixed playlist is built from resource arrays; an expandable one is loaded, expanded and saved by
 * Audio589957_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service state is only live between the two. Shuffle and repeat modes
 * persist in SharedPreferences and are pushed to both the activity's playlist and the service's.
 * Long-pressing a row offers track info, sharing, ringtone, notification and alarm sounds, and
 * cache actions.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for every transport button, and it is the adapter's
 * listener for row taps and row context menus, so all user input arrives through onClick,
 * onItemClick and onCreateContextMenu.
 */
public class Audio589957 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

    /**
     * -1 means no label has been chosen yet; onCreate replaces it with the app's default label
     * resource, which share text falls back to when no track text can be built.
     */
    int shareSourceId = -1;

    /**
     * Starts as STREAM and is overwritten in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags gate the context menu entries and the toolbar share item; onContextItemSelected
     * checks them again, so an entry added while a flag was on does nothing once it is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Member objects
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or onStop. bindPending
     * turns true as soon as bindService is called and is cleared only in onStop, so onStart binds
     * only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * from onStart to onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private static boolean loggingEnabled = true;

    // Cache support
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * A running cache reconciliation task; onStop cancels it with interruption and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when the track info dialog is first created; onSaveInstanceState reads the scroll
     * position of its inner scroll view, and onPrepareDialog fills its rows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved across recreation and applied after the
     * dialog lays out; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Track info fields built by showTrackInfo, written to the saved-state bundle and shown by
     * onPrepareDialog; an empty or null field hides its heading, separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable so a recreated activity knows a fetch was pending, and it is cleared when results
     * arrive, the fetch is cancelled, or an asset cannot be opened.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A stream URI for which remote info lookups are skipped; hasNewHtml compares against it.
     * Being volatile, a write on any thread is seen by the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager instead of being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Whether the toolbar keeps its refresh item; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Request to play track 0 once a playlist and a bound service are both available; onCreate
     * sets it false and both consumers clear it after use.
     */
    private boolean resumeAutoPlay;
    /**
     * Set when the instance is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index passed in the "AutoPlayTrack" extra; -1 means none. It is consumed once, by
     * refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Hold a ringtone-type request code and a track index while permission dialogs or the system
     * settings screen are open; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Mirrors the text last put into the track title view, so it survives recreation and lets the
     * receivers tell a "no track" label from a real title.
     */
    private String statusText;
    /**
     * Background color from the toolbar swatch, applied to the music controls.
     */
    private int controlsBackgroundColor;

    private Playlist playlist;

    private AudioCacheController cacheController;

    // UI references
    private TextView titleView;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity, which is the main thread.
     */
    private final Handler handler = new Handler();
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the current-time label between visible and invisible, making the elapsed
     * time blink while playback is paused; it does nothing until that label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Sdcard support
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so media mounted read-only or removed makes setRingtone
        // refuse with a toast.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate.
        return getString(R.string.Audio589957_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, then either asks the playlist manager for a playlist or builds one from
     * resources. Playback UI is not refreshed here; that waits for onStart and the service
     * connection.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio589957_activity_title);
        // The transport controls live in a separate layout inflated into a ViewStub; if inflation
        // yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because setPlayPauseVisible toggles their visibility on
        // every state change.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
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

        // Shuffle and repeat indicators are also buttons: a tap cycles the mode through onClick.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical linear layout; saveScrollState and restoreScrollPosition read and move its
        // first visible position.
        recyclerView.setLayoutManager(layoutManager);

        // Only replaced while still unset, so a value already chosen stays.
        if(shareSourceId == -1) {
            shareSourceId = AppLabels.getDefaultLabelResId(this);
        }

        // By default, don't show track info dialog
        boolean showTrackInfo = false;

        // On recreation, restores the title, track info and refresh flags under the same keys
        // onSaveInstanceState writes.
        if(savedInstanceState != null) {
            // Restore ourself to our saved state.

            // See if we were showing the track info dialog
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing track info, which makes the
            // playlist load below ask for no cached data age.
            if(pendingTrackInfo != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts the last title back into the title view before the
            // service reconnects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if(startingIntent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        resumeAutoPlay = false;

        // If the playlist manager is already loading or expanding, a new request is not started;
        // the broadcast from the running job will deliver the playlist.
        if(!Audio589957_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist may be expandable (loaded from a remote source)
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio589957_track_types, R.array.Audio589957_track_files);
            // For an expandable playlist the maximum cache age is 86,400,000 ms (24 × 60 × 60 ×
            // 1000, one day), or 0 when the track info dialog was showing or a fetch was pending.
            if(playlistExpandable) {
                needRefresh = true;

                // Check for saved data
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? PLAYLIST_CACHE_TIMEOUT_MS : 0L);
            }
            else {

                // Setup the playlist builder.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is given to the empty playlist that expandPlaylist hands the
                // manager.
                builder.name = "Audio589957/playlist_9";

                Playlist.PlaylistBuilder trackBuilder = builder
                        .fromResources(this, R.array.Audio589957_track_files, R.array.Audio589957_track_titles,
                                R.array.Audio589957_track_descriptions, R.array.Audio589957_track_types);
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's last choice.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // A playlist built from resources needs no manager round trip and is shown at
                // once.
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh launch decides expandability here; a recreated activity keeps the flag
            // it saved.
            if(savedInstanceState == null) {
                // See if the playlist can be expandable - but don't load saved data,
                // since we are already in the process of expanding
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589957_track_types, R.array.Audio589957_track_files);
                needRefresh = playlistExpandable;
            }

            // If the playlist is being expanded, start the refresh animation
            if(Audio589957_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the "Volume" buttons affect the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the content ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed in the content layout; onDelayedAdLoad loads it into the same
        // layout again.
        AdManager.loadBanner(this, contentLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Remembers the display rotation at creation time.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the control colors from the toolbar theme instead of
        // a given text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same content layout used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background color, in which case the controls keep their
        // current background; the text color is still passed on, and -1 there again means derive
        // it from the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second triggers a full expand.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Build the intent
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.LOAD", null, this, Audio589957_PlaylistManager.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589957_playlist.json");
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Refresh the playlist from the Playlist object
     */
    private void refreshPlaylistAdapter() {
        // If we don't have a reference to the recycler view, we can't
        // refresh the playlist adapter.  Just silently return until we have
        // one.
        if(recyclerView == null) {
            // Nothing is lost by returning early, because the playlist is applied again the next
            // time this runs.
            return;
        }

        // Make sure the adapter is attached to the recycler view
        if(recyclerView.getAdapter() == null) {
            // The adapter is not set.  Create the adapter and set it.
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio589957);
            // The first call creates the adapter with this activity as item click and context menu
            // listener; later calls hand the new playlist to the existing adapter instead.
            recyclerView.setAdapter(newAdapter);
        }
        else {
            // Get the recycler adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position of the list, if we got one
        restoreScrollPosition();

        // Auto-play needs a bound service; if it is not bound yet, onServiceConnected runs the
        // same auto-play logic when it connects.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                final boolean playingCurrentPlaylist = playlist.matches(currentPlaylist);

                // Play the track if the player is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    // Example: when the service is stopped, or paused on a different playlist, the
                    // requested track plays; when it is playing anything, or paused on this
                    // playlist, nothing is started and the request is dropped.
                    playTrack(autoPlayTrack);
                }

                // Reset the playlist track
                autoPlayTrack = -1;
                // The request is used up whether or not a track was started, so it cannot fire
                // again on a later refresh.
                resumeAutoPlay = false;
            }
            else {
                if(resumeAutoPlay) {
                    final Playlist currentPlaylist = audioService.getPlaylist();
                    final boolean playingCurrentPlaylist = playlist.matches(currentPlaylist);

                    // Play the first track if the player is stopped, or paused on another playlist
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        // The same rule as above, but always starting from the first track.
                        playTrack(0);
                    }

                    resumeAutoPlay = false;
                }
            }
        }

    }

    /**
     * Plays a row: moves the playlist's current index, looks the item up through the adapter,
     * gives the service this playlist and sends it a PLAY intent carrying the index. An index with
     * no item in the adapter, or no service, does nothing beyond moving the index.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the recycler adapter
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

        // Get the selected file and play it
        AudioItem info = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (info != null && audioService != null) {
            // Save current playlist to the service's playlist
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 everywhere the activity hands the service a playlist.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Play the selected track index
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
            // The service is started rather than only bound, so playback keeps going after this
            // activity unbinds in onStop.
            startService(intent);

            // Reset the title view
            titleView = null;

            // If not bound yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now. The title view reference was
            // dropped just above so the next title update looks it up again.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the playback UI with our current status
                updatePlaybackUi();
            }
        }
    }

    /**
     * Binds the audio service, registers the three local receivers and refreshes the controls;
     * everything set up here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get our player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If there's a pending service connection, just get the status
        if (!serviceBound && !bindPending) {
            // Marked before calling bindService so a second onStart before the connection arrives
            // does not bind again.
            bindPending = true;

            // The bind uses the START action with player type 0.
            Intent intent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register an AudioServiceReceiver
        if (audioServiceReceiver == null) {
            // Only these five service broadcasts reach AudioServiceReceiver; a new broadcast type
            // must be added here too.
            IntentFilter audioIntentFilter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Register a SetRingtoneReceiver
        if (ringtoneReceiver == null) {
            // Results of the set-ringtone service.
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register a PlaylistManagerReceiver
        if(playlistReceiver == null) {
            // Results of the playlist manager's load, save and expand jobs.
            IntentFilter playlistIntentFilter = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Update the playback UI.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list scroll position is persisted on every pause so refreshPlaylistAdapter can restore
     * it after recreation or reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();

        configChanging = false;
    }

    /**
     * When returning to a stopped activity with an expandable playlist, refreshes ads and checks
     * the manager's stored status: EXPANDED starts a new expand, SAVED reloads the file with the
     * one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            // See if the playlist was saved out
            final PlaylistStatus status = Audio589957_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_TIMEOUT_MS);
            }
        }
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds the service, unregisters the receivers
     * and drops the view references that the receivers and updaters use.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio589957_PlaylistManager.isSavingOrExpanding(this)) {

            // Skipped while the manager is saving or expanding, so a save is not started on top of
            // a running job.
            savePlaylist();
        }

        // Cancel the cache sync task if it is running
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is done while a bind is still pending too, because bindService has already
        // registered the connection.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release view refs
        titleView = null;
        // With the seek bar dropped, progressUpdater stops on its next run, and updatePlaybackUi
        // looks the view up again when it next runs.
        seekBar = null;

        // Stop any refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Scrolls the list back to the first visible row stored under "listIndex" in this activity's
     * private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            final int firstVisibleItem = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * on an empty list, and that is stored as row 0. The playlist's playback state name and
     * current index are stored with it.
     */
    private void saveScrollState() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before the activity
                    // goes further in its lifecycle.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // The flag stays true until the next onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the track info state and UI flags that onCreate reads back; the pending track is saved
     * only while a fetch is pending, so onCreate's null check reflects that case.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        // Stored under the same key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is showing; otherwise nothing
        // is stored and onCreate reads its default of 0.
        if(showingTrackInfo) {
            // Get the scroll position of the track info view
            if(trackInfoView != null) {
                // Get the scroll view that contains the track data text view
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // If we cached track info, save it now
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Set from the display rotation in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Inflates the toolbar menu and drops the share and refresh items when they are disabled. This
     * is also where a refresh animation requested before the menu existed gets started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item always shows in the toolbar with its share icon.
        if (shareMenuEnabled) {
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

        // If we don't have a refresh action, remove the refresh item
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts an animation requested earlier, now that the item it runs on exists.
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Puts the check mark on the shuffle and repeat submenu entries that match the current modes
     * each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // SEQUENTIAL maps to the "off" entry and any other shuffle mode to "on".
                shuffleItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem;
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Starts as "off" so a mode not listed below still leaves an entry to check.
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. The share text is built from what the service is playing, else from
     * the playlist's current row, else from the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";

                // Example: now-playing text "Song A" with a shareable item gives
                // listening_to("Song A") followed by a space and the item's URI; text equal to the
                // "no track" string is skipped, and then only the URI is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        // Only add a URI if we are not playing an asset or resource
                        if(title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Build the "Now playing" text from the current status of playlist,
                    // if we aren't currently playing.
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: with nothing playing and no current row, the text becomes listening_to
                // applied to the app label chosen in shareSourceId.
                if (title.length() == 0)
                    title = getString(R.string.listening_to,
                            AppLabels.getLabel(this, shareSourceId));

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                handled = true;
                break;
            }
            //	Stops the player and frees up resources.
            case R.id.stop:
                // Sends STOP to the service; without a bound service the tap is consumed and
                // nothing happens.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves the scroll position first so the refreshed list can return to it, then asks
            // the manager to expand the playlist again.
            case R.id.refresh: {
                // Save the scroll position
				saveScrollState();

                // Start the refresh action
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // handled stays false for the shuffle entries, so the item is also passed to super
            // after the mode is changed.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat entries change the mode only when a playlist exists, and only then count as
            // handled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            default:
                break;
        }

        // Items not handled here fall through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows progress on the refresh item by expanding its action view; with no item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
		// If we have a refresh item, make it animate
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so an animation requested earlier is not
	 * started after the work has already ended.
	 */
	private void stopRefreshAnimation() {
		// If we have a refresh item, stop its animation
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
        startProgressWhenReady = false;
	}

    /**
     * Handles the transport buttons. Previous and next go to the service only when it is playing
     * this playlist; otherwise they only move the playlist's current row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }

        switch(v.getId()) {

            case R.id.prev: {
                final Playlist playlist = this.playlist;
                // Example: if the service is on another playlist, tapping previous only moves this
                // playlist's current index back by one and redraws the highlight, without touching
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
					playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                final Playlist playlist = this.playlist;
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				else if (playlist != null) {
					// MANUAL marks the advance as user-driven.
					playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				}
				else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Gives the service this playlist and asks it to play the playlist's current index, or
            // index 0 when there is no playlist, with player type 0.
            case R.id.play: {
                if (audioService != null) {
                    // Save current playlist to the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Play the selected track index
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Toggles shuffle, showing a toast with the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded playlists replace the
     * activity's playlist and are synced into the service; "not loaded" triggers a full expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured against the old playlist before it is replaced; a service with no
                // playlist also counts as playing this one, so it is given the new playlist below.
                boolean currentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap so the loaded playlist keeps the user's current
                // choice instead of whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the playlist through a static field, not through the
                // broadcast.
                Playlist loadedPlaylist = Audio589957_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the loaded playlist with the playlist the service is playing
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    refreshPlaylistAdapter();
                    // Indicators are redrawn after the adapter refresh so they match the modes
                    // copied onto the new playlist.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If we were playing this service's playlist, update the playlist
                    if(currentPlaylistIsPlaying) {
                        // Replaces the service's playlist with the new object only when the
                        // service was on the old one or had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the playback UI
                    updatePlaybackUi();

                    // If the current playlist is paused, blink the time label
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A playlist loaded while this playlist is paused starts the elapsed-time
                        // blink, the same as a Paused state broadcast would.
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so one is built from the source resources.
                expandPlaylist();
            }
            else if("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save is started here, because expandPlaylist
                // already asked the manager to save after expanding. The animation stops whether
                // or not a playlist came back.
                boolean currentPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio589957_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the expanded playlist with the playlist the service is playing
                    syncServicePlaylist(playlist);

                    // Refresh the playlist adapter
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If we were playing this service's playlist, update the playlist
                    if(currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
                // A status name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException; only ERROR_EXPANDING is acted on.
                PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
                if(status != null) {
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

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * and playback state when it was playing a playlist with the same id.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service is playing a matching playlist at index 3, and that track sits at
        // index 5 in the new list. Index 3 no longer holds the playing item, so indexOf finds 5,
        // falling back to a URI search, and the new list's current index becomes 5. A service list
        // that is not the same as this.playlist and does not match the new one is left untouched.
        if(audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if(serviceList != null) {
                if(!serviceList.isSameAs(playlist)) {
                    if(!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    int newIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept when it is set and still points at the item
                    // being played; otherwise the playing track is searched for in the new list.
                    if(newIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        // Find the index in the new playlist that matches the playing track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if(newIndex == -1) {
                                // We didn't find the track, check the URI
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    // If we found the old track, use it
                    if(newPlaylist.isValidIndex(newIndex)) {
                        // A track that is not found leaves the new playlist's current index
                        // unchanged; the new list then takes the service's playback state.
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Make the playback state of the new playlist match the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Ensure that the service is serving the new playlist object
            audioService.setPlaylist(newPlaylist);
            // Reached whenever the method did not return early above, even if the service had no
            // playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the playlist to save from its static field, so that field is set before
     * the SAVE intent is sent; the outcome arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        // Build the intent
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.SAVE", null, this, Audio589957_PlaylistManager.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589957_playlist.json");
        Audio589957_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. The manager is first given
     * an empty playlist carrying this playlist's name, source, modes and owner to fill in; the
     * intent uses the application context, and the result arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        // Build the intent
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589957.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589957_PlaylistManager.class);

        // Setup the playlist builder
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio589957/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio589957_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589957_track_files);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589957_track_titles);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589957_track_descriptions);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589957_track_types);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589957_playlist.json");
        // Asks the manager to write the expanded playlist to the same file loadPlaylist reads.
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh action
        startRefreshAnimation();
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, redraws the
     * indicator, saves the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist;

        playlist = this.playlist;
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list right away; switching back to SEQUENTIAL
                // only changes the mode field.
                playlist.shuffle();
            }
        }

        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no activity playlist or
            // hasSameTracks reports different tracks, so a list that shares this playlist's tracks
            // is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds both the shuffle and repeat modes.
        return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reuses a single Toast, so rapid taps replace the text in place instead of queueing one toast
     * per tap.
     */
    private void showToast(String message) {
        if(message == null || message.length() == 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the which argument; dismissing
        // by back or touching outside goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The saved value always wins. getSavedShuffleMode returns non-null whenever preferences
     * exist, because it defaults to SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if(shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The service gets the new repeat mode through its own setter, while the activity's playlist
     * gets it by field; the mode is then saved and the indicator redrawn.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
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

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode: the saved value, defaulting to OFF, comes first.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if(repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Shows shuffle off in the dimmer tint color and shuffle on in the normal color; only
     * SEQUENTIAL and the default branch reset the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? tintColor : normalColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the tint color, ONE_TRACK the repeat-one icon, and ALL_TRACKS
     * the repeat icon; the last two end up in the normal color through the filter applied after
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = normalColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    // Returns early so the final filter below does not replace the tint applied
                    // here.
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted without any
     * UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When we successfully set the ringtone sound, we don't need to do anything at the moment
            if("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. It is only
     * live while the service is playing this playlist; otherwise the controls reset to a disabled
     * "0:00" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar stays disabled unless the bound service is playing this very playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Request the current position over the binder
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, in the same units as getPosition
                    // and TimeFormat.
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when none has been shown or it is
                    // the "no track" text, so an error message set by a broadcast is not
                    // overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String stringVal;
                    // -1 means the service has no position, shown as progress 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        stringVal = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        stringVal = "0:00";
                    }
                    setCurrentTime(stringVal);
                    int max = audioService.getDuration();
                    stringVal = max != -1 ? TimeFormat.format(max) : "0:00";
                    setTotalTime(stringVal);

                    // Starts one-second progress polling; progressUpdater reschedules itself while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        // Update the seek bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only drags by the user seek,
                // and the service seeks only when it is on this playlist; the label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Update the current position label on
                        // the UI.
                        if (fromUser && audioService != null) {
                            // User actually slid the seek bar.
                            if (isPlayingCurrentPlaylist()) {
                                // Pass the progress to the service
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());

            } else {
                // Not playing this playlist: the controls are reset, the title shows "no track"
                // and the list is redrawn so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist that matches the one the service holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Applies service broadcasts to the controls; every broadcast is ignored while the service is
     * playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            final boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
            if(!playingCurrentPlaylist) {
                // Not playing the current playlist, nothing to update
                return;
            }
            if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
                intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                // The state name extra must be the name of a PlaybackState constant; valueOf
                // throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the new title and the pause button, stops blinking and
                    // resets progress to zero before playback begins.
                    case Preparing:
                        // Update the title view
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing: a full refresh, which also restarts progress polling.
                        updatePlaybackUi();

                        setPlayPauseVisible(true);

                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused: shows the play button and starts the elapsed time blinking.
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop may have dropped the seek bar reference, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();

                        // Just remove the "Current" label
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }
                // Each state change redraws the list so row state reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 if missing.
                    int position = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the text out of the message
                String playingText = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; otherwise, while the service is
                // stopped and the label shows something other than "no track", the label is
                // cleared. Example: "Song A" arriving after a stop blanks the title.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If we aren't playing anything, clear the label
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is found once and cached; onStop leaves this reference in place.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Runs on the main thread through postDelayed. It sets the seek bar and label from the
     * service's position and posts itself again one second later while the service is playing; a
     * missing service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            String stringVal;
            if(position != -1) {
                seekBar.setProgress(position);
                stringVal = TimeFormat.format(position);
            }
            else {
                // A position of -1 is passed to the seek bar as it is, with the label showing
                // "0:00".
                seekBar.setProgress(position);
                stringVal = "0:00";
            }
            setCurrentTime(stringVal);

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Files table update task
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * The activity whose playlist and services the task reads; it has to be assigned before
         * execute, because doInBackground dereferences it first.
         */
        Audio589957 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and with what the service is playing; it returns true when any record changed,
         * so the list is redrawn afterwards.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist localPlaylist = activity.playlist;
            AudioCacheService cacheService;

            boolean changed = false;

            if (localPlaylist != null && (cacheService = activity.cacheService) != null) {
                final boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                final boolean cacheWritable = NetworkUtils.isCacheWritable();
                // The item count is read once, so the loop walks that many items even if the
                // playlist changes size meanwhile; the loop also stops early on cancellation.
                final int count = activity.playlist.size();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on a different playlist, items are compared with
                    // AudioItem.empty() in place of the playing track.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.isSameTrack(currentTrack);
                            CacheItem cacheItem;
                            CacheItem.CacheState state;

                            if (cacheService.isItemTracked(key)) {
                                cacheItem = cacheService.getCacheItem(key);
                                // A record marked cached whose file name is empty or whose file is
                                // missing, or whose cache storage is unavailable, loses its cached
                                // flag.
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheAvailable && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!hasFile) {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not flagged as cached becomes
                                    // cached if its file exists and goes back to NONE if not;
                                    // either way it counts as a change.
                                    boolean hasFile = cacheAvailable && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFile) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Check for queued items
                                state = cacheItem.state;
                                // A queued item starts downloading with defaults when the cache is
                                // writable and the item is cacheable and not a live stream.
                                if (cacheWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadWithDefaults(item.uri);
                                    }
                                } else {
                                    // Example: an item still marked PLAYING or STREAMING while
                                    // another track is current, or while the service is on another
                                    // playlist, is set to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isCurrentPlaylist || !itemIsCurrent)) {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update current track state
                            if (isCurrentPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    cacheService.setItemStatus(key,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the file checks run; playback states are left
                    // as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = localPlaylist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            CacheItem cacheItem;

                            if (cacheService.isItemTracked(key)) {
                                cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean hasFile = cacheAvailable && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!hasFile) {
                                        cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheAvailable && activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (hasFile) {
                                        cacheService.setItemFlag(key, true);
                                    } else {
                                        cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (localPlaylist != null) {
                // Only the local variable is assigned here.
                cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // If we actually changed something, update the list.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Accepts cache service broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored; otherwise the row
     * is played.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, and
     * onContextItemSelected reads it back to find the track, while the group id picks the action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Track Info menu item
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android M the right to write system settings comes with the install, so this is
     * always true; from M it depends on the user's grant.
     */
    private boolean canWriteSettings() {
        boolean grant = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            grant = Settings.System.canWrite(this);
        }
        return grant;
    }

    /**
     * A missing telephony manager is treated as having telephony; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then asks the user to open the system "modify settings" screen
     * for this package. onActivityResult resumes with request code
     * MANAGE_SETTINGS_ACTIVITY_REQUEST_ID; declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
                                startActivityForResult(intent, MANAGE_SETTINGS_ACTIVITY_REQUEST_ID);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Sets the sound once storage write permission is held; otherwise it asks for it, first
     * showing a rationale dialog when Android recommends one. The request code is the sound type,
     * so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void setRingtoneWithPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously*
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio589957.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: the sound is set immediately and the pending request
            // cleared.
            switch (type) {
                case SET_RINGTONE_REQUEST_ID:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_ID:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_ID:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for a ringtone, that the device has telephony. It then lets
     * SetRingtoneService copy and apply the file; each failed check shows its own toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Let the service copy the file and set it
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Continues a ringtone request once storage permission is granted, using the track index saved
     * in pendingRequestArg. A cancelled request arrives with empty results and does nothing; the
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Example: request 1 granted sets the stored track as the ringtone, request 2
                    // as the notification sound, request 3 as the alarm sound.
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case SET_NOTIFICATION_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case SET_ALARM_REQUEST_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                // Do nothing, we handle the rest in the parent

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request type/arg
        pendingRequestCode = -1;
        // Cleared after every result, including codes passed to super.
        pendingRequestArg = -1;
    }

    /**
     * Runs the chosen context action on the row whose position is carried in the item id; -1 and
     * unknown groups go to super, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;

        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // Write-settings permission is checked first, then storage permission inside
                // setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST_ID, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_ID, index);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_REQUEST_ID, index);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_ID, index);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_REQUEST_ID, index);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST_ID, index);
                    }
                }
                break;

            case GROUP_SHARE:
                // Shares the tapped row's text, falling back to the app label when
                // buildNowPlayingText returns nothing.
                if (shareEnabled) {

                    String title = "";
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            title = buildNowPlayingText(track);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, shareSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Caches a cacheable, non-live track: directly through a bound cache service, or
            // otherwise by starting the service with a DOWNLOAD intent that does not auto-play.
            case GROUP_CACHE:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if(cacheService == null) {
                            final Intent cacheIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.downloadWithDefaults(track.uri);
                        }
                    }
                }
                break;

            case GROUP_REMOVE:
                // Cancelling a download needs a bound cache service; without one the entry does
                // nothing.
                if(playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if(track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case GROUP_PLAY:
            case GROUP_PLAY_CACHED:
                // Both play entries play the row the same way.
                playTrack(index);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Downloads the track and then plays it. The service is handed a PendingIntent for
            // PLAY that carries the track index, playlist id, manager prefix and title, plus a
            // nested PendingIntent that loads the saved playlist first.
            case GROUP_CACHE_AND_PLAY:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Get the play action pending intent
                        final int autoPlayId = RequestCodeGenerator.next();
                        Playlist operatingList = playlist;
                        String title = track.title;

                        // Setup the play action
                        Intent playTrack = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class);
                        playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", index);
                        playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                        if(operatingList != null) {
                            playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", operatingList.id);
                        }
                        playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX", Audio589957_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", title);
                        }

                        // Setup a load intent, so the playlist can be reloaded before playing
                        Intent playlistLoad = Audio589957_PlaylistManager.createLoadIntent(this,
                                "Audio589957_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodeGenerator.next(), playlistLoad, 0);

                        // Set the playlist load intent
                        playTrack.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingTrackPlayIntent = PendingIntent.getService(this, autoPlayId,
                                playTrack, 0);

                        // Make sure we got a pending intent
                        if(pendingTrackPlayIntent != null) {
                            // If the cache service is running, just tell it to download the file.
                            // If not, start it back up to do the rest through a separate service object.
                            if(cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingTrackPlayIntent);
                            }
                            else {
                                final Intent cacheIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", pendingTrackPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; any other row is ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Pause the current track
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Stop the current track
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Evicting resets the stored progress of the row's URI to 0; if the row is the playing
            // track, playback also seeks to the start.
            case GROUP_EVICT: {
                if (audioService != null && playlist != null) {
                    boolean evicted = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        evicted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        evicted = true;
                    }

                    if (evicted) {
                        // Update the UI - for safety
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached file, starting the cache service with a DELETE intent when it is
            // not bound.
            case GROUP_DELETE:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if(track != null) {
                        if(cacheService == null) {
                            final Intent cacheIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;

            case GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if(track != null) {
                        // Storing the track before showing the progress dialog lets
                        // onPrepareDialog start the fetch for it.
                        pendingTrackInfo = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection.
        return true;
    }

    /**
     * Cancels any metadata fetch, stops the blink timer and drops the service reference before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfo = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text for one item. Example: title "Song", album "Album" and artist "Singer"
     * give "Song (Album, Singer)"; a shareable URI is appended after a space, and the result is
     * wrapped in listening_to. Without a title the URI alone is used, and with neither the result
     * is "".
     */
    private String buildNowPlayingText(AudioItem audioInfo) {
        String label = "";
        int id = R.string.listening_to;

        if(audioInfo != null && audioInfo.title != null && audioInfo.title.length() > 0) {
            String desc = audioInfo.title;
            String album = audioInfo.album;
            String artist = audioInfo.artist;
            String year = audioInfo.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The parenthesis is added only if at least one of album, artist or year is present,
            // joined with ", " in that order.
            if(hasAlbum || hasArtist || hasYear) {
                desc = desc + " (";

                if(hasAlbum) {
                    desc = desc + album;
                    if(hasArtist) {
                        desc = desc + ", " + artist;
                    }
                    if(hasYear) {
                        desc = desc + ", " + year;
                    }
                }
                else if(hasArtist) {
                    desc = desc + artist;
                    if(hasYear) {
                        desc = desc + ", " + year;
                    }
                }
                else if(hasYear) {
                    desc = desc + year;
                }

                desc = desc + ")";

            }

            if(audioInfo.hasShareableUri()) {
                // Only add URL if not playing asset or resource
                if (desc.length() > 0) {
                    desc = desc + " ";
                }

                desc = desc + audioInfo.uri;
            }

            label = desc;
        }
        else {
            String urlStr = audioInfo != null ? audioInfo.uri : null;
            if(urlStr != null && urlStr.length() > 0) {
                label = audioInfo.uri;
            }
        }

        // An empty label stays empty instead of becoming a bare "listening to" text, so callers
        // can test its length.
        label = label.length() > 0 ? getString(id, label) : "";
        return label;
    }

    /**
     * Receives the audio service once bound. It refreshes the controls, then makes the activity
     * and the service share one playlist object, then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cName, IBinder iBinder) {
            final ServiceBinder binder = (ServiceBinder) iBinder;
            // The service comes from the binder's serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // If we are playing a playlist now, and the stream is paused, blink the time label
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    // A service already holding a non-empty matching playlist keeps it, and the
                    // activity and adapter adopt that object so both show the same current track
                    // and state; a service with no or an empty playlist is given this one.
                    if(playlist.matches(currentPlaylist)) {
                        // Make the catalog match the current playlist
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Check to see if we have an autoplay track.  If so, play it.  Otherwise,
                // play the resume track.
                if(autoPlayTrack >= 0) {
                    // The same auto-play rule as refreshPlaylistAdapter, run here for the case
                    // where the playlist was ready before the service connected.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                }
                else if(resumeAutoPlay){
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps the last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName cName) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection object.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service selects the shared cache file and preloads this
        // activity's own cache file.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Select the audio cache file
            cacheService.selectFile("audio_cache.dat");

            // Preload this activity's cache file
            cacheService.preloadFile("Audio589957_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the cache controller reference.
            cacheBound = false;
            cacheController = null;
        }
    };

    // UI stuff
    private ImageButton playButton;
    /**
     * pauseButton and the view fields below are looked up on demand, and onStop clears seekBar so
     * it is looked up again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;

    // Colors
    private int normalColor = -536870913;
    /**
     * Both colors are replaced in onCreate by applyThemeColors.
     */
    private int tintColor = -536870913;

    /**
     * Shows exactly one of play and pause: pause only when playing is requested and the service is
     * on this playlist. Example: a Preparing broadcast for another playlist never reaches here,
     * but a call with playing true while the service is on another playlist still shows play.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean playPressed = false;
        if(playing) {
            // Only show the pause button when this playlist is the one playing
            playPressed = isPlayingCurrentPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPressed)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPressed)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static String getEventAction() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Colors the controls from the toolbar theme. -1 means take the primary text color from the
     * toolbar theme, and the tint uses the theme's secondary text color. When no toolbar theme is
     * found, normalColor keeps its previous value and the tint equals it.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, id));
                normalColor = color;
            }
        }
        else {
            normalColor = color;
        }

        tintColor = normalColor;

        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, id), normalColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(normalColor);
        }

        TextView currText = (TextView)findViewById(R.id.time_current);
        if(currText != null) {
            currText.setTextColor(normalColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if(totalText != null) {
            totalText.setTextColor(normalColor);
        }
    }

    /**
     * Stops blinking and makes the elapsed time visible, so it is not left hidden partway through
     * a blink.
     */
    private void stopTitleBlink() {
        if(blinkTimer == null || currentTimeView == null) {
            return;
        }

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Managed dialog ids: the track info result and the progress dialog shown while info is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids; each one selects an action in onContextItemSelected, while the item
     * id carries the row position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_REMOVE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_EVICT = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * These codes serve both as permission request codes and as the values held in
     * pendingRequestCode.
     */
    private static final int SET_RINGTONE_REQUEST_ID = 1;
    private static final int SET_NOTIFICATION_REQUEST_ID = 2;
    private static final int SET_ALARM_REQUEST_ID = 3;
    /**
     * Request code for the system "modify settings" screen, handled in onActivityResult.
     */
    private static final int MANAGE_SETTINGS_ACTIVITY_REQUEST_ID = 50;

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long PLAYLIST_CACHE_TIMEOUT_MS = 86400000L;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The progress dialog's
     * cancel listener cancels the fetch and removes the dialog, so a later request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel clears showingTrackInfo, so a
                                // later save does not record the dialog as showing.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no fetch is running.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info it fills the rows; for the progress
     * dialog it starts the metadata fetch for pendingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Each field's heading, separator line and text are shown only when the field is
                // non-empty, and hidden together otherwise.
                if(showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Update the Artist field
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the Album field
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the Year field
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the Shoutcast field
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    // Update the Description field
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the saved scroll position, if needed
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting delays the scroll until after the dialog's layout pass,
                                // when the content has a height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the fetch that fits the track type: stream info for live streams, tag reading
            // from an asset descriptor for bundled files, and a remote lookup for anything else.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem track = pendingTrackInfo;
                if(track != null) {

                    // Live streams are queried for stream info, other tracks for their file's tags
                    if(track.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml skips the lookup and shows empty
                        // stream info at once.
                        if(hasNewHtml(track.uri)) {
                            pendingTrackInfo = track;

                            // We need to give up the UI thread, so do this in an asynchronous task
                            Audio589957ItemLoadListener listener = new Audio589957ItemLoadListener(this, track);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{track.uri});
                        }
                        else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    }
                    else {
                        // Save a reference to the current track.  This will ensure we have it regardless of any state change
                        pendingTrackInfo = track;

                        Audio589957TrackInfoListener listener = new Audio589957TrackInfoListener(this, track);

                        if(track.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            metadataTask = task;
                            try {
                                String path = track.uri;
                                // Example: folder "Audio589957/playlist_9" and uri "track" open
                                // the asset "Audio589957/playlist_9/track"; with no playlist that
                                // folder name is used.
                                String folder = playlist != null ? playlist.folder : "Audio589957/playlist_9";
                                if(folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // An asset that cannot be opened clears the fetch state and posts
                                // the fallback task, returning before the normal break.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfo = null;
                                if(handler != null) {
                                    handler.post(new Audio589957TrackFallbackTask(this, track));
                                }

                                return;
                            }
                        }
                        else {
                            // Start the task
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{track.uri});
                        }

                    }
                }
                else {
                    // With no pending track, an error toast task is posted.
                    if(handler != null) {
                        handler.post(new Audio589957TrackErrorToastTask(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; this only compares and does not change
     * lastBadHtml.
     */
    private boolean hasNewHtml(final String url) {
        boolean hasNewHtml = false;
        if(url != null) {
            hasNewHtml = !url.equals(lastBadHtml);
        }
        return hasNewHtml;
    }

    /**
     * Resumes a ringtone request after the write-settings screen closes, if the user granted the
     * right; otherwise the pending request is dropped. Every result is then passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case MANAGE_SETTINGS_ACTIVITY_REQUEST_ID:
                if (canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingRequestArg != -1) {
                        // Set the ringtone as we just received permission to write settings
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;

            default:
                break;
        }

        // Pass the results up to the parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static accessors on an instance: showStreamInfo forwards to showTrackInfo, and the others
     * reset a field and return the new value for use in an assignment.
     */
    static void showStreamInfo(Audio589957 audio, AudioItem track, StreamInfo streamInfo) {
        audio.showTrackInfo(track, streamInfo);
    }

    static int resetTrackInfoScroll(Audio589957 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio589957 audio) {
        audio.pendingTrackInfo = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio589957 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
     * track info fields and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingTrackInfo = null;

        // If we found something, store it
        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String trackTitle;
                    // A streamInfo that is null or is the object StreamInfo.empty() returns counts
                    // as no stream data, giving just the track title and a blank stream section.
                    if(streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if(streamInfo.getSongTitle().length() > 0) {
                            // Example: title "Radio" and song "Song A" give "Radio", two line
                            // separators, then "Song A"; the stream section lists online status,
                            // current and unique listeners, peak, maximum and bitrate on separate
                            // lines.
                            trackTitle = track.title + crlf + crlf + streamInfo.getSongTitle();
                        }
                        else {
                            trackTitle = track.title;
                        }
                        trackInfoShoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = trackTitle;
                    // Artist, album and year are set to empty, so those rows are hidden in the
                    // dialog; the description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(track.uri);
                }
            });
        }
    }
}
