/*
 * Runs a music screen for one fixed playlist. The track list is either built straight from
 * resource arrays or, when those arrays need expanding, loaded, expanded and saved by a separate
 * playlist-manager service that answers with local broadcasts. The activity binds to an audio
 * service, hands it the playlist and sends it play, pause, stop and skip intents, then mirrors the
 * service's broadcasts in a seek bar, time texts, play/pause buttons and shuffle/repeat indicators
 * whose modes persist in shared preferences. onStart binds and registers the receivers; onStop
 * saves, unbinds and unregisters. Row context menus set ringtones after permission checks, share
 * text, fetch track info through two dialogs, and drive the cache service.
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

/**
 * The activity is the click listener for the control buttons and also the row-click and
 * context-menu listener of the playlist adapter; refreshAdapter passes this instance for all three
 * roles when it creates the adapter.
 */
public class Audio589950 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Maximum age sent to the playlist manager when loading the saved playlist file in the normal
     * case: 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate sends 0 instead when a track-info dialog
     * is being restored, and onRestart reuses this value after a save.
     */
    static final long MILLISECONDS_IN_DAY = 86400000L;
    private static boolean defaultsEnabled = true;
    /**
     * Static, so one helper serves every instance of the activity; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ReachabilityHelper reachabilityHelper = new AndromoActivity.ReachabilityHelper();

    /**
     * Set in onCreate before anything calls refreshAdapter or playTrack, both of which read its
     * adapter; playTrack, refreshPlaybackState and the receivers dereference it without a null
     * check.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. It stays null until onCreate builds it from resources or a
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one, and onServiceConnected may swap
     * it for the service's instance when the two match, so most methods guard it against null.
     */
    private Playlist playlist;
    /**
     * Holds the refresh menu item only while needRefreshAction keeps that item in the menu; when
     * it is null, startRefreshAnimation records progressWhenReady so the animation can start once
     * the menu exists.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheController cacheBinding;

    /**
     * The track-info fields hold the text shown in dialog 2. fillTrackInfo writes them,
     * onPrepareDialog reads them, and they go through the saved instance state so a recreated
     * activity can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. showTrackInfo and the
     * cancel path clear it; if it is still set when state is saved, onCreate treats the info
     * request as pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewFailedUrl. It is saved under the key "LastBad7Html" and restored in
     * onCreate, so the comparison survives recreation; a live stream whose URL equals it skips the
     * remote fetch and shows empty stream info.
     */
    volatile String lastFailedUrl;
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppLabels, and both share paths use the
     * label it names when no track text could be built.
     */
    int fallbackLabelResId = -1;

    /**
     * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * it applies to, kept across the permission dialog and the system-settings round trip. -1 in
     * either means nothing is pending; every outcome resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string before overwriting the title, and it is saved and
     * restored with the instance state.
     */
    private String statusText;
    /**
     * Created lazily and reused, so each new message updates the text of the same toast before
     * showing it.
     */
    private Toast toast = null;

    /**
     * Both colours start at the same value and are recomputed by applyThemeColors: normalIconColor
     * tints play, pause, previous, next and the time and title texts, while activeIconColor tints
     * the shuffle and repeat indicators.
     */
    private int normalIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true and then
     * clears both, so each start binds at most once.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private int themeColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the resource arrays describe a playlist that must be expanded
     * (Playlist.isExpandable). It decides whether onCreate loads from file, whether onStop saves,
     * and whether onRestart refreshes; it is also kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Flipped on every blink tick; starting at false means the first tick hides the current-time
     * text and the second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables (showTrackInfo and the track-info fallback
     * and error tasks) run on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so a start/stop pair registers it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onCreate from the default display's rotation.
     */
    private int lastRotation = -1;
    /**
     * Position taken from the launch intent's "AutoPlayTrack" extra, -1 meaning none. It is
     * consumed by whichever of onServiceConnected and refreshAdapter first has both a service and
     * a playlist, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track (position 0) is played once a service and playlist are both
     * present; onCreate resets it to false and each consumer clears it after use.
     */
    private boolean needsRefresh;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; it is also saved with the instance state.
     */
    private boolean progressWhenReady;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder exposes the service through a reference that may yield null, which is why
            // the rest of this method checks audioService again.
            Audio589950.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio589950.this.serviceBound = true;

            // Updating the seek bar, times and title first lets the screen match the service's
            // state before any playlist is exchanged below.
            Audio589950.this.refreshPlaybackState();

            // A service that is paused on this playlist when the activity connects starts the
            // blinking of the current-time text, the same as a Paused broadcast does.
            if (Audio589950.this.audioService != null) {
                if (Audio589950.this.isPlayingThisPlaylist()) {
                    if (Audio589950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio589950.this.titleBlinker != null) {
                            Audio589950.this.titleBlinker.start();
                        }
                    }
                }
            }

            // The playlists are synchronised. If the service already holds a non-empty playlist
            // that matches ours, the activity adopts the service's instance so both share one
            // current index and order; if the service holds nothing, ours is handed over. A
            // non-matching playlist in the service is left alone.
            if (Audio589950.this.playlist != null && Audio589950.this.audioService != null) {
                final Playlist servicePlaylist = Audio589950.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio589950.this.playlist.matches(servicePlaylist)) {
                        Audio589950.this.playlist = servicePlaylist;
                        Audio589950.this.audioService.startIndex = 0;
                        Audio589950.this.audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio589950.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // In both branches startIndex is set to 0 and auto-play is turned off before
                    // anything is played.
                    Audio589950.this.audioService.setPlaylist(Audio589950.this.playlist);
                    Audio589950.this.audioService.startIndex = 0;
                    Audio589950.this.audioService.setAutoPlay(false);
                }

                // autoPlayTrack wins over needsRefresh, and both are cleared afterwards so a later
                // reconnect does not replay. Example: launched with AutoPlayTrack = 4, this calls
                // playTrack(4) and sets autoPlayTrack back to -1.
                if (Audio589950.this.autoPlayTrack >= 0) {
                    Audio589950.this.playTrack(Audio589950.this.autoPlayTrack);
                    Audio589950.this.autoPlayTrack = -1;
                    Audio589950.this.needsRefresh = false;
                } else if (Audio589950.this.needsRefresh) {
                    Audio589950.this.playTrack(0);
                    Audio589950.this.needsRefresh = false;
                }
            }

            // The indicators are refreshed after the sync because getCurrentShuffleMode and
            // getCurrentRepeatMode can fall back to the playlist or the service values chosen
            // above.
            Audio589950.this.updateShuffleIndicator(Audio589950.this.getCurrentShuffleMode());
            Audio589950.this.updateRepeatIndicator(Audio589950.this.getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio589950.this.serviceBound = false;
        }
    };

    /**
     * On connect, the bound cache service is told which cache files to use; on disconnect the
     * cache flags are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio589950.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio589950.this.cacheBound = true;

            Audio589950.this.cacheService.selectFile("audio_cache.dat");
            Audio589950.this.cacheService.preloadFile("Audio589950_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio589950.this.cacheBound = false;
            Audio589950.this.cacheBinding = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio589950.this.currentTimeView != null) {
                // Each tick flips visibility based on blinkVisible and then inverts the flag, so
                // successive ticks alternate hidden and visible. The runnable does nothing when
                // the time view was never found.
                if (Audio589950.this.blinkVisible) {
                    Audio589950.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio589950.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio589950.this.blinkVisible = !Audio589950.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position; it is first posted by refreshPlaybackState and reposts itself
     * every 1000 ms only while the service reports playing, so it stops on its own after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio589950.this.audioService != null) {
                if (Audio589950.this.seekBar != null) {
                    final int pos = Audio589950.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00"
                    // while the bar still receives the value.
                    if (pos != -1) {
                        Audio589950.this.seekBar.setProgress(pos);
                        Audio589950.this.setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        Audio589950.this.seekBar.setProgress(pos);
                        Audio589950.this.setCurrentTimeText("0:00");
                    }
                    if (Audio589950.this.audioService.isPlaying()) {
                        Audio589950.this.seekBar.postDelayed(Audio589950.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Package-visible static setters that reset one private field and return the value they wrote,
     * so other classes in the package can clear that field in a single expression.
     */
    static int clearAutoPlayTrack(Audio589950 audio) {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearNeedsRefresh(Audio589950 audio) {
        audio.needsRefresh = false;
        return false;
    }

    static AudioCacheController clearCacheBinding(Audio589950 audio) {
        audio.cacheBinding = null;
        return null;
    }

    /**
     * Builds the share text for one item. Example: title "Song", no artist, album "X", year "1999"
     * gives "Song (X, 1999)"; with a shareable URI u it becomes "Song (X, 1999) u". An untitled
     * item uses its URI alone, and an empty result stays "" instead of being wrapped in
     * listening_to.
     */
    private String getListeningText(AudioItem audioItem) {
        String currentTrackText = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the non-empty fields among artist, album and
                // year, in that order, separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrackText = audioItemTitle + " (";
                    if (hasArtist) {
                        currentTrackText += artist;
                        if (hasAlbum) {
                            currentTrackText += ", " + album;
                            if (hasYear) {
                                currentTrackText += ", " + year;
                            }
                        } else if (hasYear) {
                            currentTrackText += ", "+ year;
                        }
                    } else if (hasAlbum) {
                        currentTrackText += album;
                        if (hasYear) {
                            currentTrackText += ", " + year;
                        }
                    } else if (hasYear) {
                        currentTrackText += year;
                    }
                    currentTrackText += ")";
                } else {
                    currentTrackText = audioItemTitle;
                }
                if (audioItem.hasShareableUri()) {
                    if (currentTrackText.length() > 0) {
                        currentTrackText += " ";
                    }
                    currentTrackText += audioItem.uri;
                }
            } else {
                // An untitled item falls back to its URI even when that URI is not marked
                // shareable.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    currentTrackText = audioItem.uri;
                }
            }
        }

        return currentTrackText.length() > 0 ? this.getString(R.string.listening_to, currentTrackText) : "";
    }

    /**
     * Records the pending request first, so whichever path follows can find it. Without storage
     * permission it either shows a rationale dialog, whose OK requests the permission, or requests
     * it at once; either way the answer arrives in onRequestPermissionsResult under request code
     * 1, 2 or 3. With permission granted the ringtone is set straight away.
     */
    private void checkStoragePermissionAndSetRingtone(final int setType, final int position) {
        this.pendingPermissionRequest = setType;
        this.pendingPermissionItem = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionRequest is reused as the request
                                // code, so onRequestPermissionsResult can tell ringtone,
                                // notification and alarm apart.
                                ActivityCompat.requestPermissions(Audio589950.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio589950.this.pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio589950.this.pendingPermissionRequest = -1;
                                Audio589950.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio589950.this.pendingPermissionRequest = -1;
                        Audio589950.this.pendingPermissionItem = -1;
                    }
                });
            } else {
                // Here setType itself is the request code; it equals the pending value recorded
                // above.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setType);
            }

            // Returning leaves the pending fields set, because onRequestPermissionsResult still
            // needs the position.
            return;
        }

        // The 1/2/3 request type is mapped to a RingtoneManager type; any other value starts
        // nothing, but the pending state is still cleared below.
        switch(setType) {
            case 1:
                this.startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only up to the given
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers expandPlaylist in PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        Intent playlistLoadIntent = new Intent("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.action.LOAD", null, this, Audio589950_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589950_playlist.json");
        playlistLoadIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(playlistLoadIntent);
    }

    // fills the track info dialog fields from the item and optional stream info
    static void fillTrackInfo(Audio589950 audio, AudioItem item, StreamInfo streamInfo) {
        String shoutcastText;
        // Stream info is used only when present and not the shared empty instance, which is
        // compared by reference. Example: item "Radio" with song title "Tune" yields the title
        // "Radio", two line separators, then "Tune"; an empty song title leaves just "Radio".
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            audio.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
            // The stream text is five lines, online status, current and unique listeners, peak,
            // maximum and bitrate, each built from a formatted string resource.
            shoutcastText = new StringBuilder()
                    .append(audio.getString(streamInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        audio.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty here, so onPrepareDialog hides those three
        // sections of the dialog.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    /**
     * Finishes a track-info request: the task and pending item are cleared at once, then the
     * dialog work is posted to the handler so it runs on that handler's thread whichever thread
     * the call came from.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates it afresh and onPrepareDialog starts a new fetch.
                    Audio589950.this.removeDialog(3);
                    Audio589950.fillTrackInfo(Audio589950.this, audioItem, shoutcastInfo);
                    Audio589950.this.trackInfoScrollY = 0;
                    Audio589950.this.showingTrackInfo = true;

                    Audio589950.this.showDialog(2);

                    Audio589950.this.isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in activeIconColor; SHUFFLE keeps the current drawable in
     * normalIconColor; any other value gets the icon and activeIconColor and returns early. The
     * first two share the colour filter applied after the switch.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int color = this.normalIconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.activeIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, refreshes the indicator, stores the mode name
     * under PLAYLIST_MODE and toasts the text if it is not empty. Because the stored value wins in
     * getCurrentShuffleMode, this preference is what later reads report.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            // Switching to SHUFFLE also reorders the playlist right away; switching to SEQUENTIAL
            // only changes the mode field.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service copy is reshuffled only when it does not hold the same tracks as the
        // activity's playlist, which was already shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;

                if (this.playlist != null) {
                    if (servicePlaylist.hasSameTracks(this.playlist)) {
                        reshuffle = false;
                    }
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(playlistMode);

        // commit writes synchronously, so a read right after this method sees the new mode.
        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in activeIconColor, ONE_TRACK uses the repeat-one icon, and
     * ALL_TRACKS the plain icon; those last two end with normalIconColor from the filter applied
     * after the switch. Any other value gets activeIconColor and returns early.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color = this.normalIconColor;

            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service and to the playlist, refreshes the indicator, stores the
     * mode name under REPEAT_MODE with a synchronous commit and toasts the text if it is not
     * empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button constant; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service holds this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showingPause = false;

        if (playing && this.isPlayingThisPlaylist()) {
            showingPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showingPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showingPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isPlaybackDebugEnabled() {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    static boolean isCachedFilePresent(Audio589950 audio, String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. Example: lastFailedUrl null and URL
     * "x" gives true; a null URL always gives false.
     */
    private boolean isNewFailedUrl(final String shoutcastTaskUrl) {
        boolean isNew = false;

        if (shoutcastTaskUrl != null) {
            if (!shoutcastTaskUrl.equals(this.lastFailedUrl)) {
                isNew = true;
            }
        }

        return isNew;
    }

    static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Needed because from Android 6.0 changing system sound settings requires a user grant on a
     * system screen. OK opens that screen for this package with request code 50, and
     * onActivityResult picks the flow up again.
     */
    private void requestWriteSettingsPermission(final int setType, final int position) {
        this.pendingPermissionRequest = setType;
        this.pendingPermissionItem = position;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
                        Audio589950.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio589950.this.pendingPermissionRequest = -1;
                        Audio589950.this.pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio589950.this.pendingPermissionRequest = -1;
                Audio589950.this.pendingPermissionItem = -1;
            }
        });
    }

    static void showStreamInfo(Audio589950 audio, AudioItem item, StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    // hands the loaded playlist to the audio service, keeping the service's current track
    static void updateServicePlaylist(Audio589950 audio, Playlist playlist) {
        // Both call sites in PlaylistManagerReceiver assign the new playlist to audio.playlist
        // before calling, so the isSameAs test below compares the service's playlist with the new
        // one.
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameAs(audio.playlist)) {
                    // If the service is playing some other playlist, it is left untouched and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the item
                    // the service is playing; otherwise the item is searched in the new playlist,
                    // first as an item and then by URI. Example: the playing item sits at index 2
                    // in the old list and at 5 in the new one, so the current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem currentItem = audio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows can show
                // it as playing or paused.
                playlist.playbackState = audio.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, in which case the new one is
            // handed over with no index carried across.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is made once with empty text and then updated
     * and shown for each message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    static boolean isUiDebugEnabled() {
        return false;
    }

    /**
     * A textColor of 0xffffffff is the "none given" value that onCreate passes, and it makes the
     * colour come from the toolbar theme's primary text colour. If no toolbar theme is found,
     * normalIconColor keeps its previous value. onToolbarSwatchReady calls this again with the
     * swatch's icon colour.
     */
    private void applyThemeColors(final int textColor) {
        // if no text color is passed in, we can try to get one based on the theme tint color
        if (textColor == 0xffffffff) {
            final int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                this.normalIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, colorId));
            }
        } else {
                this.normalIconColor = textColor;
        }

        // activeIconColor starts equal to normalIconColor and is replaced by the theme's secondary
        // text colour when a toolbar theme exists; normalIconColor is passed as that lookup's
        // default.
        this.activeIconColor = this.normalIconColor;

        final int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, colorId), this.normalIconColor);
        }

        // Transport buttons and the time and title texts use normalIconColor; the shuffle and
        // repeat indicators below use activeIconColor.
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalIconColor);
        }

        // This isn't an image button!
        final TextView timeCounter = (TextView) this.findViewById(R.id.time_current);
        if (timeCounter != null) {
            timeCounter.setTextColor(this.normalIconColor);
        }

        final ImageView previous = (ImageView) this.findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // This isn't an image button!
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.normalIconColor);
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and a
     * phone radio when setting a ringtone. Each failure ends with a long toast, and only a full
     * pass starts SetRingtoneService. setType here is a RingtoneManager type, not the 1/2/3
     * request code.
     */
    private void startSetRingtone(final int position, final int setType) {
        if (Audio589950.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem setRingtoneItem = null;

                if (this.playlist.isValidIndex(position)) {
                    setRingtoneItem = this.playlist.getItem(position);
                }

                if (setRingtoneItem != null) {
                    if (setRingtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(setType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds may still be set on a device without
                        // telephony; only the ringtone type is refused.
                        if (!this.hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the ringtone
                            // type; its RINGTONE_SET or ERROR reply goes to SetRingtoneReceiver.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", setType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(setType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    static boolean isTextDebugEnabled() {
        return true;
    }

    /**
     * Plays one row. The row's item comes from the adapter, whose positions match the playlist's.
     * The service gets the playlist and a play intent with TRACK_INDEX; without a bound service it
     * binds with the same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            // The current index moves even when no service is available yet, so the rows can show
            // the chosen track.
            this.playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        final AudioItem onClickAudioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (onClickAudioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", position);
            this.startService(intent);

            // Clearing the cached title view makes refreshPlaybackState's test see a null view and
            // replace the title with the service's now-playing text.
            this.trackTitleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            // When already bound the screen refreshes at once, since no connection callback will
            // come.
            this.refreshPlaybackState();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    static boolean isAutoPlayEnabled() {
        return false;
    }

    static int clearPendingPermissionRequest(Audio589950 audio) {
        audio.pendingPermissionRequest = -1;
        return -1;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, so callers pass only the three types listed.
     */
    private String getTypeLabel(final int type) {
        int label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(label);
    }

    /**
     * statusText is updated before the view lookup, so comparisons and the saved state see the new
     * text even when the view is missing.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    static int clearPendingPermissionItem(Audio589950 audio) {
        audio.pendingPermissionItem = -1;
        return -1;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the JSON file. An empty automatic playlist with the current modes and this class
     * as owner is registered first, so it is in place when the manager handles the intent. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR, and both stop the animation started here.
     */
    private void expandPlaylist() {
        final Intent playlistExpandIntent = new Intent("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio589950_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio589950/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getCurrentShuffleMode();
        builder.repeatMode = this.getCurrentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio589950_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589950_track_files);
        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589950_track_titles);
        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589950_track_descriptions);
        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589950_track_types);
        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589950_playlist.json");
        playlistExpandIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(playlistExpandIntent);

        this.startRefreshAnimation();
    }

    static int resetTrackInfoScroll(Audio589950 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll index. Pending autoplay or refresh plays only if the service is stopped, or paused on
     * another playlist, since && binds tighter than ||. Example: the service is paused on this
     * playlist and autoPlayTrack is 3, so nothing plays but autoPlayTrack is still cleared.
     */
    private void refreshAdapter() {
        if (this.playlistView == null) {
            return;
        }

        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio589950));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.needsRefresh) {
                boolean isPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaylist) {
                    this.playTrack(0);
                }
            } else {
                // With no pending request the method returns here, leaving needsRefresh untouched.
                return;
            }
            this.needsRefresh = false;
        }
    }

    /**
     * Modes live in this named preferences file, separate from getPreferences, which holds this
     * activity's own scroll position and playback snapshot.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", MODE_PRIVATE);
    }

    static AudioItem clearPendingTrackInfoItem(Audio589950 audio) {
        audio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * The stored mode wins. readSavedRepeatMode returns OFF when the key is missing, so the
     * playlist, service and OFF fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    static TrackInfoTask clearTrackInfoTask(Audio589950 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null) {
            String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Same scheme as readSavedRepeatMode: key PLAYLIST_MODE, default SEQUENTIAL, and valueOf
     * throws on an unknown name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null) {
            String shuffleModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to 0 if none was stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences scrollPrefs = this.getPreferences(MODE_PRIVATE);
        if (scrollPrefs != null) {
            final int listViewIndex = scrollPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listViewIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when there is a playlist. It is called from onPause and before a manual refresh, with
     * a synchronous commit.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, and it is stored as 0 so
            // restoreScrollPosition scrolls to the top.
            if (position == -1) {
                position = 0;
            }

            final SharedPreferences scrollPrefs = this.getPreferences(MODE_PRIVATE);
            if (scrollPrefs != null) {
                final SharedPreferences.Editor scrollEditor = scrollPrefs.edit();
                if (scrollEditor != null) {
                    scrollEditor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        scrollEditor.putString("playerState", this.playlist.playbackState.name());
                        scrollEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    scrollEditor.commit();
                }
            }
        }
    }

    // resets the seek bar and the current time text
    static void resetSeekBar(Audio589950 audio) {
        // The seek bar is looked up again when onStop has cleared it.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service's playlist matches this one; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if (this.audioService != null && this.playlist != null) {
            isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
        }

        return isPlayingThisPlaylist;
    }

    /**
     * Before Android 6.0 no runtime grant exists for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; false only for PHONE_TYPE_NONE. The
     * context menu and startSetRingtone use it to withhold the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    static void startTitleBlink(Audio589950 audio) {
        if (audio.titleBlinker != null) {
            audio.titleBlinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded and nothing is left pending;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears any pending request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up fresh each time
     * because onStop clears it. When the service holds this playlist the bar is enabled and filled
     * from its position and duration; otherwise everything resets to an idle state showing
     * no_track.
     */
    private void refreshPlaybackState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and the time texts
                    // share the units the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when its view was just reset, nothing was set
                    // yet, or it shows no_track, so an error message shown in the title is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 shows as progress 0 and "0:00"; a duration of -1 likewise
                    // shows "0:00".
                    final int pos = this.audioService.getPosition();
                    String currentTime = "0:00";
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        currentTime = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    this.setTotalTimeText(totalTime);

                    // The progress poller starts only while playing and then keeps reposting
                    // itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. User drags seek only when the
                // service still holds this playlist, but the time text follows the thumb in either
                // case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio589950.this.audioService != null) {
                            if (Audio589950.this.isPlayingThisPlaylist()) {
                                Audio589950.this.audioService.seekTo(progress);
                            }

                            Audio589950.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Without a service playing this playlist the bar is disabled and zeroed, play
                // shows, the blink stops, and the rows are redrawn so no row keeps a playing
                // marker.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is registered with the manager before the SAVE intent is sent, so the manager
     * has it when handling the request; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.action.SAVE", null, this, Audio589950_PlaylistManager.class);
        saveIntent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589950_playlist.json");
        Audio589950_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(saveIntent);
    }

    static void updateModeIndicators(Audio589950 audio) {
        audio.updateShuffleIndicator(audio.getCurrentShuffleMode());
        audio.updateRepeatIndicator(audio.getCurrentRepeatMode());
    }

    /**
     * The view is forced back to VISIBLE so stopping the blink never leaves the time hidden;
     * nothing happens if either the blinker or the view is missing.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1 for a row no longer in the list, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);

        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both.
     * Invalid positions or a missing playlist add nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            // Track info is offered only when the row has an item; otherwise a generic header is
            // used.
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in startSetRingtone.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio589950_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and both pending values are set, the flow continues into the
     * storage-permission step; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionItem != -1) {
                    checkStoragePermissionAndSetRingtone(this.pendingPermissionRequest, this.pendingPermissionItem);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * when there is none. Pause and stop only send intents. Prev and next drive the service when
     * it holds this playlist; otherwise they only move the local current index and redraw the rows
     * without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // PLAYER_TYPE 0 is sent with every play and start intent in this class.
                    final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                final Playlist.RepeatMode repeatMode = this.getCurrentRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position, and -1 goes straight to super. Groups 1–3 first need the
     * write-settings grant and then storage permission, and the same numbers serve as permission
     * request codes. Group 4 shares. Other groups go to the inner switch, which collects an intent
     * to start or a flag to play the row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuItemPosition = item.getItemId();
        if (menuItemPosition != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Without the settings grant, the request is parked in the pending fields
                        // and resumed from onActivityResult.
                        if (this.canWriteSettings()){
                            checkStoragePermissionAndSetRingtone(1, menuItemPosition);
                        } else {
                            requestWriteSettingsPermission(1, menuItemPosition);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()){
                            checkStoragePermissionAndSetRingtone(2, menuItemPosition);
                        } else {
                            requestWriteSettingsPermission(2, menuItemPosition);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()){
                            checkStoragePermissionAndSetRingtone(3, menuItemPosition);
                        } else {
                            requestWriteSettingsPermission(3, menuItemPosition);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        // status holds the string resource shown when no share intent could be
                        // built.
                        int status = 0;
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                            if (audioItem != null) {
                                String currentTrackText = this.getListeningText(audioItem);

                                // An item with no title and no URI gives empty text, so the
                                // generic listening_to line with the app label is shared instead.
                                if (currentTrackText.length() == 0) {
                                    currentTrackText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.fallbackLabelResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentTrackText);
                            } else {
                                status = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            status = R.string.error_no_playlist;
                        }

                        if (intent == null) {
                            Toast.makeText(this, status, Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(intent);
                        }
                    }

                    break;

                default:
                    // check to see if one of our app-specific items is selected
                    boolean adjustPlaylist = false;
                    // logEvent marks actions that count as playback events for the analytics calls
                    // at the end.
                    boolean logEvent = false;

                    Intent intent = null;
                    switch (item.getGroupId()) {
                        // Remembers the item and shows the progress dialog; onPrepareDialog for id
                        // 3 starts the actual fetch.
                        case 6:
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                                if (audioItem != null) {
                                    this.pendingTrackInfoItem = audioItem;
                                    this.showDialog(3);
                                }
                            }
                            break;
                        // Queues a download of a cacheable, non-live item that plays it when
                        // finished. The play intent carries the track index, playlist id, manager
                        // prefix, optional title and a pending reload of the playlist file.
                        case 11:
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    final PendingIntent onCachedPlayIntent;

                                    // Each PendingIntent gets its own request code from
                                    // RequestCodeGenerator.
                                    final int nextPendingIntentId = RequestCodeGenerator.next();

                                    final String title = audioItem.title;

                                    final Intent intentPlay = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null, this, AudioService.class);
                                    intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", menuItemPosition);
                                    intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                                    if (this.playlist != null) {
                                        intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", this.playlist.id);
                                    }
                                    intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX", Audio589950_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", title);
                                    }

                                    final Intent intentLoadPlaylist = Audio589950_PlaylistManager.createLoadIntent(this, "Audio589950_playlist.json");
                                    final PendingIntent onPlayIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), intentLoadPlaylist, 0);
                                    intentPlay.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT", onPlayIntent);

                                    onCachedPlayIntent = PendingIntent.getService(this, nextPendingIntentId, intentPlay, 0);
                                    if (onCachedPlayIntent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request goes out as a DOWNLOAD intent carrying the
                                        // autoplay intent.
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri, false, true, onCachedPlayIntent);
                                        } else {
                                            final Intent intentDownloadItem = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intentDownloadItem.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
                                            intentDownloadItem.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
                                            intentDownloadItem.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", onCachedPlayIntent);
                                            this.startService(intentDownloadItem);
                                        }
                                        logEvent = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Plain download with no autoplay; without a bound cache service the
                        // intent is started after the switch.
                        case 12:
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.downloadWithDefaults(audioItem.uri);
                                    } else {
                                        final Intent intentDownloadItem = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intentDownloadItem.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
                                        intentDownloadItem.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                                        intent = intentDownloadItem;
                                    }
                                }
                            }
                            break;
                        // Cancelling needs a bound cache service; without one nothing happens.
                        case 13:
                            if (this.playlist != null) {
                                if (this.cacheService != null) {
                                    final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Both groups only play the row, via the adjustPlaylist branch below.
                        case 14:
                        case 15:
                            adjustPlaylist = true;
                            break;
                        // Pause and stop (group 17) act only when the service holds this playlist
                        // and the row is its current track; the intent is started after the
                        // switch.
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemPosition)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);

                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemPosition)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);

                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                }
                            }
                            break;
                        // Rewinds a row: for the current track of a playing-this-playlist service
                        // it seeks to 0 and zeroes the stored cache progress; for any other row it
                        // only zeroes the progress, which needs a bound cache service. Rows are
                        // redrawn when something changed.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;

                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemPosition)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(menuItemPosition), 0);
                                    }
                                    changed = true;
                                } else {
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getUri(menuItemPosition), 0);
                                        changed = true;
                                    }
                                }

                                if (changed) {
                                    final RecyclerView.Adapter adapter = Audio589950.this.playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Deletes the cached file, directly or through a DELETE intent started
                        // after the switch.
                        case 19:
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(menuItemPosition);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        final Intent intentDeleteItem = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        intentDeleteItem.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", audioItem.uri);
                                        intent = intentDeleteItem;
                                    }
                                }
                            }
                            break;
                        // Unknown groups are passed to super, skipping the code below.
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Playing the row and starting the collected intent exclude each other; the
                    // playing groups never set an intent.
                    if (adjustPlaylist) {
                        this.playTrack(menuItemPosition);
                        logEvent = true;
                    } else {
                        if (intent != null) {
                            this.startService(intent);
                        }
                    }
                    if (logEvent) {
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and its layout manager exist before any refreshAdapter call. The saved state is
     * restored before the playlist decision, which reads the restored track-info flags. The
     * playlist then comes from the manager, from a file load, or from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;
        this.setToolbarTitle(R.string.Audio589950_activity_title);

        boolean pendingTrackInfo = false;

        final ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of
            // receiving a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View musicControlsView = controlsStub.inflate();
            if (musicControlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // Resolved once; a value already set is kept.
        if (this.fallbackLabelResId == -1) {
            this.fallbackLabelResId = AppLabels.getDefaultLabelResId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A pending track-info item in the saved state marks a fetch that was interrupted by
            // recreation.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                pendingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read on each creation, including recreations, since the launch intent
        // stays the same.
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.needsRefresh = false;

        // If the manager is already loading, its broadcast will deliver the playlist, so only the
        // expandable flag and refresh animation are set up here.
        if (!Audio589950_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589950_track_types, R.array.Audio589950_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A restored track-info dialog or fetch forces a load with maximum age 0;
                // otherwise a file up to one day old is accepted.
                if (showingTrackInfo || pendingTrackInfo) {
                    this.loadPlaylistFile(0L);
                } else {
                    this.loadPlaylistFile(MILLISECONDS_IN_DAY);
                }
            } else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored modes and shown at once, with no manager round trip.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio589950/playlist_3";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio589950_track_files, R.array.Audio589950_track_titles, R.array.Audio589950_track_descriptions, R.array.Audio589950_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getCurrentShuffleMode();
                resourceBuilder.repeatMode = this.getCurrentRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();

                this.refreshAdapter();
            }
        } else {
            // On recreation the expandable flag and refresh action were already restored from the
            // saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio589950_track_types, R.array.Audio589950_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio589950_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is up.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // save the current rotation
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // The "none given" colour makes applyThemeColors derive colours from the toolbar theme.
        this.applyThemeColors(0xffffffff);
    }

    /**
     * Dialog 2 shows track info in a custom view kept in trackInfoView for onPrepareDialog, and
     * both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        Audio589950.this.showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Audio589950.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling a running fetch also removes the dialog, so the next request
                        // creates it again and onPrepareDialog starts a new task.
                        if (Audio589950.this.trackInfoTask != null) {
                            Audio589950.this.trackInfoTask.cancel(true);
                            Audio589950.this.trackInfoTask = null;
                            Audio589950.this.pendingTrackInfoItem = null;
                            Audio589950.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is pinned as an action with its icon or removed. The refresh item is kept only while
     * needRefreshAction is set, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and stops the blinker; unbinding and unregistering already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;

        this.titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh, share, stop, go-to-current and repeat items return true. The shuffle items apply
     * their mode but leave eventHandled false, and the repeat items count as handled only with a
     * playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean eventHandled = false;

        final int id = item.getItemId();
        switch(id) {
            // The scroll position is saved first so it can be restored when the expanded playlist
            // is shown.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                eventHandled = true;
                break;
            }
            case R.id.share: {
                String currentTrackText = "";
                // A service with a track is preferred even if it plays another playlist. Its
                // now-playing text is used unless it equals no_track, and the current item's
                // shareable URI is appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String audioServiceTitle = this.audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0) {
                        if (!audioServiceTitle.equals(this.getString(R.string.no_track))) {
                            currentTrackText = this.getString(R.string.listening_to, audioServiceTitle);
                        }
                    }

                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText += " ";
                        }

                        currentTrackText += audioItem.uri;
                    }
                } else if (this.playlist != null) {
                    // Otherwise the playlist's current item is described through getListeningText,
                    // provided an index is set.
                    final int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        final AudioItem audioItem = this.playlist.getCurrentItem();
                        currentTrackText = this.getListeningText(audioItem);
                    }
                }

                // With no text from either source, the app-label fallback keeps the shared message
                // non-empty.
                if (currentTrackText.length() == 0) {
                    currentTrackText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.fallbackLabelResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, currentTrackText);

                this.startActivity(intent);
                eventHandled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                eventHandled = true;
                break;
            }
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                eventHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Each pause stores the scroll position so the next refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.saveScrollPosition();

        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the stored track-info fields. Dialog 3 starts the fetch that suits
     * the pending item: a stream-info task for live streams, an asset task for bundled files, or a
     * remote task for anything else. Each task's listener ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Filled only while showingTrackInfo is set and the custom view exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // A missing or empty title shows the track_has_no_title string.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        } else {
                            title = this.getString(R.string.track_has_no_title);
                        }

                        titleText.setText(title);
                    }

                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream, description) shows its heading,
                    // divider and text only when its text is non-empty; otherwise all three are
                    // GONE.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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

                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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

                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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

                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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

                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved before recreation.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio589950.this.trackInfoScrollY);
                                    }
                                });
                            }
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
                }

                break;
            case 3:
                final AudioItem audioItem = this.pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams skip metadata parsing. A URL not equal to lastFailedUrl starts
                    // a remote stream-info fetch; a repeat of it shows the dialog at once with
                    // empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewFailedUrl(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;

                            final Audio589950ItemLoadListener listener = new Audio589950ItemLoadListener(this, audioItem);
                            final RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            this.showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        return;
                    }

                    this.pendingTrackInfoItem = audioItem;

                    final Audio589950TrackInfoListener trackInfoListener = new Audio589950TrackInfoListener(this, audioItem);

                    // Bundled assets are read from the playlist folder. Example: folder
                    // "Audio589950/playlist_3" and URI "a.mp3" give
                    // "Audio589950/playlist_3/a.mp3"; a null or empty folder uses the URI alone.
                    if (audioItem.isAsset()) {
                        final AssetTrackInfoTask localTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = localTask;
                        try {
                            final String fileName = audioItem.uri;
                            final String playlistFolder = this.playlist != null ? this.playlist.folder : "Audio589950/playlist_3";
                            final String filePath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
                            localTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        } catch(final IOException e) {
                            // When the asset cannot be opened, the request state is cleared and a
                            // fallback runnable is posted instead of starting a fetch.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Audio589950TrackFallbackTask(this, audioItem));
                            }
                        }
                        return;
                    }

                    // Every other item is fetched remotely by URI.
                    final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                } else {
                    // Dialog 3 reached with no pending item posts an error toast task.
                    if (this.handler != null) {
                        this.handler.post(new Audio589950TrackErrorToastTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.getCurrentShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item; repeat modes other
                // than ONE_TRACK and ALL_TRACKS check "off".
                final MenuItem shuffleItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getCurrentRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem repeatItem = repeatModeMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 come from checkStoragePermissionAndSetRingtone and map to ringtone, notification
     * and alarm. Only the first result is checked, so an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    }
                }

                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }

                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    }
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every outcome, including codes passed to super.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Only for expandable playlists: the manager's stored status decides the action. EXPANDED runs
     * a new expansion, SAVED reloads the file with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio589950_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(MILLISECONDS_IN_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainingInstance is set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read back in onCreate. The dialog's scroll offset is captured from the
     * live view only while the dialog is showing; otherwise the last stored offset is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set, so onCreate reads null when no fetch was pending.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service unless a bind is already bound or in progress, then registers the
     * three receivers with the local broadcast manager, so only this app's broadcasts arrive. It
     * ends with refreshPlaybackState, which shows the idle state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the connection does
        // not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            final Intent startIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED");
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

        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, and unregisters all three receivers. The cached title and seek views are dropped so
     * they are looked up again after a restart, and the refresh animation is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio589950_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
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

        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int iconColor) {
        // -1 means the swatch has no colour and the controls keep their background; the icon
        // colour is applied in any case.
        if (color != -1) {
            this.themeColor = color;

            final LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.themeColor);
            }
        }

        this.applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED replace the playlist, apply the stored
     * modes, sync the service and redraw. NOT_LOADED starts an expansion. An ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            boolean playing;

            if ("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playing = false;

                if (Audio589950.this.audioService != null) {
                    // Worked out before the playlist is replaced, so it compares the service with
                    // the old list: true when the service has no playlist or holds a matching one.
                    playing = Audio589950.this.audioService.getPlaylist() == null || Audio589950.this.audioService.getPlaylist().matches(Audio589950.this.playlist);
                }

                final Playlist.RepeatMode repeatMode = Audio589950.this.getCurrentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio589950.this.getCurrentShuffleMode();
                final Playlist playlistLoaded = Audio589950_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    // The stored modes override the modes read from the file.
                    Audio589950.this.playlist = playlistLoaded;
                    Audio589950.this.playlist.repeatMode = repeatMode;
                    Audio589950.this.playlist.shuffleMode = shuffleMode;

                    // This keeps the service's current track in the new list before the adapter is
                    // refreshed.
                    Audio589950.updateServicePlaylist(Audio589950.this, Audio589950.this.playlist);

                    Audio589950.this.refreshAdapter();
                    Audio589950.this.updateShuffleIndicator(Audio589950.this.getCurrentShuffleMode());
                    Audio589950.this.updateRepeatIndicator(Audio589950.this.getCurrentRepeatMode());
                    // A loaded playlist is saved again right away.
                    Audio589950.this.savePlaylist();

                    // playing can be true only when audioService was non-null above, so this
                    // dereference has a service to use.
                    if (playing) {
                        Audio589950.this.audioService.setPlaylist(Audio589950.this.playlist);
                        Audio589950.this.audioService.startIndex = 0;
                    }

                    Audio589950.this.refreshPlaybackState();

                    if (Audio589950.this.audioService != null) {
                        if (Audio589950.this.isPlayingThisPlaylist()) {
                            if (Audio589950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Audio589950.this.titleBlinker != null) {
                                    Audio589950.this.titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio589950.this.expandPlaylist();
            } else if ("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED case except the save, which the expansion request
                // already asked for with SAVE_AFTER_EXPANDING; the refresh animation stops even if
                // no playlist arrived.
                playing = false;

                if (Audio589950.this.audioService != null) {
                    playing = Audio589950.this.audioService.getPlaylist() == null || Audio589950.this.audioService.getPlaylist().matches(Audio589950.this.playlist);
                }

                final Playlist.RepeatMode repeatMode = Audio589950.this.getCurrentRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio589950.this.getCurrentShuffleMode();
                final Playlist playlist = Audio589950_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio589950.this.playlist = playlist;
                    Audio589950.this.playlist.repeatMode = repeatMode;
                    Audio589950.this.playlist.shuffleMode = playlistMode;

                    Audio589950.updateServicePlaylist(Audio589950.this, Audio589950.this.playlist);

                    Audio589950.this.refreshAdapter();
                    Audio589950.this.updateShuffleIndicator(Audio589950.this.getCurrentShuffleMode());
                    Audio589950.this.updateRepeatIndicator(Audio589950.this.getCurrentRepeatMode());

                    if (playing) {
                        Audio589950.this.audioService.setPlaylist(Audio589950.this.playlist);
                        Audio589950.this.audioService.startIndex = 0;
                    }
                }
                Audio589950.this.stopRefreshAnimation();
            } else if ("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elrizo.HindiSongsCollections.Audio589950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status string that is not a
                // PlaylistStatus constant.
                final String playlistStatus = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    switch(PlaylistStatus.valueOf(playlistStatus)) {
                        case ERROR_EXPANDING:
                            Audio589950.this.stopRefreshAnimation();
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
     * Mirrors service broadcasts, and only while the service holds this playlist; broadcasts about
     * any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio589950.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
                final String stateChangeString = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
                intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);

                // The state travels as an enum name and is turned back with valueOf.
                final AudioService.PlaybackState stateChange = AudioService.PlaybackState.valueOf(stateChangeString);
                switch(stateChange) {
                    case Paused: {
                        Audio589950.this.updatePlayPauseButtons(false);

                        if (Audio589950.this.titleBlinker != null) {
                            Audio589950.this.titleBlinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time, shows play and ends the blink. The title is
                    // then emptied unless it is unset or already shows no_track.
                    case Stopped: {
                        if (Audio589950.this.seekBar == null) {
                            Audio589950.this.seekBar = (SeekBar) Audio589950.this.findViewById(R.id.seekbar);
                        }
                        if (Audio589950.this.seekBar != null) {
                            Audio589950.this.seekBar.setProgress(0);
                        }

                        Audio589950.this.setCurrentTimeText("0:00");

                        Audio589950.this.updatePlayPauseButtons(false);
                        Audio589950.this.stopTitleBlink();

                        if (Audio589950.this.statusText == null || Audio589950.this.statusText.equals(Audio589950.this.getString(R.string.no_track))) {
                            break;
                        }

                        Audio589950.this.setTrackTitle("");
                        break;
                    }
                    // Playing refreshes everything, which also restarts the progress poller.
                    case Playing: {
                        Audio589950.this.refreshPlaybackState();
                        Audio589950.this.updatePlayPauseButtons(true);
                        Audio589950.this.stopTitleBlink();
                        break;
                    }
                    // Preparing shows the upcoming track's text and the pause button before
                    // playback starts, with the position at zero.
                    case Preparing: {
                        if (Audio589950.this.audioService != null) {
                            Audio589950.this.setTrackTitle(Audio589950.this.audioService.getNowPlayingText());
                        }
                        Audio589950.this.updatePlayPauseButtons(true);
                        Audio589950.this.stopTitleBlink();

                        if (Audio589950.this.seekBar != null) {
                            Audio589950.this.seekBar.setProgress(0);
                        }

                        Audio589950.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // After every state change the rows are redrawn so their status markers follow the
                // service.
                final RecyclerView.Adapter adapter = Audio589950.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only when the seek bar view is currently known.
                if (Audio589950.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
                    Audio589950.this.seekBar.setProgress(seekPosition);

                    Audio589950.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title holds
                // real text, the title is blanked instead, matching the Stopped handling.
                String nowPlayingText = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio589950.this.getString(R.string.no_track);
                } else if (Audio589950.this.audioService != null && Audio589950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (Audio589950.this.statusText != null && !Audio589950.this.statusText.equals(Audio589950.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                Audio589950.this.setTrackTitle(nowPlayingText);
            } else if ("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; refreshPlaybackState then keeps it
                // because the title no longer shows no_track.
                final String errorMessage = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio589950.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback state, off the UI thread. activity must be assigned before execute, since every
     * step dereferences it. The result is whether any record changed, and onPostExecute redraws
     * the rows in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio589950 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean updated = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When the cache is not readable no file check can pass, so every item flagged
                // cached loses its flag in the loop below.
                final boolean cacheReadable = NetworkUtils.isCacheAvailable();
                final boolean cacheWritable = NetworkUtils.isCacheWritable();

                if (this.activity.audioService != null) {
                    boolean syncCurrentItem = false;

                    // Only when the service holds this playlist is its current item compared with
                    // the rows; otherwise the empty item stands in and no row counts as current.
                    if (this.activity.playlist.matches(this.activity.audioService.getPlaylist())) {
                        syncCurrentItem = true;
                    }

                    AudioItem currentItem;
                    if (syncCurrentItem) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    final int count = this.activity.playlist.size();
                    // The loop stops early when the task is cancelled, and isCancelled is checked
                    // before each item.
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            boolean isCurrent = false;
                            if (audioItem.isSameTrack(currentItem)) {
                                isCurrent = true;
                            }

                            // Only items the cache service tracks are reconciled; untracked rows
                            // can still be marked as current further down.
                            if (this.activity.cacheService.isItemTracked(itemUri)) {
                                final CacheItem item = this.activity.cacheService.getCacheItem(itemUri);

                                // Flagged as cached but file missing: the flag is cleared. Not
                                // flagged but DOWNLOADED: it is flagged if the file exists, or
                                // reset to NONE if not. Both changes count as updates.
                                if (item.cached) {
                                    boolean isCachedData = false;
                                    if (cacheReadable && this.activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            final File playbackFile = new File(this.activity.cacheService.getItemPath(item.fileName));
                                            if (playbackFile.exists()) {
                                                isCachedData = true;
                                            }
                                        }
                                    }
                                    if (!isCachedData) {
                                        this.activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCachedData = false;

                                        if (cacheReadable && this.activity.cacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0) {
                                                final File playbackFile = new File(this.activity.cacheService.getItemPath(item.fileName));
                                                if (playbackFile.exists()) {
                                                    isCachedData = true;
                                                }
                                            }
                                        }

                                        if (isCachedData) {
                                            this.activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // The state read at the start of this pass is used. QUEUED items
                                // start a default download when the cache is writable and the item
                                // is cacheable and not live; PLAYING or STREAMING on any row but
                                // the service's current one becomes STOPPED.
                                final CacheItem.CacheState cacheState = item.state;
                                if (cacheWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            this.activity.cacheService.downloadWithDefaults(itemUri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !syncCurrentItem) {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused, and
                            // unchanged when stopped.
                            if (isCurrent && syncCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file reconciliation runs, and no playback
                    // states are touched.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            if (this.activity.cacheService.isItemTracked(itemUri)) {
                                final CacheItem item = this.activity.cacheService.getCacheItem(itemUri);

                                boolean isCachedData = false;
                                if (item.cached) {
                                    if (cacheReadable && this.activity.cacheService != null) {
                                        if (item.fileName != null && item.fileName.length() > 0) {
                                            final File playbackFile = new File(this.activity.cacheService.getItemPath(item.fileName));
                                            if (playbackFile.exists()) {
                                                isCachedData = true;
                                            }
                                        }
                                    }

                                    if (!isCachedData) {
                                        this.activity.cacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheReadable && this.activity.cacheService != null) {
                                            if (item.fileName != null && item.fileName.length() > 0) {
                                                final File playbackFile = new File(this.activity.cacheService.getItemPath(item.fileName));
                                                if (playbackFile.exists()) {
                                                    isCachedData = true;
                                                }
                                            }
                                        }

                                        if (isCachedData) {
                                            this.activity.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            this.activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            // A cancelled task skips the redraw even when records changed.
            if (!this.isCancelled()) {
                if (updated && this.activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
