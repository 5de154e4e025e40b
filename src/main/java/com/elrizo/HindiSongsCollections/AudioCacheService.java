/*
 * Keeps a set of AudioCacheMap objects keyed by cache file name, one of them current, and handles
 * downloading audio into the current one and saving and loading caches. It does this work by
 * starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * and reacting to their local broadcasts. Requests come either through the AudioCacheController
 * methods of a bound client or as action intents in onStartCommand. The four receivers registered
 * in onCreate apply the workers' results to currentCache and re-announce them as AudioCache
 * broadcasts. The static caches map holds the cache objects themselves, while the intents sent to
 * the workers carry only file names; lastChangeTime against lastSaveTime decides whether a save is
 * due.
 */
package com.elrizo.HindiSongsCollections;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by action intents, and as a bound one whose binder wraps
 * this instance; field initializers create a first current cache before onCreate runs.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the private preferences file that holds one "notfound_" flag per cache file name.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Used both for the channel created in onCreate on API 26 and above and for the shared
     * notification builder, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "audio_cache";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates itself.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so it outlives any single service instance and is shared with anything that calls
     * putCache or getCache by file name; created lazily by the first putCache, so getCache must
     * handle a null map.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set only when the saver reports SAVED for the file in savingFileName; compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Stamped on every cache status change and after a load is adopted; for example, a change at
     * 5000 ms after a save at 4000 ms makes hasUnsavedChanges true until the next SAVED.
     */
    private long lastChangeTime;
    /**
     * An empty string means no file has been selected yet, which makes selectFile merge the
     * current entries into the first file chosen instead of saving them under a name.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or "" when idle; startSaver drops a second request for the same
     * name, and every saver outcome for that name, or onDestroy, resets it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when idle; startLoader drops a repeat request for the same
     * name until a loader outcome or onDestroy resets it.
     */
    private String loadingFileName;
    /**
     * When non-empty, a load for this name is started as soon as the save in flight ends, whether
     * it succeeded, was cancelled or failed.
     */
    private String pendingLoadFileName = "";

    /**
     * Every event this service sends or receives goes through this manager, so only receivers in
     * the same process take part.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used to replace the foreground notification with progress updates under the same id.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started and lowered once per finished, cancelled or failed
     * download; when it reaches zero or below, it is clamped to zero, pending changes are saved
     * and the foreground state ends.
     */
    private int activeDownloadCount;

    /**
     * URIs whose download is in flight; null rather than empty, because every removal that empties
     * it sets it back to null.
     */
    private Set<String> pendingDownloads;

    /**
     * Extra listener that cacheStatusListener forwards each status change to when it is non-null.
     */
    private AudioCacheController.CacheStatusListener statusListener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * An empty or null name is ignored, and a null cache removes the entry, so callers can clear a
     * name by passing null.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // Lazy creation; a ConcurrentHashMap lets the map be read from other threads while it
            // is changed here.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before any putCache has created the
     * map.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Persists a flag so that preloadFile skips this name in later runs as well; apply writes the
     * preferences asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; an empty name or no stored flag gives false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Each call counts one more active download; calling startForeground again with the same id
     * updates the single notification instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Hands the cache to the static map before starting the saver, since the intent carries only
     * the file name; a null cache or an empty name starts nothing.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName == null || fileName.length() == 0 || cache == null) {
            return;
        }

        // A save for this exact name is already running, so a second saver is not started; the
        // saver receiver clears savingFileName on every outcome for it.
        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCache(fileName, cache);

        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);

        savingFileName = fileName;
        // Started with startForegroundService, which on API 26 and above obliges the started
        // service to call startForeground shortly after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The loader's answer arrives as an AudioCacheLoader broadcast; without MERGE_AND_DELETE it is
     * adopted only if the name is still currentFileName by then.
     */
    final void startLoader(String fileName) {

        if (fileName == null || fileName.length() == 0) {
            return;
        }

        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);

        loadingFileName = fileName;
        startService(intent);

        // Once the load is launched directly, the queued request for the same name is dropped so
        // the saver receiver does not start it a second time.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * If no cache is registered under fileName, a fresh empty one becomes current and a loader is
     * started to fill it. Otherwise the registered object becomes current, after its listeners are
     * re-attached because onDestroy strips them from every map entry. With mergeCurrent, the
     * entries of the previous current cache are folded into it first.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            currentCache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    cacheDeleteListener);

            currentCache.statusListener = cacheStatusListener;
            putCache(fileName, currentCache);
            startLoader(fileName);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;

            if (mergeCurrent) {
                // Merging a cache into itself is skipped because the same object would be both
                // source and target.
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }

            currentCache = cache;
        }

        currentFileName = fileName;
    }

    /**
     * Registers the current cache under the name it belongs to and starts saving it; selectFile
     * calls this before switching to another file.
     */
    private void saveCurrentCache() {
        putCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Starts a save only when a status change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Reports that the cache for fileName was adopted, either as the selected file's cache or by a
     * successful merge after a preload.
     */
    final void sendLoadedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error without details; the FILE extra is set to an empty string rather than left out.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra holds whatever identifies the failure, a URI key from the delete paths or a
     * file path from the preload cleanup.
     */
    final void sendErrorBroadcastWithMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when overwrite is off and the entry is cached with an existing file,
     * instead of starting a new download.
     */
    private void sendAlreadyInCacheBroadcast(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDownloadedBroadcast(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void sendDeletedBroadcast(String fromUri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always saves the current cache under the given name; for example, SAVE_CACHE naming "b"
     * while "a" is current writes the current contents under "b".
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * The builder is created once and reused, so download and the progress handler only change its
     * text and progress before building; setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; before that the channel id passed to the
        // builder is not used to look up a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance with no lights, vibration, badge or lock screen display keeps the
            // download notice quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a cache; this replaces it only when it is missing
        // or is the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                    DEFAULT_CACHE_SIZE,
                    cacheDeleteListener);
        }

        // Attaches the listener that stamps lastChangeTime and re-broadcasts status changes; the
        // constructor only takes the delete listener.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is registered once per instance; the null checks stop a second
        // registration, and onDestroy unregisters them and sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilterDownloader = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.FileDownloader.broadcast.DOWNLOADED");

            intentFilterDownloader.addAction(
                    "com.elrizo.HindiSongsCollections.FileDownloader.broadcast.DOWNLOADING");

            intentFilterDownloader.addAction(
                    "com.elrizo.HindiSongsCollections.FileDownloader.broadcast.PROGRESS");

            intentFilterDownloader.addAction(
                    "com.elrizo.HindiSongsCollections.FileDownloader.broadcast.CANCELLED");

            intentFilterDownloader.addAction(
                    "com.elrizo.HindiSongsCollections.FileDownloader.broadcast.ERROR");

            intentFilterDownloader.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilterDownloader);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilterSaver = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.SAVED");

            intentFilterSaver.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.CANCELLED");

            intentFilterSaver.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.ERROR");

            intentFilterSaver.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilterSaver);

                // A new receiver means nothing from an earlier instance is being tracked, so the
                // guard against repeated saves starts empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilterLoader = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.LOADED");

            intentFilterLoader.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            intentFilterLoader.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.CANCELLED");

            intentFilterLoader.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.ERROR");

            intentFilterLoader.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilterLoader);

                // Resets the load guard for the same reason as the save guard above.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilterUpdater = new IntentFilter(
                    "com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.SAVED");

            intentFilterUpdater.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.CANCELLED");

            intentFilterUpdater.addAction(
                    "com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.ERROR");

            intentFilterUpdater.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilterUpdater);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no worker result changes the caches while they are
     * being released.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is set to null, since startSaver would return without
        // saving a null cache.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // The static map outlives this instance, and the anonymous listeners hold a reference to
        // this service, so they are detached from every cached map here.
        if (caches != null) {
            for (AudioCacheMap cache : caches.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind, and each one wraps this same service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind instead of onBind when clients bind
        // again later.
        return true;
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing here, and unknown actions
     * are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.START")) {
        }

        else if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // startSaver returns without saving.
            String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // Defaults to false, so SAVE_CACHE saves unconditionally unless the caller asks to
            // save only after unsaved changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; an empty result makes startLoader return without
            // starting a loader.
            String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        }

        else if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is optional; download passes it on to the downloader only when it is
            // non-null.
            download(
                    intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elrizo.HindiSongsCollections.AudioCache.action.DELETE")) {
            deleteCachedFile(
                    intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI")
            );
        }

        // The platform will not restart this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * An empty name or the already selected name changes nothing. With no file selected yet, the
     * name is adopted and the current entries merged into a cache already registered under it.
     * Otherwise the current cache is first saved under its old name and the new one is switched to
     * without merging. Without a current cache, the switch happens directly.
     */
    @Override
    public final void selectFile(String fileName) {

        if (fileName.length() > 0) {

            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {

                    switchCache(fileName, true);

                    return;
                } else {
                    saveCurrentCache();
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Returns an empty string when there is no current cache, so callers must handle "".
     */
    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Like the other item setters below, this is a no-op without a current cache; status changes
     * made inside the map reach cacheStatusListener.
     */
    @Override
    public final void setItemFlag(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressWithStatus(String key, int progress,
                                             CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Loads another stored cache so its entries can be merged into the current one; names marked
     * not found and the selected file are skipped. The loader receiver's MERGE_AND_DELETE branch
     * handles the result.
     */
    @Override
    public final void preloadFile(String fileName) {

        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName)) {
            // don't preload currently selected
            if (!fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);
                // Marks the load as a preload, so the loader receiver merges it into the current
                // cache and stays silent on errors.
                intent.putExtra("com.elrizo.HindiSongsCollections.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Null-safe, since pendingDownloads is null whenever nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    /**
     * ArraySet stores each URI at most once, so adding a URI that is already pending changes
     * nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns true once the entry is found cached, whether the file is deleted later, found
     * missing, or has no path. Returns false without a current cache, with an empty URI, when
     * cache storage is not writable, or when the entry is not cached. Deletion runs in a
     * FileDeleteTask and reports through its callback.
     */
    @Override
    public final boolean deleteCachedFile(final String fromUri) {

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkUtils.isCacheWritable()) {
                    if (currentCache.isCached(fromUri)) {

                        final String filePath = currentCache.getPath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {

                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    // Runs after the task finishes; on success the entry
                                                    // goes back to not cached and READY and DELETED is
                                                    // sent, otherwise an error naming the path is sent.
                                                    @Override
                                                    public void onComplete(boolean result) {
                                                        if (result) {
                                                            currentCache.setCached(fromUri, false);
                                                            currentCache.setStatus(
                                                                    fromUri, CacheItem.CacheState.READY);

                                                            sendDeletedBroadcast(fromUri, filePath);
                                                        } else {
                                                            sendErrorBroadcastWithMessage(fromUri,
                                                                    getString(R.string.unable_to_delete_file, filePath));
                                                        }
                                                    }
                                                }
                                        );

                                deleteTask.execute(filePath);
                            } else {
                                // The file is already gone, so only the entry's state is reset and
                                // no broadcast is sent.
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final boolean downloadWithDefaults(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file already exists, or when a
     * download was started. Returns false without a current cache, with an empty URI, or when
     * cache storage is not writable. A cached entry whose file is missing falls through to a fresh
     * download.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        if (isPendingDownload(fromUri)) {
            // already in download queue
            return true;
        }

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {

                if (!overwrite && currentCache.isCached(fromUri)) {
                    String filePath = currentCache.getPath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        sendAlreadyInCacheBroadcast(fromUri, filePath);
                        return true;
                    }
                }

                if (NetworkUtils.isCacheWritable()) {

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download enters the foreground count once, balanced by exactly
                    // one decrement in whichever receiver handles its outcome.
                    startForegroundNotification(notification);

                    currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    File cacheDir = new File(currentCache.getDirectory());
                    // The cache directory may not exist yet; mkdirs creates any missing parents
                    // and does nothing if the directory is already there.
                    cacheDir.mkdirs();

                    String filePath = currentCache.createPath(fromUri);
                    // The path is stored in the entry first and then read back for TO_PATH, so the
                    // downloader writes where the cache will look.
                    currentCache.setPath(fromUri, filePath);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", fromUri);
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", autoPlay);
                    // Records which cache file the download belongs to, so the receiver can tell
                    // whether the user switched files before it finished.
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.OVERWRITE", overwrite);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    // Tells the downloader to reject an HTML response instead of saving it as
                    // audio.
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.elrizo.HindiSongsCollections.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);

                    // Added after the service start so that a second request for the same URI
                    // returns early at the top of this method.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the outcome comes back as a FileDownloader
     * CANCELLED broadcast, which does the bookkeeping.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = currentCache.getStatus(fromUri);
                if (state == CacheItem.CacheState.QUEUED ||
                        state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.elrizo.HindiSongsCollections.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);

                    cancelIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.elrizo.HindiSongsCollections.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Without a current cache these lookups return neutral values, here an empty CacheItem and
     * below false or "".
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isItemTracked(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isFileCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (currentCache != null) {
            return currentCache.getName(key);
        }
        return "";
    }

    /**
     * True when the newest status change is later than the newest confirmed save; both start at
     * zero, so a fresh instance has nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Declared before currentCache because that field's initializer passes it to the constructor,
     * and Java rejects a forward reference there.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener =
            new AudioCacheMap.FileDeleteListener() {
                @Override
                public void onFileDeleted(String key, String filePath, boolean isDeleted) {
                    if (isDeleted) {
                        sendDeletedBroadcast(key, filePath);
                    } else {
                        sendErrorBroadcastWithMessage(key, getString(
                                R.string.unable_to_delete_file, filePath));
                    }
                }
            }
            ;

    /**
     * The first current cache, created during field initialization; onCreate keeps it unless it is
     * null or EMPTY.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(
            DEFAULT_CACHE_SIZE, cacheDeleteListener
    );

    /**
     * Reports that a download for a tracked URI has started writing to the given path.
     */
    void sendDownloadingBroadcast(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI", from);
        intent.putExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change stamps lastChangeTime, which makes the next saveIfChanged start a save,
     * re-broadcasts the change with the status enum's name, and forwards it to statusListener.
     */
    private AudioCacheController.CacheStatusListener cacheStatusListener =
            new AudioCacheController.CacheStatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState status) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.STATUS", status.name());
                    intent.putExtra("com.elrizo.HindiSongsCollections.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * Turns FileDownloader broadcasts into cache state. A download is handled when it belongs to
     * the current cache file or when the current cache already has the URI; others are ignored,
     * except that finished downloads for another cache file are handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file recorded when the download was started with the file
            // selected now.
            boolean isTrackedFile = fileName != null && fileName.equals(currentFileName);

            if ("com.elrizo.HindiSongsCollections.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isTrackedFile || currentCache.hasItem(fromUri)) {

                        String filePath = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH");

                        // mark as downloading
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Also covers downloads started elsewhere for a key this cache tracks, so
                        // their finish is counted as pending.
                        addPendingDownload(fromUri);

                        sendDownloadingBroadcast(fromUri, filePath);
                    }
                }
            }

            // The DOWNLOADING branch above is a separate if, so this chain is reached for every
            // action; only one branch can match a given action.
            if ("com.elrizo.HindiSongsCollections.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isTrackedFile || currentCache.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH");

                        // mark as cached in current cache and downloaded
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be computed before the URI is removed from pendingDownloads below,
                        // since removal would turn isPendingDownload false.
                        boolean isActiveDownload = isTrackedFile || isPendingDownload(fromUri);

                        if (isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        sendDownloadedBroadcast(fromUri, filePath);

                        // For example, with two downloads running the count is 2; the first finish
                        // drops it to 1 and keeps the notification, and the second drops it to 0,
                        // saves pending changes and removes the notification.
                        if (isActiveDownload) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file cannot be recorded in the current cache,
                    // so AudioCacheUpdater is asked to record it, and its result returns through
                    // AudioCacheUpdaterReceiver.
                    if (!isTrackedFile) {

                        // delegate caching of non-current foreground downloads
                        // to AudioCacheUpdater

                        String targetPath = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH");

                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                targetPath != null && !targetPath.isEmpty()) {

                            Intent updateCacheIntent = new Intent(
                                    "com.elrizo.HindiSongsCollections.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the finished download, including the
                                // autoplay flag and intent that the updater receiver later reads.
                                updateCacheIntent.putExtras(intent.getExtras());
                            }

                            updateCacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateCacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.KEY", fromUri);
                            updateCacheIntent.putExtra("com.elrizo.HindiSongsCollections.extra.PATH", targetPath);


                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateCacheIntent);
                        }
                    }
                }
            }
            else if("com.elrizo.HindiSongsCollections.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the shared notification with the file's base name and byte counts; for
                // example, "/x/y/song.mp3" becomes "song.mp3".
                String fileUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI");

                if(fileUri != null && fileUri.length() > 0) {
                    if (isTrackedFile || currentCache.hasItem(fileUri)) {
                        long bytesRead = intent.getLongExtra("com.elrizo.HindiSongsCollections.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal = intent.getLongExtra("com.elrizo.HindiSongsCollections.extra.TOTAL_BYTES", 0L);

                        String fullPath = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.TO_PATH");
                        String baseName = "";
                        if (fullPath != null) {
                            baseName = fullPath;
                            int pos = baseName.lastIndexOf('/');
                            // Falls back to a backslash separator when the path has no slash; with
                            // neither, the whole path is shown.
                            if (pos < 0) {
                                pos = baseName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                baseName = baseName.substring(pos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();

                        // Uses the id passed to startForeground, so this replaces the foreground
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.elrizo.HindiSongsCollections.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isTrackedFile || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The count is lowered only for downloads this instance counted, those for
                        // the selected file or still pending, so outside cancels leave it
                        // unchanged.
                        if (isTrackedFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.elrizo.HindiSongsCollections.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isTrackedFile || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message when there is one; this broadcast
                        // carries no FILE extra, while the fallback sends an empty one.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.elrizo.HindiSongsCollections.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);

                        } else {
                            sendErrorBroadcast();
                        }

                        // Same bookkeeping as for a cancel, so a failed download also releases the
                        // foreground state when it was the last.
                        if (isTrackedFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to outcomes for the save in flight; results for any other name are ignored and
     * leave savingFileName unchanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only a confirmed save moves lastSaveTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elrizo.HindiSongsCollections.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elrizo.HindiSongsCollections.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    // A load waiting behind this save starts now, because startLoader does not
                    // check savingFileName.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelledBroadcast(fileName);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both kinds of load: a preload, flagged MERGE_AND_DELETE, whose stored file is merged
     * into the current cache and then removed, and a normal load of the selected file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        boolean merged = false;

                        // A preload of the file that is now selected is not merged into itself,
                        // and a name with no registered cache is not merged either.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {

                                if (cache != null) {
                                    cache.deleteListener = cacheDeleteListener;
                                    cache.statusListener = cacheStatusListener;

                                    // The current entries are merged into the loaded cache, which
                                    // then takes over as current under the current file name; for
                                    // example, preloading "b" while "a" is selected leaves "a"
                                    // pointing at b's loaded object holding both sets of entries.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    putCache(currentFileName, currentCache);
                                }

                                // Resolves the name inside the app's private files directory,
                                // where the stored cache for the preloaded name lives.
                                File file = getFileStreamPath(fileName);
                                String tmpFilePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onComplete(boolean deleted) {
                                                    if (!deleted) {
                                                        sendErrorBroadcastWithMessage(tmpFilePath,
                                                                getString(R.string.unable_to_delete_file, tmpFilePath));
                                                    }
                                                }
                                            }
                                    ).execute(tmpFilePath);
                                }

                                // Once merged and deleted, the name is flagged so that preloadFile
                                // will not try it again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    // Drops the preloaded name from the map, since its entries now
                                    // live under the current file name.
                                    caches.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        // only a successful merge and delete is reported
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {

                        // Adopts the loaded cache for the selected file, merging any entries
                        // gathered while the load ran; a load for a file the user has since left
                        // is ignored here.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Counts the load as a change so that the merged result is saved on the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(fileName);

                        loadingFileName = "";
                    }
                }

            } else if ("com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.MERGE_AND_DELETE", false);
                // A missing file for a preload is only remembered so preloadFile skips it later; a
                // missing file for a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendErrorBroadcast();
                        loadingFileName = "";
                    }
                }
            } else if ("com.elrizo.HindiSongsCollections.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.MERGE_AND_DELETE", false);
                // Preload errors are silent; only a failed load of the name being loaded is
                // reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that FileDownloaderReceiver handed to AudioCacheUpdater because they
     * belonged to a cache file other than the selected one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String filePath = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.PATH");

                    // Autoplay is honoured here because, for these downloads, the
                    // FileDownloaderReceiver branch that sends it may not have run.
                    boolean autoPlay = intent.getBooleanExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent sendIntent = intent.getParcelableExtra("com.elrizo.HindiSongsCollections.extra.AUTOPLAY_INTENT");
                        if (sendIntent != null) {
                            try {
                                sendIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is sent in both branches, but only a pending URI lowers the
                    // foreground count, matching the increment made when it was queued.
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloadedBroadcast(fromUri, filePath);

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(fromUri, filePath);
                    }
                }
            } else if("com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    // Cancelled or failed updates send no broadcast of their own; they only
                    // release the pending entry and the foreground count.
                    if(isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.elrizo.HindiSongsCollections.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elrizo.HindiSongsCollections.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
