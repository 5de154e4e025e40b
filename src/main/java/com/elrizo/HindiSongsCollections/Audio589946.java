/*
 * Android activity that lists the tracks of one playlist and drives a music player bar beneath the
 * list. Playback runs in AudioService, which the activity binds to between onStart and onStop. The
 * connection callback reconciles the activity's playlist with the one the service holds, and local
 * broadcasts from the service, the playlist manager and the ringtone service update the controls
 * while their receivers are registered. The playlist is either built straight from resource arrays
 * or, when it is expandable, loaded or expanded by Audio589946_PlaylistManager, which hands the
 * result back through its static current playlist plus a broadcast. Context menu actions set
 * ringtones through a chain of write-settings and storage permission steps, and show track info
 * through a progress dialog whose preparation starts a background metadata task.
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

//
// Audio page: shows the playlist tracks and a music player at the bottom of the screen.
//
public class Audio589946 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper is shared by every instance of the activity; isParentReachable passes it this
     * activity and the "material" argument to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ReachabilityHelper helper = new AndromoActivity.ReachabilityHelper();

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while metadata is fetched. Its onPrepareDialog branch is what
     * actually starts the fetch, and showTrackInfo or the info callback removes it before showing
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    // request code used when asking for the write settings permission
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A group id selects the branch in onContextItemSelected, while the item id carries the
     * playlist position. onCreateContextMenu adds items only for the track info, ringtone,
     * notification, alarm and share groups; the other groups are still handled when a menu item
     * carries their id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_CACHED = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALTERNATE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_CACHED = 19;

    /**
     * These are passed as permission request codes and stored in pendingRequestCode.
     * onRequestPermissionsResult and requestStorageThenSet map each one back to a RingtoneManager
     * type, so each must stay distinct from the others and from WRITE_SETTINGS_REQUEST.
     */
    final private int RINGTONE_REQUEST = 1;
    final private int NOTIFICATION_REQUEST = 2;
    final private int ALARM_REQUEST = 3;

    private int toolbarColor;       // color of the toolbar so we can color the player
    /**
     * This mirrors the title view text so that it survives recreation through onSaveInstanceState.
     * refreshPlaybackControls and AudioServiceReceiver compare it with the no_track string to tell
     * whether the placeholder is showing before they overwrite it.
     */
    private String statusText;      // status text for the music player

    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; every use checks it for
     * null, because clicks, menus and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop. A null value means not
     * registered, which is what keeps onStart from registering a second receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection reports connected and cleared on disconnection.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;            // audio cache service (if available)
    /**
     * Follows the same lifecycle as audioReceiver: registered in onStart only when null, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; it is registered
     * and released together with the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used for every register and unregister call. LocalBroadcastManager
     * delivers only broadcasts sent within this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // cache synchronizer task
    private CacheSyncTask cacheTask;

    View trackInfoView;                 // view for track info
    /**
     * onSaveInstanceState reads this value from the dialog's scroll view and saves it.
     * onPrepareDialog applies it after layout, and each freshly fetched result resets it to 0.
     */
    int infoScrollY;                    // scroll Y offset of track info

    /**
     * The track info fields are filled by fillStreamInfo or by the info callback in
     * onPrepareDialog, read by onPrepareDialog to fill the dialog, and round-tripped through the
     * saved bundle. A null or empty field hides the matching section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * This is also written to the saved bundle, so onCreate can tell that a fetch was in progress
     * when the activity was recreated.
     */
    AudioItem pendingItem;              // item whose track info is being retrieved
    /**
     * The running fetch task, if any. The progress dialog's cancel listener and onDestroy cancel
     * it; the result paths set it to null once they complete.
     */
    TrackInfoTask metadataTask;         // async task that gets the track metadata
    /**
     * The last live-stream URL that returned no stream info. onPrepareDialog skips a new fetch
     * when isUrlChanged reports the same URL. It is volatile so that a write made from the result
     * callback is visible to other threads.
     */
    volatile String lastCheckedUrl;

    // flag that indicates whether the playlist is expanded by the playlist manager
    private boolean playlistExpandable;
    /**
     * When this flag is true, whichever of onServiceConnected and refreshPlaylistAdapter first has
     * both a playlist and the service plays track 0 and clears it. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;        // Required by RecyclerView to lay out the items
    /**
     * Captured in onCreateOptionsMenu only when refreshNeeded is true; otherwise it is null. When
     * it is null, showRefreshSpinner just records the request in refreshSpinnerOn.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it. It
     * is also saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerOn;
    /**
     * Decides whether the refresh action stays in the options menu. It is true for expandable
     * playlists and is restored from the bundle on recreation.
     */
    private boolean refreshNeeded;
    boolean trackInfoShowing;           // track info dialog is being shown

    /**
     * onServiceConnected can replace this with the service's own instance when the contents match.
     * When that happens, index changes made through this field act on the object the service
     * holds.
     */
    private Playlist playlist;          // our copy of the playlist
    private AudioCacheController cacheController;

    /**
     * These views are looked up lazily by the setters that use them. onStop nulls seekBar and
     * titleView so that the next refresh looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels. The share actions use it to
     * build a message when no track text is available.
     */
    int fallbackLabelResId = -1;
    /**
     * The pending request code and track index are carried across the permission dialogs, the
     * system settings screen and the permission result callback. -1 in either one means there is
     * no pending request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;  // type of player to use
    /**
     * A single Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyColorTheme. defaultColor tints the main controls, and
     * activeColor tints the shuffle and repeat indicators.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStop unbinds if either flag is set and clears both, so a bind still in flight is
     * also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These switches decide which context menu entries are added and which actions are honoured,
     * and shareOnToolbar decides whether the share action is pinned to the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnToolbar = true;
    /**
     * The phase of the paused-time blink; it is flipped on every tick of titleBlinker.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created together with the activity, so runnables posted to it run on the main thread.
     * Metadata results are passed through it before any dialog is touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Read from the launching intent's "AutoPlayTrack" extra, where -1 means no request. It takes
     * precedence over pendingAutoPlay and is consumed once, either in onServiceConnected or in
     * refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. Binding starts in onStart, or in playTrackAt when the activity
     * is not yet bound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs once the bind completes. It takes the service out of the binder, refreshes the
        // controls, then makes the activity and the service agree on one playlist before any
        // pending autoplay runs.
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            // The binder exposes the service through its serviceReference field rather than
            // directly.
            audioService = (AudioService)( (ServiceBinder)binder ).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before the playlist work, so they reflect the service
            // even when no playlist has been loaded yet.
            refreshPlaybackControls();          // update UI

            // blink the time if playback is paused
            if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                startTitleBlink();

            // Reconciling needs both sides. When the playlist is still loading,
            // PlaylistManagerReceiver does the same work once it arrives.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated the same as having none, so the activity's
                // playlist is installed in its place.
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // use the service playlist if it has the same content as ours
                    if ( playlist.matches( servicePlaylist ) )
                    {
                        // Adopting the service's instance makes the current index and playback
                        // state shown in the list the ones the service uses. The adapter is
                        // re-pointed so that it draws from that instance.
                        playlist = servicePlaylist;
                        // The start index is reset and autoplay is turned off so that simply
                        // connecting never starts playback on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // no playlist in the service yet so set ours into it without autoplay
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // An explicit track from the launching intent wins over pendingAutoPlay. For
                // example, with AutoPlayTrack=3 this plays row 3, then sets autoPlayTrack to -1
                // and pendingAutoPlay to false, so a later reconnection does not replay it.
                if ( autoPlayTrack >= 0 )
                {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay )
                {
                    playTrackAt( 0 );
                    pendingAutoPlay = false;
                }
            }

            // refresh shuffle and repeat indicators
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects and preloads this page's cache
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder )
        {
            // Like the playback connection, this takes the service from the binder's
            // serviceReference.
            audioCacheService = (AudioCacheService)( (ServiceBinder)binder ).serviceReference.get();
            cacheBound = true;

            // The shared cache data file is selected first, then this page's own cache file is
            // preloaded.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.preloadFile( "Audio589946_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            // Dropped together with the binding.
            cacheController = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable()
    {
        // Each tick flips the current-time view. Starting with titleBlinkOn false, the first tick
        // hides the view and the next one shows it, which produces the blink while paused.
        // resetTitleVisibility stops the blinker and forces the view visible again.
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility( ( titleBlinkOn ) ? View.VISIBLE : View.INVISIBLE );
                titleBlinkOn = !titleBlinkOn;
            }
        }
    } );

    /**
     * Updates the seek bar and time text from the service, then reschedules itself every 1000 ms
     * for as long as the service reports playing. Once playback stops, the chain ends by itself;
     * refreshPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                // update seek bar to show the new position
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text shows 0:00 instead of a
                    // formatted time.
                    if ( -1 != position )
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( TimeFormat.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTimeText( "0:00" );
                    }

                    // if we're playing then check again in a second
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    // this function constructs and returns the audio now-playing text
    private String buildNowPlayingText( AudioItem item )
    {
        // The result is built as: title, then optional details in parentheses, then the URI when
        // it is shareable, all wrapped in the listening_to string. For example, title "Song",
        // artist "A", no album and year "1999" gives "Song (A, 1999)", plus " <uri>" when
        // shareable. Without a title the text is the URI alone, and a null item yields "".
        String text = "";

        if ( null != item )
        {
            String title = item.title;      // start with title

            // check title for no content
            if ( null == title || 0 == title.length() )
            {
                // With no title, the URI becomes the whole text, and in this branch no details or
                // second URI are added.
                String url = item.uri;
                if ( null != url && url.length() > 0 )
                    text = item.uri;
            }
            else
            {
                // check for artist/album/year that can contribute to the text
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ( null != artist && artist.length() > 0 );
                boolean haveAlbum = ( null != album && album.length() > 0 );
                boolean haveYear = ( null != year && year.length() > 0 );

                // Details always keep the order artist, album, year, separated by ", ". Whichever
                // one comes first opens the parentheses, so there is never a leading comma.
                if ( haveArtist || haveAlbum || haveYear )
                {
                    title += " (";
                    if ( haveArtist )
                    {
                        title += artist;
                        if ( haveAlbum )
                            title += ", " + album;

                        if ( haveYear )
                            title += ", " + year;
                    }
                    else if ( haveAlbum )
                    {
                        title += album;
                        if ( haveYear )
                            title += ", " + year;
                    }
                    else if ( haveYear )
                    {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // A shareable URI is appended after a space, for example "Song (A) <uri>".
                if ( item.hasShareableUri() )
                {
                    if ( text.length() > 0 )
                        text += " ";

                    text += item.uri;
                }
            }
        }

        // An empty text stays "", without the listening_to wrapper, so callers can detect it and
        // fall back to the app label.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * The last step of the ringtone chain: it makes sure WRITE_EXTERNAL_STORAGE is granted, then
     * calls setRingtoneOrSound. The code and index are stored first because a grant arrives later
     * in onRequestPermissionsResult, which reads pendingTrackIndex instead of this call's
     * arguments.
     */
    private void requestStorageThenSet( int requestCode, int selectedId )
    {
        // save pending request data
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedId;

        // see if we have permission to use the storage or if we need to request it
        if ( PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            // When the system says an explanation is due, a confirm dialog comes first, and the
            // actual request is only made from its OK button.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // explain the request first, then perform it
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reuses the stored pendingRequestCode so that the result
                                        // callback can map it back to a sound type.
                                        ActivityCompat.requestPermissions( Audio589946.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                        break;

                                    // The negative button lands here and drops the pending
                                    // request, just as a cancel does.
                                    default:
                                        // clear pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                // clear pending request
                                pendingRequestCode = -1;
                                // Back or a tap outside the dialog only reaches the cancel
                                // listener, so the pending data is cleared here as well.
                                pendingTrackIndex = -1;
                            }
                        } );
                return;
            }

            // The pending fields stay set here; onRequestPermissionsResult uses them and then
            // clears them.
            ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            return;
        }

        // permission already granted so perform action now
        switch ( requestCode )
        {
            // Each request code selects the matching RingtoneManager type. An unknown code does
            // nothing except clear the pending data below.
            case RINGTONE_REQUEST:
                setRingtoneOrSound( selectedId, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_REQUEST:
                setRingtoneOrSound( selectedId, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_REQUEST:
                setRingtoneOrSound( selectedId, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        // clear pending info
        pendingRequestCode = -1;
        // The action has already run synchronously, so nothing is pending any more.
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and a
     * not-loaded answer triggers expandPlaylist. The max age travels as an extra; onCreate passes
     * 0 while track info was showing or being fetched.
     */
    private void loadPlaylistWithMaxAge( long maxAgeMillis )
    {
        Intent loadIntent = new Intent( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.action.LOAD", null, this, Audio589946_PlaylistManager.class );
        loadIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589946_playlist.json" );
        loadIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    // fills the track info fields from the item and its stream info
    private void fillStreamInfo( AudioItem item, StreamInfo streamInfo )
    {
        // Fills the info fields for a live stream. A null result and the shared StreamInfo.empty()
        // instance both mean no stream data, which leaves only the item's title and description.
        String info;
        // The comparison with StreamInfo.empty() is by identity, so only that exact instance
        // counts as empty here.
        if ( streamInfo != null && streamInfo != StreamInfo.empty() )
        {
            String eol = System.getProperty( "line.separator" );
            // The song title from the stream goes under the item title after a blank line; for
            // example, "Radio X" with song "Tune" becomes "Radio X", an empty line, then "Tune".
            // An empty song title leaves item.title unchanged.
            infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + eol + eol + streamInfo.getSongTitle() : item.title;

            // The status, listener counts, peak, maximum and bitrate each go on their own line
            // through localized format strings.
            info = getString( streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + eol
                    + getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) + eol
                    + getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) + eol
                    + getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) + eol
                    + getString( R.string.metadata_bitrate, streamInfo.bitrate );
        }
        else
        {
            infoTitle = item.title;
            info = "";
        }

        // Artist, album and year are blanked because stream info has none, so onPrepareDialog
        // hides those sections instead of showing stale values from an earlier track.
        infoShoutcast = info;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called with a fetch result, possibly from a worker thread. The pending state is cleared at
     * once, and the dialog swap is posted to the main thread through uiHandler.
     */
    private void showTrackInfo( final AudioItem item, final StreamInfo streamInfo )
    {
        // clear operation complete
        metadataTask = null;
        pendingItem = null;
        if ( uiHandler != null )
        {
            uiHandler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so that the next fetch
                    // recreates it and onPrepareDialog starts a new task.
                    removeDialog( DIALOG_GETTING_INFO );
                    fillStreamInfo( item, streamInfo );
                    // A new result always starts scrolled to the top.
                    infoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isUrlChanged( item.uri );
                }
            } );
        }
    }

    /**
     * Sets the shuffle indicator's icon and tint from the mode: SEQUENTIAL gets activeColor and
     * SHUFFLE gets defaultColor. Any other value resets the icon and uses activeColor.
     */
    private void updateShuffleButton( Playlist.ShuffleMode mode )
    {
        ImageButton btn = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( btn != null )
        {
            int color;
            switch ( mode )
            {
                case SEQUENTIAL:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = defaultColor;
                    break;

                default:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    btn.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            btn.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the indicator, persists the mode under "PLAYLIST_MODE" and shows the optional note.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String note )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when hasSameTracks says it differs from ours.
            // A playlist with the same tracks as the one just shuffled above is therefore not
            // shuffled a second time here.
            if ( mode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.hasSameTracks( playlist ) ) )
                servicePlaylist.shuffle();
        }

        updateShuffleButton( mode );

        // persist new mode
        SharedPreferences prefs = getAppPrefs();
        // The write is committed synchronously, so getEffectiveShuffleMode, which reads the same
        // key, sees the new mode right away.
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Menu-driven changes pass null, so only the toolbar indicator clicks show a toast.
        if ( note != null && note.length() > 0 )
            showToast( note );
    }

    /**
     * Sets the repeat indicator's icon and tint from the mode. ONE_TRACK gets the repeat-one icon;
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint.
     */
    private void updateRepeatButton( Playlist.RepeatMode mode )
    {
        ImageView btn = (ImageView)findViewById( R.id.indicator_repeat );
        if ( btn != null )
        {
            int color;
            switch ( mode )
            {
                case OFF:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = defaultColor;
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    btn.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    color = defaultColor;
                    break;

                default:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    btn.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            btn.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then updates the
     * indicator and persists the mode under "REPEAT_MODE", which getStoredRepeatMode reads.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String note )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );

        if ( playlist != null )
            playlist.repeatMode = mode;

        updateRepeatButton( mode );

        // persist new mode
        SharedPreferences prefs = getAppPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( note != null && note.length() > 0 )
            showToast( note );
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument, and the cancel listener only covers back or an outside tap.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener responseListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, responseListener )
                .setNegativeButton( android.R.string.cancel, responseListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when the caller says playing and
     * the service also holds this page's playlist, so another page's playback leaves the play
     * button here.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // these controls show playing only if our playlist is active
        if ( isPlaying && isCurrentPlaylistPlaying() )
            isPlaying = true;
        else
            isPlaying = false;

        if ( null == playButton )
            playButton = (ImageButton)findViewById( R.id.play );

        if ( playButton != null )
        {
            if ( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( null == pauseButton )
            pauseButton = (ImageButton)findViewById( R.id.pause );

        if ( pauseButton != null )
        {
            if ( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    // true if the cached file exists on storage
    private boolean isCachedFilePresent( String fileName )
    {
        // False when the cache service is absent or the name is null or empty. Otherwise the
        // result depends on the file at the path the cache service reports for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getItemPath( fileName ) ).exists();
    }

    /**
     * True for a non-null URL that differs from lastCheckedUrl; a null URL gives false. With
     * lastCheckedUrl still null, any non-null URL counts as changed.
     */
    private boolean isUrlChanged( String url )
    {
        return url != null && !url.equals( lastCheckedUrl );
    }

    /**
     * The first step of the ringtone chain on Android 6.0 and later when this app cannot write
     * system settings. On OK it opens the system screen for this package, and onActivityResult
     * picks the chain up again under WRITE_SETTINGS_REQUEST.
     */
    private void requestSettingsThenSet( int requestCode, int selectedId )
    {
        // save pending request data
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedId;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The data URI names this app's package, so the system screen
                                // opens on this app's own entry.
                                intent.setData( Uri.parse( "package:com.elrizo.HindiSongsCollections" ) );
                                startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
                                break;

                            default:
                                // clear pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // clear pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    // brings the new playlist in line with the one held by the service, then sets it into the service
    private void syncPlaylistWithService( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // This branch runs when the service holds a playlist that is not the activity's
                // current one, and there the new playlist must match it. For a different playlist
                // the method returns before setPlaylist, so another page's playback is left alone.
                if ( !servicePlaylist.isSameAs( playlist ) )
                {
                    if ( !servicePlaylist.matches( newPlaylist ) )
                        return;

                    // capture position of current track
                    int currentPosition = servicePlaylist.getCurrentIndex();
                    if ( currentPosition == -1 ||
                            !AudioItem.isSameItem( servicePlaylist.getItem( currentPosition ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            // Otherwise the playing item is located in the new playlist, first as
                            // an item and then by URI. For example, if the playing track sits at
                            // index 4 in the old list and index 2 in the new one, the search
                            // yields 2.
                            currentPosition = newPlaylist.indexOf( currentItem );
                            if ( -1 == currentPosition )
                                currentPosition = newPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                        {
                            currentPosition = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index as it was.
                    if ( newPlaylist.isValidIndex( currentPosition ) )
                        newPlaylist.setCurrentIndex( currentPosition );
                }

                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, so rows can draw the correct playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Installing the playlist resets the start index without touching autoplay, so
            // playback is not restarted.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages and otherwise shows the text through the one reused toast.
     */
    private void showToast( String msg )
    {
        if ( msg != null && msg.length() > 0 )
        {
            if ( null == toast )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    /**
     * Recolors the player controls. -1 means take the primary text color of the toolbar theme; if
     * no theme is found, the previous defaultColor stays. activeColor starts equal to defaultColor
     * and becomes the theme's secondary text color when a toolbar theme exists.
     */
    private void applyColorTheme( int color )
    {
        if ( color == -1 )
        {
            int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( resId != 0 )
            {
                color = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemeStyle( this, resId ) );
                defaultColor = color;
            }
        }
        else
        {
            defaultColor = color;
        }

        activeColor = defaultColor;

        int resId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( resId != 0 )
            activeColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemeStyle( this, resId ), defaultColor );

        // apply colors for the music controls
        ImageView playView = (ImageView)findViewById( R.id.play );
        if ( playView != null )
            playView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
        ImageView pauseView = (ImageView)findViewById( R.id.pause );
        if ( pauseView != null )
            pauseView.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
        TextView title = (TextView)findViewById( R.id.track_title );
        if ( title != null )
            title.setTextColor( defaultColor );
        TextView timeText = (TextView)findViewById( R.id.time_current );
        if ( timeText != null )
            timeText.setTextColor( defaultColor );
        ImageView prevButton = (ImageView)findViewById( R.id.prev );
        if ( prevButton != null )
            prevButton.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
        ImageView nextButton = (ImageView)findViewById( R.id.next );
        if ( nextButton != null )
            nextButton.setColorFilter( defaultColor, PorterDuff.Mode.SRC_IN );
        ImageView shuffleMode = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( shuffleMode != null )
            shuffleMode.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        ImageView repeatMode = (ImageView)findViewById( R.id.indicator_repeat );
        if ( repeatMode != null )
            repeatMode.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        TextView totalText = (TextView)findViewById( R.id.time_total );
        if ( totalText != null )
            totalText.setTextColor( defaultColor );
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has a phone. The first failing check
     * shows its own toast and stops. On success, SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtoneOrSound( int selectedId, int type )
    {
        if ( isExternalStorageMounted() )
        {
            if ( playlist != null )
            {
                AudioItem selectedItem = playlist.isValidIndex( selectedId ) ? playlist.getItem( selectedId ) : null;
                if ( selectedItem != null )
                {
                    // can't set ringtones from a live stream
                    if ( selectedItem.type.isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }

                    // Only ringtones need a phone; notification and alarm sounds are still allowed
                    // on devices without one.
                    if ( !hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent service = new Intent( this, SetRingtoneService.class );
                    service.putExtra( "com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", selectedItem );
                    service.putExtra( "com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    service.putExtra( "com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", type );
                    startService( service );
                    return;
                }

                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }

        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( type ) ), Toast.LENGTH_LONG ).show();
    }

    /**
     * Looks up the view on first use and ignores the call when the layout has no total-time view.
     */
    private void setTotalTimeText( String text )
    {
        if ( null == totalTimeView )
            totalTimeView = (TextView)findViewById( R.id.time_total );

        if ( totalTimeView != null )
            totalTimeView.setText( text );
    }

    /**
     * Makes the given row current and asks the service to play it. The current index is set even
     * when no service is connected, so the list highlight still moves.
     */
    private void playTrackAt( int row )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( row );

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback needs an adapter item at that row and a connected service. Without them, only
        // the index change above takes effect.
        if ( ( adapter != null ? (AudioItem)adapter.getItem( row ) : null ) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            // The intent targets the service's runtime class and action, and carries the row as
            // TRACK_INDEX.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", row );
            startService( intent );

            // Clearing the cached view makes the next setTrackTitleText look the title view up
            // again.
            titleView = null;

            // bind to the service so the controls follow the playback
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            refreshPlaybackControls();
        }
    }

    /**
     * Looks up the view on first use and ignores the call when the layout has no current-time
     * view.
     */
    private void setCurrentTimeText( String text )
    {
        if ( null == currentTimeView )
            currentTimeView = (TextView)findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( text );
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * callers must pass one of the three handled types.
     */
    private String getRingtoneTypeLabel( int type )
    {
        int labelId;

        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + Integer.toString( type ) );
        }

        return getString( labelId );
    }

    /**
     * Stores the text in statusText as well as the view, so it is saved and compared even when the
     * view is missing.
     */
    private void setTrackTitleText( String text )
    {
        statusText = text;
        if ( null == titleView )
            titleView = (TextView)findViewById( R.id.track_title );

        if ( titleView != null )
            titleView.setText( text );
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
     * afterwards. The builder's playlist, with the current effective modes, becomes the manager's
     * current playlist before the service starts. The refresh spinner runs until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589946_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.name = "Audio589946/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The current playlist is set before startService, so the service finds it waiting when it
        // handles the EXPAND action.
        Audio589946_PlaylistManager.setCurrentPlaylist( builder.build() );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589946_track_files );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589946_track_titles );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589946_track_descriptions );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589946_track_types );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589946_playlist.json" );
        expandIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );

        showRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and
     * re-pointing it afterwards. It then restores the scroll position and resolves any pending
     * autoplay once both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter()
    {
        if ( null == recyclerView )
            return;

        if ( null == recyclerView.getAdapter() )
        {
            // The activity is passed three times, as context, item click listener and context menu
            // listener.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio589946 ) );
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( null != adapter )
                adapter.setPlaylist( playlist );
        }

        // Restore list index and position
        restoreListScroll();

        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                // Playback is started only when the service is stopped, or paused on a different
                // playlist. If it is paused on this same playlist, the user's pause is left alone
                // and autoPlayTrack is still consumed.
                boolean playingSame = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !playingSame ) )
                    playTrackAt( autoPlayTrack );

                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay pending, the method returns before the flag reset below, which
                // only matters when a request existed.
                if ( !pendingAutoPlay )
                    return;

                boolean playingSame = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && !playingSame ) )
                    playTrackAt( 0 );
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * A named preference file that holds the repeat and shuffle modes. It is separate from
     * getPreferences, which stores the list scroll.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences( "com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * The stored preference wins. getStoredRepeatMode defaults to OFF when the key is missing, so
     * the playlist, service and OFF fallbacks are only reached when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if ( null == mode )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getEffectiveRepeatMode: the stored value, which defaults to SEQUENTIAL, then
     * the playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if ( null == mode )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getAppPrefs();
        // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name,
        // so only mode.name() values should ever be written under this key.
        return prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        SharedPreferences prefs = getAppPrefs();
        // As with the repeat mode, the stored string must be a ShuffleMode name or valueOf throws.
        return prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    }

    // restore list scroll position if any
    private void restoreListScroll()
    {
        // getPreferences is private to this activity class. A missing "listIndex" scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            int listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's playback state and current
     * track. When no row is fully visible, the position is -1 and row 0 is stored instead.
     */
    private void saveListScroll()
    {
        if ( layoutManager != null )
        {
            // get first visible item and save it to a preference
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 )
                listIndex = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar and current time to 0 and 0:00, looking the bar up again if onStop
     * dropped it.
     */
    private void resetSeekBar()
    {
        if ( null == seekBar )
            seekBar = (SeekBar)findViewById( R.id.seekbar );

        if ( seekBar != null )
            seekBar.setProgress( 0 );

        setCurrentTimeText( "0:00" );
    }

    // only our own playlist drives the player controls
    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service's playlist matches the activity's, whether the service is
        // playing, paused or stopped.
        return ( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) );
    }

    /**
     * Before Android 6.0, apps are not asked for this permission, so the method returns true
     * there.
     */
    private boolean canWriteSystemSettings()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite( this );
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return ( null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Starts the blinker; resetTitleVisibility stops it.
     */
    private void startTitleBlink()
    {
        if ( titleBlinker != null )
            titleBlinker.start();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * With the menu item known, this expands the item's action view as the spinner. Otherwise the
     * request is stored in refreshSpinnerOn, and onCreateOptionsMenu shows the spinner once the
     * item exists.
     */
    private void showRefreshSpinner()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshSpinnerOn = false;
        }
        else
        {
            refreshSpinnerOn = true;
        }
    }

    /**
     * Clears the stored request as well, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshSpinner()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );

        refreshSpinnerOn = false;
    }

    /**
     * Brings every player control in line with the service. The seek bar is looked up on each call
     * because onStop drops it. Controls are live only when the service holds this page's playlist;
     * otherwise everything is reset to the no-track state.
     */
    private void refreshPlaybackControls()
    {
        seekBar = (SeekBar)findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            if ( audioService != null && isCurrentPlaylistPlaying() )
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    // The seek bar's maximum is the track duration, so bar progress and the
                    // service's positions share one unit.
                    seekBar.setMax( audioService.getDuration() );

                    // The title is replaced only when it is missing or shows the placeholder, so
                    // text set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitleText( audioService.getNowPlayingText() );

                    // show the current track position
                    int position = audioService.getPosition();
                    String timeText;
                    if ( -1 != position )
                    {
                        seekBar.setProgress( position );
                        timeText = TimeFormat.format( position );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        timeText = "0:00";
                    }
                    setCurrentTimeText( timeText );

                    // also set the total duration
                    int duration = audioService.getDuration();
                    setTotalTimeText( -1 != duration ? TimeFormat.format( duration ) : "0:00" );

                    // start updating progress if we're playing
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000L );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // The listener is replaced on each refresh, since the bar may be a newly looked-up
                // view.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromTouch )
                    {
                        // Only user drags act; progress set by code is ignored. A drag seeks only
                        // when this page's playlist is in the service, but the time text follows
                        // the thumb either way.
                        if ( fromTouch && audioService != null )
                        {
                            if ( isCurrentPlaylistPlaying() )
                                audioService.seekTo( progress );

                            setCurrentTimeText( TimeFormat.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
                return;
            }

            // no track so reset the controls
            seekBar.setEnabled( false );
            seekBar.setProgress( 0 );

            updatePlayPauseButtons( false );

            setCurrentTimeText( "0:00" );
            setTotalTimeText( "0:00" );

            setTrackTitleText( getString( R.string.no_track ) );

            // Stops a pause blink that could otherwise leave the time hidden.
            resetTitleVisibility();

            // The list is redrawn so rows drop any playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the activity's playlist to the manager and asks it to write
     * "Audio589946_playlist.json"; the current playlist is set before startService so the service
     * finds it.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.action.SAVE", null, this, Audio589946_PlaylistManager.class );
        saveIntent.putExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589946_playlist.json" );
        Audio589946_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Shows the effective modes, which come from preferences, rather than whatever the playlist
     * object holds.
     */
    private void updateModeIndicators()
    {
        updateShuffleButton( getEffectiveShuffleMode() );
        updateRepeatButton( getEffectiveRepeatMode() );
    }

    /**
     * Only acts when the time view is known. Forcing it visible prevents the blink from stopping
     * on its hidden phase.
     */
    private void resetTitleVisibility()
    {
        if ( titleBlinker != null && currentTimeView != null )
        {
            titleBlinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Negative positions, such as a click on a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick( int position )
    {
        if ( position < 0 )
            return;

        playTrackAt( position );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each item's id is the row position, which
     * onContextItemSelected reads back through getItemId.
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                // With no item at the position, only a generic title is set.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry also needs a phone, matching the check in setRingtoneOrSound.
            if ( ringtoneEnabled && hasCellularPhone() )
                menu.add( MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );

            if ( notificationSoundEnabled )
                menu.add( MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );

            if ( alarmSoundEnabled )
                menu.add( MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );

            if ( shareEnabled )
                menu.add( MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio589946_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from a resource array.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static helper decides, with the "material" argument.
        return helper.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a request is pending, it continues with the storage step; a refusal drops the pending
     * request. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case WRITE_SETTINGS_REQUEST:
                if ( canWriteSystemSettings() )
                {
                    // Both pending values must still be set, since a cancelled dialog could have
                    // cleared them.
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
                        requestStorageThenSet( pendingRequestCode, pendingTrackIndex );
                }
                else
                {
                    // the request was denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id. Transport actions are sent to the service as
     * started-service intents rather than direct calls.
     */
    @Override
    public void onClick( View v )
    {
        if ( v != null )
        {
            int viewId = v.getId();

            if ( viewId == R.id.play )
            {
                if ( audioService != null )
                {
                    // Play always installs this page's playlist and starts at its current index,
                    // or at 0 when there is no playlist, so it also takes the service over from
                    // another page.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( viewId == R.id.pause )
            {
                // Pause and stop only need a connected service and act on whatever it is playing.
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            else if ( viewId == R.id.prev )
            {
                // When the service holds this page's playlist, the service moves to the previous
                // track. Otherwise only the local index moves and the list is redrawn, without
                // starting playback.
                if ( isCurrentPlaylistPlaying() )
                {
                    startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.previous();

                    // the current track changed so update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.next )
            {
                // Mirrors prev: the service advances when it holds this page's playlist; otherwise
                // the local index advances as a manual step.
                if ( isCurrentPlaylistPlaying() )
                {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                }
                else if ( playlist != null )
                {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );

                    // the current track changed so update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // toggle between sequential and shuffle
                if ( getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
                switch ( getEffectiveRepeatMode() )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the chosen context action. The group id picks the action and the item id is the row
     * position; an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int selectedId = item.getItemId();
        if ( selectedId == -1 )
            return super.onContextItemSelected( item );

        int groupId = item.getGroupId();
        // Only the pending item is stored here. The fetch itself starts in onPrepareDialog when
        // the progress dialog is shown.
        if ( groupId == MENU_GROUP_TRACK_INFO )
        {
            if ( playlist != null )
            {
                AudioItem selectedItem = playlist.getItem( selectedId );
                if ( selectedItem != null )
                {
                    pendingItem = selectedItem;
                    showDialog( DIALOG_GETTING_INFO );
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch ( groupId )
        {
            case MENU_GROUP_RINGTONE:
                if ( ringtoneEnabled )
                {
                    // On Android 6.0 and later without write-settings permission, the settings
                    // screen comes first. Otherwise the chain starts at the storage step.
                    if ( canWriteSystemSettings() )
                        requestStorageThenSet( RINGTONE_REQUEST, selectedId );
                    else
                        requestSettingsThenSet( RINGTONE_REQUEST, selectedId );
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if ( notificationSoundEnabled )
                {
                    if ( canWriteSystemSettings() )
                        requestStorageThenSet( NOTIFICATION_REQUEST, selectedId );
                    else
                        requestSettingsThenSet( NOTIFICATION_REQUEST, selectedId );
                }
                break;

            case MENU_GROUP_ALARM:
                if ( alarmSoundEnabled )
                {
                    if ( canWriteSystemSettings() )
                        requestStorageThenSet( ALARM_REQUEST, selectedId );
                    else
                        requestSettingsThenSet( ALARM_REQUEST, selectedId );
                }
                break;

            case MENU_GROUP_SHARE:
                if ( shareEnabled )
                {
                    Intent intent = null;
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( selectedId );
                        if ( selectedItem != null )
                        {
                            // Uses the same text as the toolbar share, with the app label as the
                            // fallback when the item produces none.
                            String message = buildNowPlayingText( selectedItem );
                            if ( message.length() == 0 )
                                message = getString( R.string.listening_to, AppLabels.getLabel( this, fallbackLabelResId ) );

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, message );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if ( intent != null )
                        startActivity( intent );
                }
                break;

            // Downloads the track to the cache and plays it when the download completes. The play
            // intent is wrapped in a PendingIntent for the cache service to fire, and it carries a
            // load intent so the service can reload this playlist.
            case MENU_GROUP_PLAY_CACHED:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem( selectedId );
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                    {
                        // Two separate request codes from RequestCodeGenerator keep the play and
                        // load PendingIntents from being merged with, or replacing, one another or
                        // earlier ones.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        // intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent( "com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", selectedId );
                        playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0 );
                        if ( currentPlaylist != null )
                            playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", currentPlaylist.id );
                        playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX", Audio589946_PlaylistManager.getPrefix() );
                        if ( title != null && !title.isEmpty() )
                            playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.TITLE", title );

                        Intent loadIntent = Audio589946_PlaylistManager.createLoadIntent( this, "Audio589946_playlist.json" );
                        playIntent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );

                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if ( autoplayIntent != null )
                        {
                            // Uses the cache service directly when the activity holds a reference;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( selectedItem.uri, false, true, autoplayIntent );
                            }
                            else
                            {
                                Intent service = new Intent( "com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                service.putExtra( "com.elrizo.HindiSongsCollections.extra.FROM_URI", selectedItem.uri );
                                service.putExtra( "com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true );
                                service.putExtra( "com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", autoplayIntent );
                                startService( service );
                            }
                            logEvent = true;
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if ( playlist != null )
                {
                    // Live streams and items that are not cacheable are skipped; a plain download
                    // asks for no autoplay.
                    AudioItem selectedItem = playlist.getItem( selectedId );
                    if ( selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream() )
                    {
                        if ( audioCacheService == null )
                        {
                            Intent service = new Intent( "com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            service.putExtra( "com.elrizo.HindiSongsCollections.extra.FROM_URI", selectedItem.uri );
                            service.putExtra( "com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false );
                            startService( service );
                        }
                        else
                        {
                            audioCacheService.downloadWithDefaults( selectedItem.uri );
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling is only possible through a held cache service reference.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem selectedItem = playlist.getItem( selectedId );
                    if ( selectedItem != null )
                        audioCacheService.cancelDownload( selectedItem.uri );
                }
                break;

            case MENU_GROUP_PLAY:
            // Both play groups play the row directly.
            case MENU_GROUP_PLAY_ALTERNATE:
                playTrackAt( selectedId );
                logEvent = true;
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service holds this page's playlist and the row
                // is its current track, so long-pressing another row cannot pause the playing one.
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( selectedId ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;

            case MENU_GROUP_STOP:
                if ( audioService != null && playlist != null
                        && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( selectedId ) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;

            case MENU_GROUP_RESET_PROGRESS:
                if ( audioService != null && playlist != null )
                {
                    boolean progressed = false;

                    // For the current track the player is rewound as well as the saved cache
                    // progress. For any other row only the saved progress is reset, and only when
                    // the cache service is held.
                    if ( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( selectedId ) )
                    {
                        // the track is the current one so rewind the player too
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        if ( audioCacheService != null )
                            audioCacheService.setItemProgress( playlist.getUri( selectedId ), 0 );

                        progressed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress( playlist.getUri( selectedId ), 0 );
                        progressed = true;
                    }

                    // The list is redrawn only when something was actually reset.
                    if ( progressed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_GROUP_DELETE_CACHED:
                if ( playlist != null )
                {
                    AudioItem selectedItem = playlist.getItem( selectedId );
                    if ( selectedItem != null )
                    {
                        // Without a held cache service, the deletion is sent as a DELETE intent.
                        if ( audioCacheService == null )
                        {
                            Intent service = new Intent( "com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            service.putExtra( "com.elrizo.HindiSongsCollections.extra.FROM_URI", selectedItem.uri );
                            startService( service );
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile( selectedItem.uri );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Only play actions and a started cached play set this flag.
        if ( logEvent )
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the screen in order: toolbar, the inflated player bar, button listeners, the list,
     * restored state, the autoplay request, the playlist source, the volume stream, the ad, the
     * rotation and the colors. The player bar must be inflated before its buttons are looked up.
     */
    @Override
    public void onCreate( Bundle bundle )
    {
        super.onCreate( bundle );

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio589946_activity_title );

        // inflate the music controls
        ViewStub viewStub = (ViewStub)findViewById( R.id.music_controls );
        if ( viewStub != null )
        {
            viewStub.setLayoutResource( R.layout.music_controls );
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            viewStub.setInflatedId( View.NO_ID );

            View inflated = viewStub.inflate();
            if ( null == inflated )
                viewStub.setVisibility( View.GONE );
        }

        // Assign button listeners
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        ImageButton btn = (ImageButton)findViewById( R.id.prev );
        if ( btn != null )
            btn.setOnClickListener( this );
        btn = (ImageButton)findViewById( R.id.next );
        if ( btn != null )
            btn.setOnClickListener( this );
        btn = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( btn != null )
            btn.setOnClickListener( this );
        btn = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( btn != null )
            btn.setOnClickListener( this );

        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Resolved once, since the field starts at -1.
        if ( fallbackLabelResId == -1 )
            fallbackLabelResId = AppLabels.getDefaultLabelResId( this );

        // get any saved instance state data
        boolean gettingTrackInfo;
        if ( bundle != null )
        {
            // A fetch counts as in progress when the info dialog was showing or when a pending
            // item was saved.
            gettingTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );
            trackInfoShowing = gettingTrackInfo;
            // This key holds lastCheckedUrl and must match the key onSaveInstanceState writes.
            lastCheckedUrl = bundle.getString( "LastBad7Html" );
            pendingItem = bundle.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null )
                gettingTrackInfo = true;

            infoTitle = bundle.getString( "TrackInfoTitle" );
            infoAlbum = bundle.getString( "TrackInfoAlbum" );
            infoArtist = bundle.getString( "TrackInfoArtist" );
            infoYear = bundle.getString( "TrackInfoYear" );
            infoShoutcast = bundle.getString( "TrackInfoShoutcast" );
            infoDescription = bundle.getString( "TrackInfoDescription" );
            infoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );

            statusText = bundle.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitleText( statusText );

            // These restored flags let onCreateOptionsMenu show the refresh action and replay its
            // spinner.
            refreshSpinnerOn = bundle.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = bundle.getBoolean( "NeedRefreshAction" );
            playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        pendingAutoPlay = false;

        // When the playlist manager is idle, the playlist is either loaded, if expandable, or
        // built here from the resource arrays. When the manager is busy, no new work starts; its
        // broadcast delivers the playlist later.
        if ( !Audio589946_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio589946_track_types, R.array.Audio589946_track_files );
            if ( playlistExpandable )
            {
                refreshNeeded = true;
                // The max age is 86400000 ms (24 hours) normally, and 0 when track info was
                // showing or being fetched.
                loadPlaylistWithMaxAge( ( !trackInfoShowing && !gettingTrackInfo ) ? 86400000L : 0L );
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
                playlistBuilder.name = "Audio589946/playlist_0";
                // The four arrays supply the file, title, description and type of each track by
                // matching index.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources( this, R.array.Audio589946_track_files, R.array.Audio589946_track_titles, R.array.Audio589946_track_descriptions, R.array.Audio589946_track_types );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a first launch the flags are computed from the resources; on recreation they were
            // already restored from the bundle.
            if ( bundle == null )
                refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Audio589946_track_types, R.array.Audio589946_track_files );

            // A running expansion gets its spinner back, which the EXPANDED or error broadcast
            // later hides.
            if ( Audio589946_PlaylistManager.isExpanding( this ) )
                showRefreshSpinner();
        }

        // make the volume buttons control the music stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // The banner goes into the contentAdLayout container.
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

        Display display = ( (WindowManager)getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();

        // -1 asks applyColorTheme to take its colors from the toolbar theme.
        applyColorTheme( -1 );
    }

    /**
     * Builds each managed dialog once. Its contents and any fetch are set up in onPrepareDialog,
     * which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int which )
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // recording the dialog as showing.
                                trackInfoShowing = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface )
                            {
                                trackInfoShowing = false;
                            }
                        } )
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates a fresh one.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialogInterface )
                    {
                        // stop the metadata retriever if it is running
                        if ( metadataTask != null )
                        {
                            metadataTask.cancel( true );
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog( DIALOG_GETTING_INFO );
                        }
                    }
                } );
                break;

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar or removed, and the refresh item
     * is kept only when a refresh is needed, in which case a pending spinner request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareOnToolbar )
        {
            MenuItem shareMenu = menu.findItem( R.id.share );
            if ( shareMenu != null )
            {
                shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenu != null )
                {
                    shareMenu.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenu.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // reflect refresh spinner state (if any)
        if ( refreshNeeded )
        {
            // Keeping the item lets showRefreshSpinner and hideRefreshSpinner expand and collapse
            // it.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinnerOn )
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Stops any fetch and the blinker and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        // stop the metadata retriever if it is running
        if ( metadataTask != null )
        {
            metadataTask.cancel( true );
            metadataTask = null;
        }

        pendingItem = null;
        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that are not handled here, or that report false, also go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListScroll();
                // The scroll position is saved first, since the rebuilt list is scrolled back to
                // it in refreshPlaylistAdapter.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The service's current track is shared first, using its now-playing text unless that
            // is the placeholder, plus a shareable URI. Otherwise the activity's current item is
            // shared, and finally the app label.
            case R.id.share:
            {
                String message = "";

                // share the currently playing track if there is one
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        message = getString( R.string.listening_to, title );

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.hasShareableUri() )
                    {
                        if ( message.length() > 0 )
                            message += " ";

                        message += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    message = buildNowPlayingText( playlist.getCurrentItem() );
                }

                if ( message.length() == 0 )
                    message = getString( R.string.listening_to, AppLabels.getLabel( this, fallbackLabelResId ) );

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( shareIntent );
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Both shuffle items report false, so the superclass also receives them after the
                // mode change.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            // Stop acts on the service whatever it is playing.
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and player state are saved each time the activity is paused.
        saveListScroll();

        retainingInstance = false;
    }

    /**
     * For the info dialog, copies the info fields into their views. For the progress dialog,
     * starts the fetch matching the pending item's type. With no pending item, the progress dialog
     * is closed again.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == DIALOG_TRACK_INFO )
        {
            // Nothing is filled unless a result is meant to be showing and the view has been
            // inflated.
            if ( trackInfoShowing && trackInfoView != null )
            {
                // Title
                TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                    titleText.setText( infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString( R.string.track_has_no_title ) );

                // Artist
                View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
                View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                // Each section's heading, divider and text are shown or hidden together, so an
                // empty value leaves no orphaned heading.
                if ( infoArtist != null && infoArtist.length() > 0 )
                {
                    if ( artistHeadingView != null )
                        artistHeadingView.setVisibility( View.VISIBLE );

                    if ( artistLineView != null )
                        artistLineView.setVisibility( View.VISIBLE );

                    if ( artistView != null )
                    {
                        artistView.setText( infoArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeadingView != null )
                        artistHeadingView.setVisibility( View.GONE );

                    if ( artistLineView != null )
                        artistLineView.setVisibility( View.GONE );

                    if ( artistView != null )
                        artistView.setVisibility( View.GONE );
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                View albumLineView = trackInfoView.findViewById( R.id.album_line );
                TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
                // The album section follows the same rule as the artist section.
                if ( infoAlbum != null && infoAlbum.length() > 0 )
                {
                    if ( albumHeadingView != null )
                        albumHeadingView.setVisibility( View.VISIBLE );

                    if ( albumLineView != null )
                        albumLineView.setVisibility( View.VISIBLE );

                    if ( albumView != null )
                    {
                        albumView.setText( infoAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeadingView != null )
                        albumHeadingView.setVisibility( View.GONE );

                    if ( albumLineView != null )
                        albumLineView.setVisibility( View.GONE );

                    if ( albumView != null )
                        albumView.setVisibility( View.GONE );
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                View yearLineView = trackInfoView.findViewById( R.id.year_line );
                TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
                // The year section follows the same rule.
                if ( infoYear != null && infoYear.length() > 0 )
                {
                    if ( yearHeadingView != null )
                        yearHeadingView.setVisibility( View.VISIBLE );

                    if ( yearLineView != null )
                        yearLineView.setVisibility( View.VISIBLE );

                    if ( yearView != null )
                    {
                        yearView.setText( infoYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeadingView != null )
                        yearHeadingView.setVisibility( View.GONE );

                    if ( yearLineView != null )
                        yearLineView.setVisibility( View.GONE );

                    if ( yearView != null )
                        yearView.setVisibility( View.GONE );
                }

                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                // The stream section holds the status and listener lines from fillStreamInfo; it
                // is empty for non-stream tracks.
                if ( infoShoutcast != null && infoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility( View.VISIBLE );

                    if ( shoutcastLineView != null )
                        shoutcastLineView.setVisibility( View.VISIBLE );

                    if ( shoutcastView != null )
                    {
                        shoutcastView.setText( infoShoutcast );
                        shoutcastView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeadingView != null )
                        shoutcastHeadingView.setVisibility( View.GONE );

                    if ( shoutcastLineView != null )
                        shoutcastLineView.setVisibility( View.GONE );

                    if ( shoutcastView != null )
                        shoutcastView.setVisibility( View.GONE );
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
                // The description section follows the same rule, and the only scroll restore
                // happens inside it.
                if ( infoDescription != null && infoDescription.length() > 0 )
                {
                    if ( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility( View.VISIBLE );

                    if ( descriptionLineView != null )
                        descriptionLineView.setVisibility( View.VISIBLE );

                    if ( descriptionView != null )
                    {
                        descriptionView.setText( infoDescription );
                        descriptionView.setVisibility( View.VISIBLE );

                        // restore the scroll position of the track info
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // scrolling any earlier would be limited by the not-yet-measured content.
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, infoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeadingView != null )
                        descriptionHeadingView.setVisibility( View.GONE );

                    if ( descriptionLineView != null )
                        descriptionLineView.setVisibility( View.GONE );

                    if ( descriptionView != null )
                        descriptionView.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == DIALOG_GETTING_INFO )
        {
            // The item is copied into a final local so the callbacks below keep this item even if
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if ( item != null )
            {
                // Live streams get stream info, fetched only when the URL differs from the last
                // one that returned none. A repeated failing URL shows at once with empty info
                // instead of refetching.
                if ( item.type.isLiveStream() )
                {
                    if ( isUrlChanged( item.uri ) )
                    {
                        pendingItem = item;

                        // retrieve the stream info, then show it
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask( new RemoteTrackInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult( StreamInfo streamInfo )
                            {
                                // remember a url that gave no stream info
                                if ( streamInfo == null || streamInfo == StreamInfo.empty() )
                                    lastCheckedUrl = item.uri;

                                // Both a failure and a success go on to showTrackInfo, which
                                // removes the progress dialog.
                                showTrackInfo( item, streamInfo );
                            }
                            @Override public void onError( String url, int code ) { }
                        } );
                        // Stored so that cancelling the progress dialog or onDestroy can stop it.
                        metadataTask = task;
                        task.execute( item.uri );
                        return;
                    }

                    // StreamInfo.empty() makes fillStreamInfo show only the item's title and
                    // description.
                    showTrackInfo( item, StreamInfo.empty() );
                    return;
                }

                pendingItem = item;

                // Handles tag metadata for files. The values are copied before the post, and a
                // null info gives empty artist, album and year.
                InfoCallback listener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo( final TrackInfo info )
                    {
                    final String title = null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                        metadataTask = null;
                        pendingItem = null;
                        if ( uiHandler != null )
                        {
                            uiHandler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog( DIALOG_GETTING_INFO );

                                    // title is fixed at null above, so this takes item.title.
                                    infoTitle = ( title != null && title.length() > 0 ) ? title : item.title;
                                    infoArtist = artist;
                                    infoAlbum = album;
                                    infoYear = year;
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;

                                    trackInfoShowing = true;
                                    showDialog( DIALOG_TRACK_INFO );
                                }
                            } );
                        }
                    }
                };

                // Asset tracks are read from the app's assets under the playlist folder, or under
                // "Audio589946/playlist_0" when there is no playlist. With an empty folder the URI
                // is used as the full path.
                if ( item.isAsset() )
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
                    metadataTask = task;

                    try
                    {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio589946/playlist_0";
                        if ( folder != null && !"".equals( folder ) )
                            path = folder + "/" + path;

                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor, which the catch below handles.
                        AssetFileDescriptor afd = getAssets().openFd( path );
                        task.execute( afd );
                    }
                    catch ( IOException e )
                    {
                        // On failure the progress dialog is removed, and no info dialog is shown.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if ( uiHandler != null )
                        {
                            uiHandler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog( DIALOG_GETTING_INFO );
                                }
                            } );
                        }
                    }
                    return;
                }

                // Any other track has its metadata read from its URI by a remote task.
                RemoteInfoTask task = new RemoteInfoTask( listener );
                metadataTask = task;
                task.execute( item.uri );
                return;
            }

            // Without a pending item, the progress dialog is closed again.
            if ( uiHandler != null )
            {
                uiHandler.post( new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog( DIALOG_GETTING_INFO );
                    }
                } );
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null )
            {
                MenuItem checkedItem = subMenu.findItem( getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( checkedItem != null )
                    checkedItem.setChecked( true );
            }
        }

        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null )
            {
                // OFF is the default check, covering any mode without its own case.
                int checkedId = R.id.repeat_mode_off;
                switch ( getEffectiveRepeatMode() )
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem( checkedId );
                if ( checkedItem != null )
                    checkedItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Finishes a storage permission request from requestStorageThenSet. The track comes from
     * pendingTrackIndex, not from the callback. An empty results array, as in an interrupted
     * request, counts as denied, and the pending data is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case RINGTONE_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;

            case NOTIFICATION_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case ALARM_REQUEST:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                    setRingtoneOrSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // clear pending info
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the activity, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED expands again and SAVED reloads, using a max age of 86400000 ms. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistStatus status = Audio589946_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }

            if ( status == PlaylistStatus.SAVED )
                loadPlaylistWithMaxAge( 86400000L );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle bundle )
    {
        super.onRestoreInstanceState( bundle );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores, under the same keys. The scroll offset is read from
     * the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle bundle )
    {
        super.onSaveInstanceState( bundle );

        if ( pendingItem != null )
            bundle.putParcelable( "GettingTrackInfo", pendingItem );

        bundle.putString( "LastBad7Html", lastCheckedUrl );
        bundle.putBoolean( "ShowingTrackInfo", trackInfoShowing );

        if ( trackInfoShowing && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                // The field is refreshed as well, so it matches what was saved.
                infoScrollY = scrollView.getScrollY();
                bundle.putInt( "TrackInfoScrollY", infoScrollY );
            }
        }

        bundle.putString( "TrackInfoTitle", infoTitle );
        bundle.putString( "TrackInfoAlbum", infoAlbum );
        bundle.putString( "TrackInfoArtist", infoArtist );
        bundle.putString( "TrackInfoYear", infoYear );
        bundle.putString( "TrackInfoShoutcast", infoShoutcast );
        bundle.putString( "TrackInfoDescription", infoDescription );
        bundle.putBoolean( "StartProgressWhenActionReady", refreshSpinnerOn );
        bundle.putBoolean( "NeedRefreshAction", refreshNeeded );
        bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        bundle.putString( "StatusText", statusText );
    }

    /**
     * Binds to the playback service if no bind is done or pending, registers the three broadcast
     * receivers once each, and refreshes the controls. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // bind to the playback service
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is sent with the bind.
            Intent intent = new Intent( "com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        if ( null == audioReceiver )
        {
            // The filter covers every action AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter( "com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, filter );
        }

        if ( null == ringtoneReceiver )
        {
            IntentFilter filter = new IntentFilter( "com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        if ( null == playlistReceiver )
        {
            // The filter covers every action PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, filter );
        }

        // The controls are refreshed before the bind completes, so they start from the idle state;
        // onServiceConnected refreshes them again.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels cache syncing,
     * unbinds, unregisters the receivers, drops the cached views and hides the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // save the playlist unless the playlist manager is busy with it
        if ( playlistExpandable && !Audio589946_PlaylistManager.isBusy( this ) )
            savePlaylistToFile();

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( serviceBound || serviceBinding )
        {
            // Unbinding even while only binding is pending keeps a late connection from reaching a
            // stopped activity.
            unbindService( playbackConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // release broadcast receivers
        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The views are dropped so that the next onStart looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * A vibrant color of -1 leaves the bar background alone; the contrast color, or -1, is always
     * passed on to applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady( int vibrantColor, int contrastColor )
    {
        if ( vibrantColor != -1 )
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null )
                layout.setBackgroundColor( toolbarColor );
        }

        applyColorTheme( contrastColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main is the layout that holds the list and the music_controls stub.
        setContentView( R.layout.audio_main );
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while it is registered
     * between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A load or expansion replaces the playlist while
     * keeping the effective modes and syncs it into the service. A failed load falls back to
     * expanding, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // updateService is computed before playlist is replaced, because it compares the
            // service's playlist with the old one.
            if ( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // the service gets the new playlist unless it holds a different one
                boolean updateService = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                // keep the current modes on the replacement playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The modes are read before the swap, since the fallback inside getEffective…
                // reads the old playlist.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio589946_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is written back, which puts the restored modes into the
                    // file.
                    savePlaylistToFile();

                    // setPlaylist runs again here after syncPlaylistWithService; the start index
                    // is reset, but autoplay is not changed.
                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();

                    if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        startTitleBlink();
                }
                return;
            }

            // When nothing could be loaded, the playlist is rebuilt from the resources.
            if ( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
                return;
            }

            // Same replacement as a load, but without a save, since expandPlaylist asked the
            // manager to save after expanding. The spinner is hidden here.
            if ( "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean updateService = audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) );

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio589946_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService( playlist );
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if ( updateService )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
                return;
            }

            // SAVED needs no action. For ERROR, the STATUS extra must be a PlaylistStatus name or
            // valueOf throws, and only ERROR_EXPANDING hides the spinner.
            if ( !"com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
                    && "com.elrizo.HindiSongsCollections.Audio589946.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String statusExtra = intent.getStringExtra( "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS" );
                if ( statusExtra != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusExtra );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Updates the controls from playback broadcasts. Broadcasts are ignored unless the service
     * holds this page's playlist, so another page's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // ignore broadcasts while another playlist is playing
            if ( !isCurrentPlaylistPlaying() )
                return;

            // The STATE extra must hold a PlaybackState name, since valueOf throws for any other
            // value, including null.
            if ( "com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateText = intent.getStringExtra( "com.elrizo.HindiSongsCollections.extra.STATE" );
                intent.getIntExtra( "com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0 );

                switch ( AudioService.PlaybackState.valueOf( stateText ) )
                {
                    // While preparing, pause is already shown and the time is reset, so the
                    // controls look active before audio starts.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitleText( audioService.getNowPlayingText() );

                        updatePlayPauseButtons( true );
                        resetTitleVisibility();

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                        break;

                    // On stop, a real title is blanked but the no-track placeholder is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons( false );
                        resetTitleVisibility();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitleText( "" );
                        break;

                    // refreshPlaybackControls also restarts the progress updater.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons( true );
                        resetTitleVisibility();
                        break;

                    // While paused, the current time blinks until resetTitleVisibility stops it.
                    case Paused:
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
                return;
            }

            // A missing position extra is taken as 0.
            if ( "com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    int position = intent.getIntExtra( "com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );
                    setCurrentTimeText( TimeFormat.format( position ) );
                }
                return;
            }

            // An empty text shows the placeholder. While the service is stopped, a new text is
            // blanked unless the placeholder is already showing.
            if ( "com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT" );
                if ( text != null && text.length() != 0 )
                {
                    if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        text = "";
                }
                else
                {
                    text = getString( R.string.no_track );
                }

                setTrackTitleText( text );
                return;
            }

            // TRACK_CHANGED needs no action; for ERROR, the message replaces the title when it is
            // present.
            if ( !"com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals( action )
                    && "com.elrizo.HindiSongsCollections.broadcast.ERROR".equals( action ) )
            {
                String text = intent.getStringExtra( "com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE" );
                if ( null != text )
                    setTrackTitleText( text );
            }
        }
    }

    // brings the cache states of the playlist tracks up to date in the background
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The activity whose playlist and services the task reads from its worker thread; it must
         * be set before execute, since doInBackground dereferences it.
         */
        Audio589946 activity;

        /**
         * Walks every playlist item that the cache service tracks, fixing cached flags against the
         * files on storage, starting queued downloads and matching the playing track's state to
         * the player. It returns true when any change was made and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground( Object... parameters )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // Nothing is done without a playlist and a cache service, and the result is then
            // false.
            if ( currentPlaylist != null && activity.audioCacheService != null )
            {
                // When the cache is unavailable, every cached file counts as absent; downloads
                // start only when the cache is writable.
                boolean allowCache = NetworkUtils.isCacheAvailable();
                boolean allowDownloads = NetworkUtils.isCacheWritable();

                if ( activity.audioService != null )
                {
                    boolean servicePlaylistMatches = activity.playlist.matches( activity.audioService.getPlaylist() );
                    // When the service holds a different playlist, AudioItem.empty() is used as
                    // the current item.
                    AudioItem currentItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.uri;
                            boolean samePlaying = item.isSameTrack( currentItem );

                            if ( activity.audioCacheService.isItemTracked( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
                                // A flagged entry whose file is missing, or whose cache is
                                // unavailable, loses its flag.
                                if ( cacheItem.cached )
                                {
                                    // the cached file must still exist
                                    if ( !( allowCache && activity.isCachedFilePresent( cacheItem.fileName ) ) )
                                    {
                                        activity.audioCacheService.setItemFlag( url, false );
                                        modified = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A DOWNLOADED entry without a flag gains one if its file
                                    // exists; otherwise it is reset to NONE.
                                    if ( allowCache && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        activity.audioCacheService.setItemFlag( url, true );
                                    else
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );

                                    modified = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED cacheable file is downloaded with defaults once
                                // downloads are allowed.
                                if ( allowDownloads && status == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isCacheable() && !item.type.isLiveStream() )
                                        activity.audioCacheService.downloadWithDefaults( item.uri );
                                }
                                else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !servicePlaylistMatches || !samePlaying ) )
                                {
                                    // no longer the playing track
                                    activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );
                                    modified = true;
                                }
                            }

                            // the current track takes the state of the player
                            if ( servicePlaylistMatches && samePlaying )
                            {
                                // The playing track takes STREAMING or PLAYING from the player, or
                                // PAUSED. When the player is neither playing nor paused, continue
                                // leaves the entry as it is.
                                CacheItem.CacheState status;
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        status = CacheItem.CacheState.STREAMING;
                                    else
                                        status = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if ( !activity.audioService.isPaused() )
                                        continue;

                                    status = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus( url, status );
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags are reconciled with the files on
                    // storage; no play states or downloads change.
                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null )
                        {
                            String url = item.uri;
                            if ( activity.audioCacheService.isItemTracked( url ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
                                if ( cacheItem.cached )
                                {
                                    if ( allowCache && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        continue;

                                    activity.audioCacheService.setItemFlag( url, false );
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                        continue;

                                    if ( allowCache && activity.isCachedFilePresent( cacheItem.fileName ) )
                                        activity.audioCacheService.setItemFlag( url, true );
                                    else
                                        activity.audioCacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to an Object for onPostExecute to unbox.
            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean modified = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if ( !isCancelled() && modified && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
