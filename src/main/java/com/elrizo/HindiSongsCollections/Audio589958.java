/*
 * Shows one playlist as a list with playback controls and drives AudioService for it. onCreate
 * either builds the playlist directly from the Audio589958 resource arrays or, when
 * Playlist.isExpandable says so, sends a LOAD intent to Audio589958_PlaylistManager and takes the
 * result from that class's current playlist when PlaylistManagerReceiver gets a broadcast. onStart
 * binds playerConnection and registers three local receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so broadcasts arrive only between those two calls.
 * Shuffle and repeat modes live in a named preferences file and are applied to both the local and
 * the service playlist. Track info is fetched by background tasks whose callbacks fill the track
 * fields and show a managed dialog.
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
import android.text.format.DateUtils;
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
// Audio page 589958: a copy of Audio589952 with its own id and the field names its closures use.
//
public class Audio589958 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids. onCreateContextMenu adds entries in groups 6, 1, 2, 3 and 4 with the
     * playlist index as the item id, and onContextItemSelected switches on the group and reads the
     * index back from the item id.
     */
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_SET_RINGTONE_GROUP = 1;
    private static final int CONTEXT_SET_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_SET_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    /**
     * onContextItemSelected also handles groups 11 to 19, for playing, downloading, cancelling,
     * pausing, stopping, resetting and deleting the track whose index is the item id.
     */
    private static final int CONTEXT_PLAY_NETWORK_GROUP = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_PLAY_CACHED_GROUP = 14;
    private static final int CONTEXT_PLAY_LOCAL_GROUP = 15;
    private static final int CONTEXT_PAUSE_NETWORK_GROUP = 16;
    private static final int CONTEXT_STOP_NETWORK_GROUP = 17;
    private static final int CONTEXT_RESET_POSITION_GROUP = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Request codes for the storage permission. Each also names the sound type, so
     * applySoundWithPermission and onRequestPermissionsResult map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Result code of the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult resumes the pending sound request on it.
     */
    private static final int CHANGE_SOUND_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

    /**
     * Set by onToolbarSwatchReady when a swatch is given, and used as the background of the music
     * controls.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Compared with
     * the no_track string to decide whether a title may be overwritten, and saved in
     * onSaveInstanceState under StatusText.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * in onStart rely on that to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, reapplied
     * through a posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, set by setTrackInfo or by the track info callbacks and
     * read by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is pending. It is saved as
     * GettingTrackInfo, so a recreated activity can restart the fetch when the progress dialog is
     * prepared again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it gets empty stream info instead
     * of a new request. Restored from and saved under the LastBad7Html key.
     */
    volatile String lastHtml;
    /**
     * True when the playlist comes through Audio589958_PlaylistManager rather than straight from
     * resources. It decides whether onRestart reloads or expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both a playlist and the service exist. onServiceConnected
     * and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set while the system retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until the options menu is created, and also when no refresh
     * action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a requested refresh animation until refreshMenuItem exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. onServiceConnected may replace it with the service's own instance when
     * the two match, so both then share the current index and state.
     */
    private Playlist playlist;
    private AudioCacheController cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet. onCreate sets it to the application's label resource, which the
     * share fallback passes to AppLabels.getLabel; that method loads the label from the package
     * manager when the id is not positive.
     */
    int defaultTitleRes = -1;
    /**
     * Type and playlist index of a sound request waiting for a permission or settings answer; -1
     * means none. Every outcome path resets both, so a stale request is never replayed.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting colours, replaced by applyThemeColors from the toolbar theme or the swatch
     * callback.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; serviceBound is
     * set on connection. Together they prevent a second bind in onStart and playTrack, and tell
     * onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share action, checked both when the menu is
     * built and when an entry is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by the blinker runnable on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra; -1 means none. Played once the service and the
     * playlist are both present, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Manages communication with the audio playback service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the bind from onStart or playTrack completes. It first refreshes the
        // controls, then reconciles this playlist with the service's, then runs any pending auto
        // play.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The following code checks audioService for null before each use, so a binder holding
            // no service only leaves the controls idle.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are updated before the playlist reconciliation below, so they reflect
            // what the service is doing right now.
            updatePlayerState();

            // A paused playback of this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that matches ours, its
                // instance is adopted and shown by the adapter so that the current index and state
                // are shared. A non-matching service playlist is left untouched, and an empty or
                // missing one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Have the player use our playlist.
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 and auto play turned off each time a playlist is
                    // handed to the service, as in playTrack, syncPlaylistWithService and the
                    // receivers.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent takes precedence over autoPlayPending, and
                // both are consumed so the start happens once. Example: launched with
                // AutoPlayTrack 3, this plays track 3 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed even without a playlist, since the modes may come from
            // the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service connects; it selects the shared cache file and preloads this
        // page's file.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio589958_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Dropping cacheClient on disconnect keeps it from being used after the cache service
            // has gone.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * The runnable flips the current time view between visible and invisible each time the
     * BlinkTimer calls it. startBlinking runs it while playback is paused, and stopBlinking leaves
     * the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position once a second. It reposts itself through the seek bar only while
     * isPlaying is true, so a pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none, so the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Entry point for the item load listener; the stream info is shown through the same path as
     * any other track info.
     */
    static void showStreamInfo(final Audio589958 audio, final AudioItem item, final StreamInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * These static helpers let the track info callback classes reset package-private fields of
     * this activity; each returns the value it stored.
     */
    static int resetTrackInfoScroll(Audio589958 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio589958 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio589958 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. Example: title Song, album Best, year 1999 and no artist
     * give "Song (Best, 1999)", followed by a space and the URI when hasShareableUri is true, all
     * inside the listening_to string. An item without a title is represented by its URI alone.
     */
    private String formatTrackDescription(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists = (artist != null && artist.length() > 0);
                boolean albumExists = (album != null && album.length() > 0);
                boolean yearExists = (year != null && year.length() > 0);
                itemDescription = title;
                // Parentheses are added only when at least one detail exists; with artist A alone
                // the result is "Song (A)".
                if (artistExists || albumExists || yearExists) {
                    String details = "";
                    String openParen = " (";
                    if (artistExists) {
                        details = openParen + artist;
                        if (albumExists) {
                            details += ", " + album;
                        }
                        if (yearExists) {
                            details += ", " + year;
                        }
                    } else {
                        if (albumExists) {
                            details = openParen
                                    + album;
                            if (yearExists) {
                                details += ", " + year;
                            }
                        } else {
                            if (yearExists) {
                                details = openParen
                                        + year;
                            }
                        }
                    }
                    itemDescription += details + ")";
                }
                // Only shareable URIs are appended after a title; the untitled branch below uses
                // the URI without that check.
                if (item.hasShareableUri()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            } else {
                String sourceName = item.uri;
                if (sourceName != null && sourceName.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        // Returns an empty string rather than listening_to with empty text, so callers can
        // substitute the app label.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The type is 1, 2 or 3 and the index is a playlist position. Without the permission
     * it either shows a rationale dialog or asks at once, and onRequestPermissionsResult finishes
     * the job with the stored index.
     */
    private void applySoundWithPermission(final int type, final int index) {
        // The request is stored first, because the permission and settings answers come back later
        // and carry only the request code.
        pendingPermissionRequest = type;
        pendingPermissionArg = index;

        if (ContextCompat.checkSelfPermission(Audio589958.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first; OK then requests
            // with pendingPermissionRequest as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio589958.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589958.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button abandons the request, so a later
                                // answer cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            // No rationale needed, so the permission is requested at once; type doubles as the
            // request code.
            ActivityCompat.requestPermissions(Audio589958.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // The permission is already held, so the sound is set now; any other type does nothing.
        switch (type) {
            case RINGTONE_PERMISSION_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERMISSION_REQUEST:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later onActivityResult does not apply the sound a second
        // time.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Sends a LOAD intent for Audio589958_playlist.json with the given maximum age; the receiver
     * registered in onStart handles the broadcasts that report the result.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.LOAD",
                null, Audio589958.this, Audio589958_PlaylistManager.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589958_playlist.json");
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. Example: a song title X gives trackTitle as
     * the item title, two line separators and X. The stream status lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;
        // Compared by reference with StreamInfo.empty(), so only that instance skips the stream
        // details.
        if (info != null && info != StreamInfo.empty()) {
            final String line = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + line + line + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            String status;
            // A non-zero online value counts as online.
            if (info.online != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            status += line + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            status += line + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            status += line + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            status += line + getString(R.string.metadata_bitrate, info.bitrate);

            shoutcast = status;
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Streams never carry tags here, so artist, album and year are always blank.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows the track info dialog for a stream result. The dialog work is posted to handler, so it
     * runs on the main thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing the task and item first marks the fetch as finished, so a later cancel of the
        // progress dialog finds no task and a saved state does not restart it.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, so the next request
            // builds a fresh progress dialog and runs onPrepareDialog again.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain icon in the secondary colour and SHUFFLE tints the current icon
     * with the primary colour; any other mode falls back to the plain icon in the secondary
     * colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only changes the tint.
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's, updates the indicator, stores
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode,
                                final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            // Reshuffles only when switching to SHUFFLE; SEQUENTIAL just changes the mode field.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the service's playlist too.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode even when it is not this page's playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled on its own only when there is no local playlist
                // or hasSameTracks reports a difference.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads back.
                ed.putString("PLAYLIST_MODE", newShuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
     * the primary colour, and ALL_TRACKS the plain icon in the primary colour; any other mode gets
     * the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the indicator, stores the
     * mode and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode,
                               final String toastMessage) {
        // The service gets the mode even when it is playing another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        final SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored under REPEAT_MODE, which getSavedRepeatMode reads back.
                ed.putString("REPEAT_MODE", newRepeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the argument is true and this
     * playlist is the service's; otherwise play is shown. The views are looked up only while their
     * fields are still null.
     */
    private void updatePlayPauseButtons(final boolean forceHidePlayButton) {
        boolean hidePlayButton = false;
        // The argument alone is not enough: a service playing another playlist still leaves the
        // play button visible here.
        if (forceHidePlayButton && isCurrentPlaylistPlaying()) {
            hidePlayButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty name; getItemPath turns the cache name into the
     * file path that is checked.
     */
    private boolean cacheFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null
                && !html.equals(lastHtml);
    }

    /**
     * Asks the user to allow changing system settings and, on OK, opens the system screen for this
     * package. onActivityResult then retries the sound request stored in the pending fields.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this application.
                        intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
                        startActivityForResult(intent, CHANGE_SOUND_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track when the
     * service holds a different matching instance. When the service holds a playlist that is
     * neither this one nor a match for newPlaylist, nothing is handed over.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds this very playlist, no index lookup is needed;
                // only the playback state is copied.
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the current track of the service in the new playlist.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in newPlaylist, first by
                    // item and then by URI. Example: service index 4 holding the current item sets
                    // newPlaylist to 4.
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one outside newPlaylist leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The state is copied whenever the service has a playlist, so the list rows show
                // the service's play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass an optional text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colours. A primary of -1 means it is taken from the toolbar theme, and
     * without a toolbar theme primaryColor keeps its current value. The secondary colour starts as
     * the primary and is then read from the toolbar theme, with the primary as its fallback.
     */
    private void applyThemeColors(int primary) {
        // onCreate passes -1; onToolbarSwatchReady passes the colour it receives.
        if (primary == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Take the primary color from the toolbar theme.
                primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The secondary color defaults to the primary color.
        secondaryColor = primaryColor;

        // The secondary color can also be set in the toolbar theme.
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // A toolbar theme may give a separate secondary colour for the shuffle and repeat
        // indicators.
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, the title and both times use the primary colour; the two
        // indicators use the secondary colour.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checking
     * storage, playlist, index, stream type and telephony. Each failure shows a long toast
     * instead.
     */
    private void setTrackAsSound(final int index, final int requestType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio589958.this, getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(requestType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Ringtones are refused on devices without telephony; notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && requestType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio589958.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type.
                            final Intent intent
                                    = new Intent(Audio589958.this, SetRingtoneService.class);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE",
                                    requestType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio589958.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio589958.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Audio589958.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(requestType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only once and then cached until onStop clears the cached views.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current, gives the playlist to the service and starts it with TRACK_INDEX.
     * If the service is not bound yet, it binds with the same intent and leaves the control update
     * to onServiceConnected. Without an adapter item or a service only the index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is set in onCreate, so this must not run earlier.
        final PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        // The item comes from the adapter, so a position the adapter does not know plays nothing.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Make sure the service is started. If it's already started, this is ignored.
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio589958.this, audioService.getClass());

            // This indicates to which track in the playlist to start.
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clear this so that we re-get it in case it changed.
            trackTitleView = null;

            // Now we must connect to the now-running service.
            if (!serviceBound) {
                // serviceBinding is set before bindService, so onStart does not bind a second time
                // before the connection arrives.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int requestType) {
        final int typeRes;
        switch (requestType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(requestType)));
        }

        return getString(typeRes);
    }

    /**
     * statusText is kept even when the title view is missing, so it can be saved and reapplied.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks Audio589958_PlaylistManager to rebuild the playlist from the Audio589958 resource
     * arrays and to save it afterwards. The refresh animation runs until the EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio589958_PlaylistManager.class);

        // The placeholder carries only name, source, modes and owner class; the tracks come from
        // the four arrays named in the intent.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio589958/playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The placeholder is stored as the manager's current playlist before the intent is
        // started, so it is in place when the intent is handled.
        Audio589958_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589958_track_files);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589958_track_titles);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589958_track_descriptions);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589958_track_types);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589958_playlist.json");
        // SAVE_AFTER_EXPANDING asks for the expanded list to be written to the same file that
        // loadPlaylist reads.
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu does not exist yet, the animation is deferred through
        // startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then restores the saved scroll position and runs any pending auto play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once, and later calls reuse it so the list view is not
        // rebuilt.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio589958));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the position saved by saveListPosition, so a refresh keeps the user's place.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit track plays only if the service is stopped, or paused on a different
            // playlist; a paused playback of this playlist is left alone. Example: service paused
            // on this playlist, so nothing restarts, and autoPlayTrack is still reset.
            if (autoPlayTrack >= 0) {
                final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service; without them autoPlayPending stays
            // set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * A named file rather than getPreferences, so the modes are not tied to this activity's class
     * name.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode returns null only when there are no preferences, so
     * the playlist, then the service, then OFF are used only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        // Any stored value, including the OFF default, prevents the fallbacks below.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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
     * The stored name must be a RepeatMode constant, or valueOf throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getSettingsPreferences();
        final Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // With nothing stored, OFF is returned rather than null.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode: SEQUENTIAL when nothing is stored, and an exception for a
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getSettingsPreferences();
        final Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences, where saveListPosition stores listIndex; 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int visiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is stored as 0 so that restoreListPosition always gets a valid row.
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // Playback state and current track are written only when a playlist
                        // exists.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Resets the seek bar to the start and the time text to 0:00, looking the bar up again if it
     * was dropped in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service's playlist matches ours, whether or not it is currently playing; most
     * controls and receivers act only in that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Sounds are refused unless external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view. The flag stays set when the item does not exist yet,
     * and onCreateOptionsMenu replays the call.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;

        // The action may not exist yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When this
     * playlist is not the service's, the controls are disabled and reset to no_track. Nothing
     * happens when the layout has no seek bar.
     */
    private void updatePlayerState() {
        // Looked up again each time, because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only filled in when none is shown or it still says no_track, so
                    // a title set by a NOW_PLAYING broadcast is kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows 0:00 with the bar at the start.
                    int position = audioService.getPosition();

                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    final int max = audioService.getDuration();
                    setTotalTimeText(max != -1 ? TimeFormat.format(max) : "0:00");

                    // Starts the once-a-second progress polling while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags while this playlist is the service's, but
                // updates the time text for any user drag while the service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int position,
                                                        final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });

                // The pause button is shown while the service is playing this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not this playlist: the controls are reset so they don't show another page's
            // playback.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // The rows are redrawn so they drop any playing marker.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to write this playlist to Audio589958_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.action.SAVE",
                null, Audio589958.this, Audio589958_PlaylistManager.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589958_playlist.json");

        // The playlist is stored as the manager's current one before the SAVE intent is started,
        // so it is in place when the intent is handled.
        Audio589958_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reads both modes through the getters, so the saved preferences decide what is shown.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the clicked row; the calls after playTrack are for analytics naming.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with index as the item id of every entry. Track info
     * is added only when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // An invalid index adds nothing, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Notification and alarm entries are offered even without telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE_GROUP, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_SET_NOTIFICATION_GROUP, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_SET_ALARM_GROUP, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589958_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, passing the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * request continues with the storage permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == CHANGE_SOUND_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending fields must be set, so a screen result without a stored request
                // does nothing.
                if (pendingPermissionRequest != -1
                        && pendingPermissionArg != -1) {
                    applySoundWithPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; previous and next go to
     * the service only while this playlist is playing there and otherwise just move the local
     * index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play needs a bound service. It hands over this playlist and starts at its
                // current index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Make sure the service is started. If it's already started, this is ignored.
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio589958.this, audioService.getClass());

                    // This indicates to which track in the playlist to start.
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio589958.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio589958.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this playlist is the service's, the service moves the track; otherwise
                // only the local current index changes and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, Audio589958.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio589958.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous: the service moves the track only while playing this
                // playlist, otherwise the local index advances as a manual step.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio589958.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio589958.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: REPEAT_MODE stored as ONE_TRACK, so a tap selects ALL_TRACKS and shows
                // the repeating_all_songs toast.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a context menu entry whose item id is the playlist index. Actions that need the
     * cache service without it build an intent that is started after the switch. Play actions also
     * make the analytics naming calls.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Entries without an index, such as -1, are left to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (groupId == CONTEXT_TRACK_INFO_GROUP) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(PROGRESS_DIALOG_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean logEvent = false;
        // Permission-based entries first make sure settings can be written, then check storage in
        // applySoundWithPermission.
        switch (groupId) {
            case CONTEXT_SET_RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    // On Android M and later the user must first allow writing settings; the
                    // request is then continued from onActivityResult.
                    if (canWriteSettings()) {
                        applySoundWithPermission(RINGTONE_PERMISSION_REQUEST, id);
                    } else {
                        requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                    }
                }
                break;
            case CONTEXT_SET_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    } else {
                        requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                    }
                }
                break;
            case CONTEXT_SET_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(ALARM_PERMISSION_REQUEST, id);
                    } else {
                        requestSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                    }
                }
                break;
            // Shares the item's description as plain text through the system chooser.
            case CONTEXT_SHARE_GROUP:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String message = formatTrackDescription(audioItem);
                            // An item with neither a title nor a URI is shared as listening to the
                            // app label.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppLabels.getLabel(Audio589958.this, defaultTitleRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio589958.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio589958.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The cache service gets a pending play
            // intent for AudioService that carries the track index, playlist id, manager prefix,
            // optional title and a pending LOAD intent.
            case CONTEXT_PLAY_NETWORK_GROUP:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);

                    // Only downloadable tracks that are not live streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator,
                        // so the play and load PendingIntents do not overwrite each other.
                        final int serviceRequestCode = RequestCodeGenerator.next();

                        final Playlist currentPlaylist = playlist;

                        final String audioTitle = audioItem.title;

                        // Create an Intent to start the AudioService after completion.
                        final Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY",
                                null, Audio589958.this, AudioService.class);
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589958_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", audioTitle);
                        }
                        // The LOAD intent is wrapped in a PendingIntent so the playlist can be
                        // loaded again after the download.
                        final Intent loadIntent = Audio589958_PlaylistManager.createLoadIntent(
                                Audio589958.this, "Audio589958_playlist.json");
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio589958.this, RequestCodeGenerator.next(),
                                        loadIntent, 0));
                        final PendingIntent serviceIntent = PendingIntent.getService(Audio589958.this,
                                serviceRequestCode, playIntent, 0);

                        // With a bound cache service the download starts directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // autoplay intent.
                        if (serviceIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, serviceIntent);
                            } else {
                                // Start the cache service with the download request.
                                final Intent downloadIntent = new Intent(
                                        "com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT",
                                        serviceIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(Audio589958.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Downloads without playing; without a bound cache service, a DOWNLOAD intent with
            // autoplay off is started after the switch.
            case CONTEXT_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadWithDefaults(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case CONTEXT_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Cached and local tracks play through the normal playTrack path.
            case CONTEXT_PLAY_CACHED_GROUP:
            case CONTEXT_PLAY_LOCAL_GROUP:
                playTrack(id);
                logEvent = true;
                break;
            // Pause and stop act only on the current track of this playlist while the service
            // holds it.
            case CONTEXT_PAUSE_NETWORK_GROUP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio589958.this, audioService.getClass());
                }
                break;
            case CONTEXT_STOP_NETWORK_GROUP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, Audio589958.this, audioService.getClass());
                }
                break;
            // The current track of the playing playlist is also rewound to 0; for any other track
            // only the stored cache progress is reset. The rows are redrawn only if something
            // changed.
            case CONTEXT_RESET_POSITION_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case CONTEXT_DELETE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the cases above that built an intent reach startService.
        if (intent != null) {
            startService(intent);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then decides where the playlist comes
     * from before applying the volume stream, the ad, the rotation and the theme colours.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Audio589958.this);

        setToolbarTitle(R.string.Audio589958_activity_title);

        // Inflate the player controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its layout.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio589958.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio589958.this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio589958.this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio589958.this);
        }

        final ImageButton indicatorShuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(Audio589958.this);
        }
        final ImageButton indicatorRepeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(Audio589958.this);
        }

        // Set the RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio589958.this);
        recyclerView.setLayoutManager(layoutManager);

        // Get a reference to the default title resource.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabels.getDefaultLabelResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the fields saved in onSaveInstanceState; the keys must match those written
        // there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info, so the playlist is loaded without an
            // age limit.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation that was pending before recreation is replayed once the menu
            // exists.
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The extra is -1 when absent; refreshList or onServiceConnected plays the track
            // later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending is always off at creation.
        autoPlayPending = false;

        // When the manager reports that it is loading or expanding, only the refresh state is set
        // up and the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio589958_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio589958.this,
                    R.array.Audio589958_track_types,
                    R.array.Audio589958_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu. The load on the
                // next line asks for a file at most one day old on a plain start, and passes 0
                // when track info is being restored.
                needRefreshAction = true;

                // A restored track info dialog doesn't need fresh data.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio589958.this);
                builder.name = "Audio589958/playlist_4";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio589958.this,
                        R.array.Audio589958_track_files,
                        R.array.Audio589958_track_titles,
                        R.array.Audio589958_track_descriptions,
                        R.array.Audio589958_track_types);
                // The saved modes, or their fallbacks, are applied to the new playlist.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is worked out here; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio589958.this,
                        R.array.Audio589958_track_types,
                        R.array.Audio589958_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, deferred until the menu
            // exists.
            if (Audio589958_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad as soon as possible.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in lastRotation.
        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it. The progress dialog is indeterminate
     * and cancels the fetch when dismissed by back.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated layout is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dlg,
                                                              final int which) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreation does not bring the dialog back.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling interrupts the running fetch and forgets the item; removeDialog makes the
            // next request build a fresh dialog and run onPrepareDialog again.
            case PROGRESS_DIALOG_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dlg) {
                                // Without a running task, cancel only dismisses the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share item as an always-visible action, and keeps
     * refresh only when needRefreshAction is set, replaying a deferred animation on it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is off the share item is removed instead.
        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // refreshMenuItem is set only here, so startRefreshAnimation can act only after the menu
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(Audio589958.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, stops blinking and drops the service reference before the
     * superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinker.stop();
        // The reference is dropped here rather than in onStop, so the controls keep working
        // between stop and destroy.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for handled items, otherwise defers to the superclass. The shuffle items change
     * the mode but still report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed;

        final int id = item.getItemId();
        // The go-to-current-track item only shows the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding, so refreshList can return to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            } else {
                consumed = false;
            }
        } else if (id == R.id.share) {
            // Share text comes from the service's now-playing text when it has a track, plus a
            // space and the current item's URI when shareable; otherwise from this playlist's
            // current item; and finally from the app label.
            String body = "";
            // Prefer what the service is playing.
            if (audioService != null && audioService.hasTrack()) {
                String display = audioService.getNowPlayingText();

                if (display != null && display.length() > 0
                        && !display.equals(getString(R.string.no_track))) {
                    body = getString(R.string.listening_to, display);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                // Example: now-playing text T and a shareable URI U give listening_to(T), then a
                // space, then U.
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (body.length() > 0) {
                        body += " ";
                    }
                    body += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no track and this playlist has a current index.
                body = formatTrackDescription(playlist.getCurrentItem());
            }

            // An empty result falls back to listening to the app label, so the share text is never
            // empty.
            if (body.length() == 0) {
                body = getString(R.string.listening_to,
                        AppLabels.getLabel(Audio589958.this, defaultTitleRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            consumed = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consumed = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio589958.this, audioService.getClass()));
            }
            consumed = true;
        } else {
            consumed = false;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position so a later refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info it shows only non-empty
     * sections, and for the progress dialog it starts the right fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the info dialog is meant to be visible and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    final String text;
                    // An empty title shows the track_has_no_title text.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, rule and text are shown together or hidden together,
                // depending on whether its string is non-empty; album, year, stream status and
                // description follow the same rule.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Stream status is non-empty only when setTrackInfo got real stream info.
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);

                // Only the description restores the scroll position, because it is the part that
                // can be long.
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position when the view is ready.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout; before that the scroll
                            // view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_TRACK_INFO) {
            // A missing item means the fetch was lost, so the error toast is posted instead.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams query the stream URI for listener statistics instead of reading
                // tags.
                if (item.type.isLiveStream()) {
                    // A URI equal to lastHtml is not requested again.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        final Audio589958ItemLoadListener callback = new Audio589958ItemLoadListener(this, item);
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // The same URI as lastHtml shows the dialog with empty stream info without a
                    // request.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Store this item for onPrepareDialog
                trackInfoItem = item;

                // Asset and remote files share one callback, which fills the tag fields and shows
                // the info dialog.
                final Audio589958TrackInfoListener callback = new Audio589958TrackInfoListener(this, item);

                // Assets are read from the package through a file descriptor.
                if (item.isAsset()) {
                    final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        // Example: folder Audio589958/playlist_4 and URI a.mp3 give
                        // Audio589958/playlist_4/a.mp3; a null or empty folder leaves the URI
                        // alone.
                        final String source = item.uri;
                        final String playlistFolder = playlist != null ? playlist.folder : "Audio589958/playlist_4";
                        final String filename = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + source : source;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (final IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio589958TrackFallbackTask(this, item));
                        }
                        return;
                    }
                }

                // Any other item is read from its URI by RemoteInfoTask.
                final RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // Posted so the toast task runs after onPrepareDialog returns.
            if (handler != null) {
                handler.post(new Audio589958TrackErrorToastTask(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                final MenuItem subItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default entry, so a mode outside the switch shows as off.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted permission continues the stored request with pendingPermissionArg as the playlist
     * index; a refusal does nothing. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every path, so each request is answered at most once.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Back from the background: an expandable playlist is expanded again if the last status was
     * EXPANDED, or reloaded with a one-day age limit if it was SAVED; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Should we refresh the playlist?
        if (playlistExpandable) {
            // AdManager.refresh does nothing here.
            AdManager.refresh();

            // The status read here is the one the manager stored; onStart has already run by the
            // time this acts.
            final PlaylistStatus status = Audio589958_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED reloads the saved file instead of expanding again.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that an instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate restores; the keys must match those read there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so that it can be restarted after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Update the scroll position from the view.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the view only while the dialog is showing;
            // otherwise no value is stored and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds AudioService if not already bound or binding, registers the
     * three local receivers and updates the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update the current player type preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding) {
            // The flag is set before binding, so a second onStart before the connection does not
            // bind again.
            serviceBinding = true;

            // The START intent carries player type 0; BIND_AUTO_CREATE creates the service if it
            // is not running.
            final Intent intent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START",
                    null, Audio589958.this, AudioService.class);
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get service status broadcasts.
        if (audioServiceReceiver == null) {
            // Service state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them unless this playlist is the service's.
            final IntentFilter filter = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED");
            filter.addAction("com.elrizo.HindiSongsCollections.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to get ringtone broadcasts.
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            final IntentFilter filter = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to get playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, all under
            // the Audio589958 prefix.
            final IntentFilter filter = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are brought up to date even before the bind completes.
        updatePlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, stops the cache sync, unbinds,
     * unregisters the receivers, drops cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager reports saving or expanding.
        if (playlistExpandable && !Audio589958_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds while a bind is still pending, since bindService has already been called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookups get fresh views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar colours; a swatch of -1 leaves the controls background as it is.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int primary) {
        // The swatch colours the music controls; the primary colour is passed on to
        // applyThemeColors.
        if (swatch != -1) {
            swatchColor = swatch;

            final LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout is audio_main, which holds the music_controls stub and the recycler list.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist from Audio589958_PlaylistManager when it is loaded or expanded, starts an
     * expansion when loading fails, and stops the refresh animation when expanding ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only hand the playlist to the service if it plays this playlist or none.
                final boolean applyToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                // The modes are read before the playlist is replaced, so the saved preference, or
                // the old playlist's mode, carries over to the new one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The broadcast carries no playlist; it is taken from the manager's current
                // playlist.
                final Playlist savedPlaylist = Audio589958_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over before the list shows the new
                    // playlist.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is written back at once, with its current modes.
                    savePlaylist();

                    // applyToService was worked out before playlist was replaced, so it compares
                    // the service playlist with the old local one. Example: a service with no
                    // playlist gets the new one; a service playing another playlist does not.
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerState();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // Nothing usable was loaded, so the playlist is rebuilt from resources.
            if ("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            // Same hand-over as for a load, without saving or refreshing the controls, and the
            // refresh animation stops at the end.
            if ("com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean applyToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist savedPlaylist = Audio589958_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when no playlist was found.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts are inspected; PLAYLIST_SAVED needs no action.
            if (!"com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.elrizo.HindiSongsCollections.Audio589958.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString = intent.getStringExtra(
                        "com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with service broadcasts, for this playlist only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this page's controls stay idle.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
                intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an AudioService.PlaybackState name, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and buttons and clears the title, unless it already
                    // says no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes all controls, which also restarts the progress polling,
                    // and stops blinking.
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each one shows the right play
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the bar and time text to the position in the broadcast, or 0 when it has none.
            if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            // An empty text shows no_track; a non-empty text that arrives while the service is
            // stopped and a real title is shown blanks the title instead.
            if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs no action; ERROR shows its message as the title.
            if (!"com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)
                    && "com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and, while the service is
     * known, with playback. The activity field must be set before execute, and onPostExecute
     * redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * The activity is read from the background thread, so it must be set before the task runs.
         */
        Audio589958 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            // Reads the activity's playlist; the loops below also go through activity.playlist.
            final Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Cache availability is read once per run, not per item.
                final boolean cacheReadable = NetworkUtils.isCacheAvailable();
                final boolean cacheWritable = NetworkUtils.isCacheWritable();

                if (activity.audioService != null) {
                    // Is the playlist the current one?
                    final boolean isPlayingPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // Get the current item (if any)
                    final AudioItem current = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Per tracked item: a cached flag without a readable file is cleared; a
                    // DOWNLOADED item without the flag gets it if the file exists, or drops to
                    // NONE; a QUEUED item starts downloading when the cache is writable; a PLAYING
                    // or STREAMING item that is not the current one becomes STOPPED.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.uri;
                            // When this playlist is not the service's, current is
                            // AudioItem.empty(), which isSameTrack is not expected to match.
                            final boolean isCurrentItem = item.isSameTrack(current);
                            // Untracked items are skipped, except that the current item's play
                            // state is still recorded below.
                            if (activity.audioCacheService.isItemTracked(source)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                // A cached item whose file is gone or unreadable loses its cached
                                // flag.
                                if (cacheItem.cached) {
                                    if (!(cacheReadable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(source, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with a readable file gets its cached
                                    // flag; otherwise its status drops to NONE.
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when the cache is writable and the
                                // item is cacheable and not a live stream.
                                if (cacheWritable && state == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    // Items not playing in the service lose a stale playing or
                                    // streaming status.
                                    activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item records STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other state nothing is written.
                            if (isPlayingPlaylist && isCurrentItem) {
                                final CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the continue skips the status
                                    // write.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(source, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since no item can be current.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String source = item.uri;
                            if (activity.audioCacheService.isItemTracked(source)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(source);
                                // A cached item with a readable file needs no change and is
                                // skipped.
                                if (cacheItem.cached) {
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(source, false);
                                } else {
                                    // Items neither cached nor DOWNLOADED are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any record changed, so onPostExecute knows to redraw.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after a cancel or when the list view is gone; otherwise the rows are redrawn
         * only if something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
