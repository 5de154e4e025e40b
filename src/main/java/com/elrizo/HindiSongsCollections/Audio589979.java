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
 * Activity for one audio playlist; it acts as the click listener for the transport buttons and as
 * the row click and context menu listener of its PlaylistAdapter.
 */
public class Audio589979 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids: onCreateContextMenu puts the action in the group id and the playlist
     * position in the item id, and onContextItemSelected switches on the group id.
     */
    private final static int CTX_MENU_GROUP_SET_RINGTONE = 1;
    private final static int CTX_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int CTX_MENU_GROUP_SET_ALARM_SOUND = 3;
    private final static int CTX_MENU_GROUP_SHARE_TRACK = 4;
    private final static int CTX_MENU_GROUP_SHOW_TRACK_INFO = 6;
    private final static int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int CTX_MENU_GROUP_BEGIN_DOWNLOAD = 12;
    private final static int CTX_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int CTX_MENU_GROUP_PLAY_NOW = 14;
    private final static int CTX_MENU_GROUP_PLAY_FROM_HERE = 15;
    private final static int CTX_MENU_GROUP_PAUSE = 16;
    private final static int CTX_MENU_GROUP_STOP = 17;
    private final static int CTX_MENU_GROUP_RESTART = 18;
    private final static int CTX_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone flow.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Storage permission request codes; requestStoragePermissionAndSet and
     * onRequestPermissionsResult map 1, 2 and 3 back to ringtone, notification and alarm types, so
     * the three values must stay distinct.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Ids passed to showDialog, which routes them to onCreateDialog once and to onPrepareDialog on
     * every show.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; passed as the maximum age when the playlist
     * manager is asked to load the saved playlist.
     */
    private final static long PLAYLIST_AUTO_REFRESH_MILLISECS = 24 * 60 * 60 * 1000;

    private static boolean initialFlag = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static ReachabilityHelper reachabilityHelper = new ReachabilityHelper();
    /**
     * Stays -1 until onCreate replaces it with the default label resource id; the share actions
     * use it for their fallback text.
     */
    int sourceId = -1;
    /**
     * Track info dialog state; all of these are written to and read from the instance state bundle
     * so the dialog can be rebuilt with the same text after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; captured in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared with an item uri by hasNewHtml; saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is obtained through the playlist manager rather than built directly;
     * it decides whether onStop saves and onRestart reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter or the service connection starts track 0 once both the playlist and
     * the service are present, then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Item whose info is being fetched and the task doing it; both are cleared when the result is
     * shown or the progress dialog is cancelled, and pendingItem is saved so a fetch can restart
     * after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 in either field means no ringtone request is pending; they must be set before any
     * permission dialog or settings screen is shown because the callbacks read them, not their own
     * arguments.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null until onCreateOptionsMenu runs or when the refresh entry was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation was asked for before the menu item existed; onCreateOptionsMenu
     * starts the animation and stopRefreshAnimation clears it.
     */
    private boolean refreshPending;
    /**
     * Decides whether the options menu keeps its refresh entry; true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * at most once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds a share line such as title "Song", album "A" and artist "B" giving "Song (A, B)",
     * followed by a space and the uri when the item has a shareable uri; without a title it falls
     * back to the uri alone, and it returns "" when nothing is left so callers can choose their
     * own fallback.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String track = item.title;
            if ((track != null) && (track.length() > 0)) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // The parenthesised part lists whichever of album, artist and year are non-empty,
                // in that order, separated by ", "; with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    track = (track + " (");
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                label = track;
                // The uri is appended only for items that report a shareable uri.
                if (item.hasShareableUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // A missing or empty title makes the uri the whole label, without parenthesised
                // details and without a second copy of the uri.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.uri;
                }
            }
        }
        // Wraps the label in the listening_to format string; an empty label yields "" rather than
        // a format with nothing in it.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Continues a ringtone request after write-settings access is known; the code and position are
     * stored first because the dialog listener and onRequestPermissionsResult read them later, and
     * the flow ends either in setAsRingtone or with both fields back at -1.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is only made after the
            // user presses OK in the confirm dialog; otherwise it is made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog hands this one listener to both OK and Cancel, so the
                        // button id decides whether to request or to drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio589979.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: map the request code to its RingtoneManager type and set
            // it at once; unknown codes do nothing.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Cleared after a direct set so a later permission callback cannot reuse a stale
            // position.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * the given age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.action.LOAD", null,
                Audio589979.this,
                Audio589979_PlaylistManager.class);

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589979_playlist.json");
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track info fields and opens the info dialog; the work is posted to the handler so
     * it runs on the activity's thread even when called from a task callback, and the pending
     * fields are cleared first so a finished fetch is not saved and restarted on recreation.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // a fresh one with a new cancel listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extra = "";
                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as having no stream details.
                    if ((streamInfo != null) &&
                            (streamInfo != StreamInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        // A stream song title is placed under the item title after a blank line,
                        // for example "Radio" then an empty line then "Tune".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator +
                                    separator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // Any non-zero online value counts as online.
                        if (streamInfo.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        // The status block is five lines joined by the platform line separator:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        extra = status + separator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = extra;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new description always opens at the top rather than at a previous item's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which reads the fields set above, so they
                    // must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points that let code holding an activity reference show results or reset its
     * private track info state; the setters return the value they store.
     */
    static void showStreamInfo(Audio589979 audio, AudioItem item, StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    static int resetTrackInfoScroll(Audio589979 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio589979 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio589979 audio) {
        audio.pendingTask = null;
        return null;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode set the plain shuffle drawable with the inactive tint, the default branch
     * applying it itself and returning.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity's playlist, the service's playlist,
     * the indicator, the preferences and finally an optional toast; a null or empty message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist may be a different object from the activity's, so its mode is set
        // separately.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its tracks differ from the activity
                // playlist's or there is no activity playlist; when both hold the same tracks the
                // service copy is left in its current order.
                boolean differentPlaylist = true;
                if (playlist != null) {
                    differentPlaylist = !servicePlaylist.hasSameTracks(playlist);
                }
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so readShufflePref can rebuild it with valueOf; commit
                // writes synchronously before the toast.
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint and ALL_TRACKS the plain icon with the active tint; an unknown mode gets the
     * plain icon and inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter, on the activity's playlist directly,
     * then updates the indicator, stores the name in preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which must switch on the button id; dismissing with
     * back or outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null value counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks that the
     * path the cache service gives for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the owner's playlist and
         * services without checking it for null.
         */
        Audio589979 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns a Boolean telling onPostExecute whether any cache
         * entry was changed and the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistUpdated = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Cached flags are kept only while the cache is available, and queued downloads
                // are restarted only while it is writable.
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean restartQueued = NetworkUtils.isCacheWritable();
                if (owner.audioService != null) {
                    // The service's current item is used only when the service is on this
                    // playlist; otherwise the empty item is the comparison value for every row.
                    boolean servicePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    // The loop also checks isCancelled so cancel(true) from onStop ends it between
                    // rows.
                    for (int index = 0;
                         (index < count) && !isCancelled();
                         ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // An entry flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean retainFiles = cacheAvailable && owner.cachedFileExists(cacheItem.fileName);
                                    if (!retainFiles) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet flagged gets the flag
                                    // when its file exists and is reset to NONE when it does not;
                                    // either way the list is marked as changed.
                                    boolean retainFiles = cacheAvailable && owner.cachedFileExists(cacheItem.fileName);
                                    if (retainFiles) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are handed back to the cache service with default
                                // settings, but only for cacheable, non-live items.
                                if (restartQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isCacheable()) && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadWithDefaults(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    if (!servicePlaylist || !currentTrack) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistUpdated = true;
                                    }
                                }
                            }

                            // The current track mirrors the service: streaming gives STREAMING,
                            // other playback gives PLAYING, paused gives PAUSED, and any other
                            // service state leaves the entry as it is.
                            if (servicePlaylist && currentTrack) {
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                boolean doUpdate = false;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        doUpdate = true;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        doUpdate = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    doUpdate = true;
                                }
                                if (doUpdate) {
                                    owner.audioCacheService.setItemStatus(uri, state);
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound audio service only the cached flags are reconciled with the
                    // files; playback states are left untouched.
                    int count = owner.playlist.size();

                    for (int index = 0;
                         (index < count) && !isCancelled();
                         ++index) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isItemTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean retainFiles = cacheAvailable && owner.cachedFileExists(cacheItem.fileName);
                                    if (!retainFiles) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        playlistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retainFiles = cacheAvailable && owner.cachedFileExists(cacheItem.fileName);
                                    if (retainFiles) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return playlistUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean returned above; a cancelled task or an unchanged
            // list skips the redraw.
            boolean playlistUpdated = ((Boolean) result).booleanValue();
            if (!isCancelled() && playlistUpdated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts; it is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the new playlist if it has none or is already on this one.
                boolean updatePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updatePlaylist = false;
                }

                // The modes are read before the playlist field is replaced, and the service check
                // above compares against the previous playlist, so both must stay ahead of the
                // assignment.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the loaded playlist through a static field; a null result
                // leaves the current playlist and list untouched.
                Playlist loadedPlaylist = Audio589979_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // loadPlaylistInto may already give the service the new playlist; the later
                    // setPlaylist only repeats that when the check above allowed it.
                    loadPlaylistInto(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused playback of this playlist resumes its blinking elapsed time after
                    // the reload.
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for a loaded playlist: the service is only given the expanded
                // playlist when it has none or is already on this one.
                boolean updatePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updatePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio589979_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistInto(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Keeps the track the service is on selected when its playlist is replaced by a reloaded copy.
        private void loadPlaylistInto(Playlist newPlaylist) {
            // Does nothing without a service or a new playlist; when the service has no playlist
            // it simply receives the new one.
            if ((audioService != null) && (newPlaylist != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    // When the service's playlist and the activity's playlist are different
                    // objects, the current index must be carried over to the new copy; when they
                    // are the same object this is skipped.
                    if (!currentPlaylist.isSameAs(playlist)) {

                        // A service on some other playlist is left alone and keeps its own
                        // playlist.
                        if (!currentPlaylist.matches(newPlaylist)) {
                            return;
                        }
                        int currentTrack = currentPlaylist.getCurrentIndex();
                        // If the stored index is missing or no longer points at the service's
                        // current item, the item is looked up in the new playlist first by
                        // equality and then by uri; for example a track at index 2 that now sits
                        // at index 5 gives 5, and a track not found gives -1, which is not a valid
                        // index and leaves the new playlist's index unchanged.
                        if ((currentTrack == -1) ||
                                !AudioItem.isSameItem(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                            int newTrack = -1;
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newTrack = newPlaylist.indexOf(currentItem);
                                if (newTrack == -1) {
                                    newTrack = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            currentTrack = newTrack;
                        }
                        if (newPlaylist.isValidIndex(currentTrack)) {
                            newPlaylist.setCurrentIndex(currentTrack);
                        }
                    }
                    // The new copy takes over the service's playback state so rows and buttons
                    // show the right state.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elrizo.HindiSongsCollections.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts; every broadcast is ignored unless the service
     * is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.elrizo.HindiSongsCollections.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.STATE");
                intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // the blink and resets the seek bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the whole seek bar, which also restarts the once-a-second
                    // progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before it is
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A status that is not already the no_track text is blanked on stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show the playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateSeekBar sets to the track duration.
                    int progress = intent.getIntExtra("com.elrizo.HindiSongsCollections.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.elrizo.HindiSongsCollections.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while the service is stopped, a
                // status other than no_track is blanked instead of showing the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {

                            nowPlayingText = "";
                        }
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.elrizo.HindiSongsCollections.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elrizo.HindiSongsCollections.broadcast.ERROR".equals(action)) {
                // A null error message leaves the status text unchanged.
                String errorText = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
                if ((errorText != null)) {
                    setStatusText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Toast instance is reused so a new message replaces the one showing instead of queueing
     * behind it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Stores the pending ringtone request and, after the user confirms, opens the system screen
     * for this package's write-settings permission; onActivityResult with REQUEST_WRITE_SETTINGS
     * continues the flow, and Cancel or dismissing clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elrizo.HindiSongsCollections"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancel);
    }

    /**
     * Looks the view up lazily and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The argument is either -1 or a color: -1 takes the active color from the toolbar theme's
     * primary text color, while any other value is used as the active color itself.
     */
    private void applyTheme(int themeRes) {
        if (themeRes == -1) {
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        } else {
            activeColor = themeRes;
        }
        // Inactive starts equal to active and becomes the toolbar theme's secondary text color
        // when a toolbar theme is found.
        inactiveColor = activeColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeStyle(this, themeRes),
                    activeColor);
        }

        // Transport buttons, title and both time labels take the active color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; the update indicator methods later
        // switch them by mode.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream and, for ringtones only, that the device is a
     * phone; each failure shows a long toast and stops, otherwise SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Live streams are refused for every ringtone type.
                if (audioItem.type.isLiveStream()) {
                    String message =
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!isCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.elrizo.HindiSongsCollections.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isCellularPhone() {
        boolean isPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            isPhone = false;
        }
        return isPhone;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the view up lazily; currentTimeView is also the view the blink timer toggles.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The text is stored even when no title view is found, so it is saved in the instance state
     * and can be compared with no_track later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the position in the activity's playlist, gives the playlist to the service and asks
     * it to play that index; nothing happens when the adapter has no item there or no service is
     * bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter is assumed to be the PlaylistAdapter set by refreshAdapter, and recyclerView
        // must already exist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The activity's playlist replaces the service's with auto play off, so playing a
                // row always switches the service to this playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropped so setStatusText and updateSeekBar look up the title view again.
                titleView = null;
                // When not yet bound, the play intent is also used to bind and the connection
                // callback updates the seek bar; when bound, the seek bar is updated now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other type, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Starting tint values; applyTheme replaces both in onCreate and again when the toolbar colors
     * arrive.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from
     * onServiceConnected until disconnection or onStop; onStart binds only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set and cleared by the cache service connection.
     */
    private boolean cacheBound;
    /**
     * On connection, takes the service from the binder, refreshes the seek bar, resumes the blink
     * for a paused playback of this playlist, reconciles the two playlists and then plays any
     * pending auto-play track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            // The binder holds a reference to the service; get() can return null, which the
            // following checks allow for.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist or an empty one receives the activity's playlist
                // without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopt the service's copy so both share the same state.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the service's copy as well so rows reflect the
                    // service's state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play track wins over auto-play of the first track, and both are
                // cleared so they run only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, falling back to the playlist or service when
            // preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // serviceBinding stays as it is, so onStart does not bind again while the old binding
            // is still registered; onStop unbinds it.
            serviceBound = false;
        }
    };
    /**
     * On connection, stores the cache service, selects the shared cache file and preloads this
     * playlist's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio589979_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The controller is dropped along with the connection.
            cacheController = null;
        }
    };

    // Makes the elapsed time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed time between visible and invisible; resetBlink stops the
            // timer and leaves it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Views are looked up lazily; titleView and seekBar are set to null in onStop so they are
     * found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last status text set through setStatusText; saved in the instance state and compared with
     * the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so pausing or stopping ends the loop, and a position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set on connection and cleared in onDestroy; most methods check it for null before use.
     */
    private AudioService audioService;
    /**
     * The playlist the list shows; it may be replaced by the service's copy or by a playlist from
     * the manager.
     */
    private Playlist playlist;
    /**
     * Feature switches for the context menu and share action; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheController cacheController;
    private AudioCacheService audioCacheService;
    private Toast toast = null;

    /**
     * Builds the row menu with the position as every item's id; track info is offered only for an
     * existing item, and the ringtone entry only on phones.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(CTX_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CTX_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CTX_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CTX_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio589979_activity_title);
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

    /**
     * Asks the shared helper whether the parent screen can be reached.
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
     * Background color from the toolbar swatch, applied to the music controls.
     */
    private int toolbarColor;

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending,
     * continue with the storage permission step; otherwise drop the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist and asks it to play the playlist's current
                // index, or index 0 without a playlist; without a service nothing happens.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service; otherwise
            // only the selection in the activity's playlist moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, showing which one is now on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
        }
    }

    /**
     * The item id carries the playlist position; -1 marks an item from elsewhere, which goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Each ringtone type first needs write-settings access and then storage permission;
            // both paths record the request code and position.
            case CTX_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case CTX_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CTX_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                    }
                }
                break;
            // Shares the track's label as plain text, falling back to the app label when
            // buildTrackLabel returns "".
            case CTX_MENU_GROUP_SHARE_TRACK: {
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch
            // for pendingItem.
            case CTX_MENU_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Both play entries play the chosen position.
            case CTX_MENU_GROUP_PLAY_NOW:
            case CTX_MENU_GROUP_PLAY_FROM_HERE:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads a cacheable, non-live track and plays it when done; the play intent is
            // wrapped in a PendingIntent that the cache service fires after the download.
            case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(position);
                    if ((queueItem != null) && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from others built
                        // for the same service.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist queueItemPlaylist = playlist;
                        String title = queueItem.title;
                        Intent playIntent = new Intent("com.elrizo.HindiSongsCollections.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
                        if (queueItemPlaylist != null) {
                            playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_ID", queueItemPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a PendingIntent to reload the saved playlist, so playback can find its
                        // playlist without this activity.
                        playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio589979_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio589979_PlaylistManager.createLoadIntent(this,
                                "Audio589979_playlist.json");
                        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
                                RequestCodeGenerator.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra(
                                "com.elrizo.HindiSongsCollections.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadPlaylistIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts it with the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(queueItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent queueDownloadIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueDownloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", queueItem.uri);
                                queueDownloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", true);
                                queueDownloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(queueDownloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download for a cacheable, non-live track, directly when the cache service
            // is bound and through a DOWNLOAD intent otherwise.
            case CTX_MENU_GROUP_BEGIN_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if ((downloadItem != null) && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadWithDefaults(downloadItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; otherwise the entry does nothing.
            case CTX_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Removes the cached file, directly when bound and through a DELETE intent otherwise.
            case CTX_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                    }
                }
                break;
            // Pause and stop act only when the chosen row is the current track of the service's
            // playlist, which must match this one.
            case CTX_MENU_GROUP_PAUSE: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CTX_MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the service's current track, seeks to 0 and resets the stored progress; for any
            // other track only the stored progress is reset, which needs the cache service; the
            // list is redrawn when anything changed.
            case CTX_MENU_GROUP_RESTART: {
                boolean dataChanged = false;
                if ((audioService == null) || (playlist == null)) {
                } else {
                    boolean servicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (servicePlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        dataChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            dataChanged = true;
                        }
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Sets up the controls and list, restores saved state, reads the auto-play track and then
     * either asks the manager for the playlist or builds it from resources, before setting volume
     * keys, the banner, the rotation and the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio589979_activity_title);
        // The music controls are inflated from a stub; a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped rather than failing.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the next call dereferences it without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The default label is chosen only while sourceId still has its -1 start value.
        if (sourceId == -1) {
            sourceId = AppLabels.getDefaultLabelResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info fetch was running; it forces a fresh playlist
            // load below and onPrepareDialog restarts the fetch.
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is always off at creation.
        autoPlayPending = false;

        // Only when the manager is not already loading is a new load started or the playlist built
        // here; otherwise its broadcast will deliver the playlist.
        if (!Audio589979_PlaylistManager.isLoading(this)) {

            // Expandable playlists come from the manager and keep the refresh menu entry; others
            // are built synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio589979_track_types,
                    R.array.Audio589979_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Force a fresh load while track info is being shown or fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : PLAYLIST_AUTO_REFRESH_MILLISECS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio589979/playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio589979_track_files,
                        R.array.Audio589979_track_titles,
                        R.array.Audio589979_track_descriptions,
                        R.array.Audio589979_track_types);
                // The built playlist takes the stored modes and this class's name as owner before
                // the adapter is set.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {

            // On a fresh start the expandable flag is computed; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio589979_track_types,
                        R.array.Audio589979_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion shows the refresh animation, deferred until the menu exists if
            // needed.
            if (Audio589979_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme derive its colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Builds the track info dialog with an empty view that onPrepareDialog fills, or the
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                // Closing the dialog clears showingTrackInfo, so it
                                                // is saved as closed and not reopened after
                                                // recreation.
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
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only cancels when a task exists; removeDialog makes the next showDialog
                        // build a fresh progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Shows the share action as an icon when enabled and removes it otherwise; keeps the refresh
     * item only when a refresh can happen and starts a deferred animation once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant with the inflater and a false flag returns the result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info task and stops the blink before the service reference is
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles shuffle, repeat, stop, refresh and share; entries left with handled false, shuffle
     * included, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat entries do nothing without a playlist and then fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding so the list returns to the same row
            // when refreshed.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text prefers the service's now-playing text plus a shareable uri, then the
            // label of the playlist's current track, then the app label.
            case R.id.share: {
                handled = true;
                String shareMsg = "";
                boolean serviceActive = false;
                // The service only counts as active when it has a track; its text is skipped when
                // empty or equal to no_track.
                if (audioService != null) {
                    if (audioService.hasTrack()) {
                        serviceActive = true;
                        String trackTitle = audioService.getNowPlayingText();
                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            shareMsg = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            if (serviceItem.hasShareableUri()) {
                                if (shareMsg.length() > 0) {
                                    shareMsg += " ";
                                }
                                shareMsg += serviceItem.uri;
                            }
                        }
                    }
                }
                // Used only when the service had no track and the playlist has a current index.
                if (!serviceActive) {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            shareMsg = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to,
                            AppLabels.getLabel(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and current track are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the saved fields, or starts the info fetch for the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Artist, album, year, stream status and description each show heading, divider
                // and text only when their value is non-empty, and are hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the new
                            // description's height is known.
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // For a live stream, remote info is fetched unless hasNewHtml rejects the uri,
                    // in which case the dialog opens at once with empty stream info.
                    if (audioItem.type.isLiveStream()) {

                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio589979ItemLoadListener receiver = new Audio589979ItemLoadListener(this, audioItem);
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(receiver);
                            pendingTask = task;
                            task.execute(new String[] {audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {

                        pendingItem = audioItem;
                        Audio589979TrackInfoListener receiver = new Audio589979TrackInfoListener(this, audioItem);
                        // Asset tracks read their info from an asset file descriptor; other tracks
                        // use a remote info task on the uri.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                            pendingTask = task;
                            try {
                                String fileName = audioItem.uri;
                                // Builds the asset path from the playlist folder, for example
                                // folder "x" and uri "a.mp3" give "x/a.mp3"; a null or empty
                                // folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Audio589979/playlist_7";
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                // A missing or unreadable asset clears the pending fields and
                                // posts a fallback task for the item.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio589979TrackFallbackTask(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(receiver);
                            pendingTask = task;
                            task.execute(new String[] {audioItem.uri});
                        }
                    }
                } else {
                    // No pending item means nothing to fetch, so an error toast task is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio589979TrackErrorToastTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem;
                switch (repeatMode) {
                    case OFF:
                    default:
                        subItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The position comes from pendingPosition stored before the request; a denied or empty result
     * sets nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable playlists, an already expanded playlist is expanded again and a saved one is
     * reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio589979_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_AUTO_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only when a fetch is running, so its presence in the bundle signals a
     * fetch to restart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll of an open info dialog is read here so recreation restores it.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, registers each local receiver once (the null checks prevent
     * duplicates) and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elrizo.HindiSongsCollections.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.elrizo.HindiSongsCollections.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the binding completes, so it usually shows the no-track state until the
        // connection callback calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service and unregisters the receivers, setting each to null so onStart registers
     * it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio589979_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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
        // Views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no background color was found, so the controls keep their color; the text color
     * goes to applyTheme, where -1 also means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must provide the recycler, seek bar, music controls stub and the ids the other
     * methods look up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preference keys in the AudioActivity file; values are enum names.
     */
    private final static String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private final static String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Separate from getPreferences, which keeps this activity's scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elrizo.HindiSongsCollections.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences win, and because a missing key reads as OFF the fallbacks only apply when
     * preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShufflePref();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name that is no longer a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Only the row index is used here; the stored state and track are not read back by this
     * method.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if ((layoutManager != null)) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether or not it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * A true argument is honoured only for this playlist; the pause button shows while playing and
     * the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Without a menu item yet, remember to show the progress once the menu is created.
    private void startRefreshAnimation() {
        // refreshPending becomes true only when the menu item does not exist yet.
        refreshPending = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Creates the adapter on first use with this activity as row click and context menu listener,
     * or hands it the new playlist, then restores the scroll and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio589979));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so a paused playback of this playlist is not restarted; the explicit track index
                // is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play the method returns before clearing
                    // autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and owner, then asks it to
     * expand the resource arrays into it and save the result; PLAYLIST_EXPANDED or ERROR ends the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio589979_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio589979/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager reads this static playlist when it expands, so it must be set before
        // startService.
        Audio589979_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio589979_track_files);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio589979_track_titles);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio589979_track_descriptions);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio589979_track_types);

        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589979_playlist.json");
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elrizo.HindiSongsCollections.Audio589979.PlaylistManager.action.SAVE", null,
                this, Audio589979_PlaylistManager.class);
        intent.putExtra("com.elrizo.HindiSongsCollections.PlaylistManager.extra.FILENAME", "Audio589979_playlist.json");
        Audio589979_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks up the seek bar every time; for this playlist with a track it sets the maximum to the
     * duration, shows position and total time, refreshes a missing or no_track status and starts
     * progress polling while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int currentPosition;
            // Without a service on this playlist the bar is disabled and reset, the play button
            // shown, both times set to "0:00", the status set to no_track, the blink reset and the
            // list redrawn.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is overwritten only when there is no title view, no text yet or
                    // only the no_track text.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    currentPosition = audioService.getDuration();
                    setTotalTime((currentPosition != -1) ? TimeFormat.format(currentPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service is on this
                        // playlist; the elapsed time follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Reached only when the service is non-null and on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs both the timer and the view; it stops blinking and leaves the elapsed time visible.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored; any other position
     * is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
}
