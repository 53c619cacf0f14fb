/*
 * Runs the audio cache as an Android service. It keeps one live AudioCacheMap, starts download,
 * save, load and update services, and turns their local broadcasts into its own AudioCache
 * broadcasts. A request comes in through onStartCommand or through a bound client calling the
 * public methods. enqueueDownload starts FileDownloader, raises the foreground notification and
 * marks the URI pending. The four receivers update the live map as results arrive. When the last
 * active download ends, the service saves if dirty and leaves the foreground. The receivers and
 * methods share currentFilename, loadingFilename, savingFilename, pendingDownloads,
 * activeDownloadCount and the two timestamps, which track unsaved changes. The static cacheMaps
 * registry hands maps across by file name.
 */
package com.raltemex.ceramahustadzpopuleroffline;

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
 * Implements AudioCacheApi so that a bound client, which gets this instance through the
 * LocalBinder from onBind, can call the public methods directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Also used as the name of the SharedPreferences file that markNotFound writes to.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Set in onCreate. It is used for every receiver registration and every outgoing broadcast, so
     * the broadcast methods must not run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The single external listener. cacheStatusListener calls it after sending its STATUS_CHANGE
     * broadcast, and setting a new one replaces the old one.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Handles results from AudioCacheSaver. Each branch acts only when the broadcast's filename
     * equals savingFilename, so a result for any other file is ignored. Clearing savingFilename
     * afterwards lets startSaver start a new save for that file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward, to the time the save
                    // started, so a status change made while it ran still counts as unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    // Clearing this lets startSaver accept the same filename again. While it still
                    // holds the name, any later save request for that file is dropped.
                    savingFilename = "";
                    // Any filename waiting in pendingFilename is loaded only after the save ends,
                    // whatever the outcome, and the field is then emptied.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime where it was, so hasUnsavedChanges stays
                // true and the next saveIfDirty tries the save again.
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An error is handled like a cancel, except that it sends the generic error
                // broadcast. lastSaveTime does not move, so the cache still counts as dirty.
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Maps FileDownloader results onto the live cache. A result counts as this service's when its
     * AUDIO_CACHE_FILENAME extra matches currentFilename, or else when the live cache still
     * contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME");
            // The extra is the currentFilename that enqueueDownload wrote when the download
            // started. For example, with "a" live at start and "b" live now, the extra "a" gives
            // false here.
            boolean isCurrentFile = currentFile != null && currentFile.equals(currentFilename);

            // A DOWNLOADING result marks the URI pending again. pendingDownloads is a set, so a
            // URI already marked by enqueueDownload is not counted twice.
            if ("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                    markPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // For DOWNLOADED, the live map is updated only when the result belongs to this cache.
            // The hand-off to the updater below depends on isCurrentFile alone.
            if ("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    if (isCurrentFile || cache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        // Optional autoplay callback
                        boolean autoplay = intent.getBooleanExtra(
                                "com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY", false);
                        // The callback fires only when AUTOPLAY is true and a PendingIntent was
                        // attached. A cancelled PendingIntent is swallowed, so the rest of the
                        // completion still runs.
                        if (autoplay) {
                            PendingIntent onSuccessIntent = intent.getParcelableExtra(
                                    "com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT");
                            if (onSuccessIntent != null) {
                                try {
                                    onSuccessIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This is computed before the URI is removed from pendingDownloads,
                        // because isPending would return false afterwards and the count would
                        // never go down.
                        boolean isActive = isCurrentFile || isPending(fromUri);

                        // The set is dropped when it becomes empty, and markPending creates a
                        // fresh one on the next download.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only active downloads lower the count, and it is clamped at zero. With
                        // two downloads started the count is 2. The first DOWNLOADED brings it to
                        // 1 and the notification stays. The second brings it to 0, which saves
                        // once and removes the foreground notification.
                        if (isActive) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made under another cache file is passed to startUpdater with that
                    // file's name, so that file's map can record it. This also happens when the
                    // live cache contains the URI. startUpdater does nothing if the extra is null
                    // or empty.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH");
                        startUpdater(currentFile, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (isCurrentFile || cache.containsItem(fromUri))) {
                    // Missing byte counts default to 0. The file name shown is the part after the
                    // last '/', or else after the last '\\', or else the whole path. For example,
                    // "/files/audio/a1.mp3" gives "a1.mp3".
                    long progress = intent.getLongExtra("com.example.ceramahustadzpopuleroffline.extra.PROGRESS_BYTES", 0);
                    long filesize = intent.getLongExtra("com.example.ceramahustadzpopuleroffline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = toPath.lastIndexOf('\\');
                        if (slash >= 0)
                            filename = toPath.substring(slash + 1);
                        else
                            filename = toPath;
                    }
                    // The notification uses the same id as startForeground, so this replaces the
                    // foreground notification in place. The builder is shared, so this progress
                    // stays on later builds until it is overwritten.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) filesize, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download sends no AudioCache broadcast here; observers learn of it
                // only through the CANCELLED status change.
                String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.containsItem(fromUri))) {
                    // The status is set even when the download is not active. The count and
                    // pending set are touched only for active downloads.
                    cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                    boolean isActive = isCurrentFile || isPending(fromUri);

                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error with a non-empty ERROR_MESSAGE forwards that text; otherwise the
                // generic error broadcast is sent.
                String fromUri = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || cache.containsItem(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    // As in DOWNLOADED, activity is checked before the pending entry is removed.
                    boolean isActive = isCurrentFile || isPending(fromUri);

                    if (isActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheLoader results. A plain load of currentFilename replaces the live cache. A
     * MERGE_AND_DELETE load folds another file's map into the live cache and then deletes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map registered under the loaded filename takes this
                    // service's listeners and the current entries. It then becomes the live cache
                    // under currentFilename, and the old file is deleted and forgotten. If no map
                    // is registered under that name, nothing happens.
                    if (intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is skipped, because the steps
                        // below would delete the file the live cache is saved to.
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                // Merge the current cache with the loaded map
                                if (map != cache && cache != null)
                                    map.mergeFrom(cache);
                                // switch to the new cache
                                cache = map;
                                // Register it under the current filename
                                putCacheMap(currentFilename, cache);
                                // Remove the old file
                                File oldCacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where this name is looked up.
                                String path = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to do once the old cache file is gone
                                        }
                                    }).execute(path);
                                }
                                // Writes a "notfound_" flag for the old filename to
                                // SharedPreferences, even if the file did not exist.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Moving lastUpdateTime marks the merged cache dirty, so the next
                                // saveIfDirty writes it under currentFilename.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is ignored unless it matches currentFilename. A load that
                        // finishes after the current file changed does not replace the cache, but
                        // it still ends, so that file can be loaded again.
                        if (filename.equals(currentFilename)) {
                            // With merge set, the registered map for this file takes the entries
                            // of the cache that was live while loading, including any status
                            // changes made in the meantime.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // A completed load counts as an update, so the merged result is saved
                            // at the next saveIfDirty.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFilename lets startLoader accept this file again.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A load that finished for a file no longer current is dropped, but
                            // its name is cleared so that a later startLoader for it is not
                            // blocked.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only for the file whose load is in flight.
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                // For a merge load, a missing file only records the flag, and loadingFilename is
                // left untouched. For a plain load of the loading file, an error is broadcast and
                // the load ends.
                if (intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
                // Errors from merge loads are not reported, and loadingFilename is left as it is.
                boolean merge = intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.MERGE_AND_DELETE",
                        false);
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheUpdater results for downloads passed on by startUpdater. If the DOWNLOADED
     * handler already finished the download, because the live cache contained the URI, the URI is
     * no longer pending and SAVED only re-broadcasts DOWNLOADED. Otherwise the URI is still
     * pending and is finished here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY and PATH are the extras that startUpdater set on the updater intent.
                String key = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.PATH");
                    // Optional autoplay callback
                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY", false);
                    // Sends the autoplay callback again if the updater's broadcast carries
                    // AUTOPLAY and a PendingIntent, with the same rule as the DOWNLOADED handler.
                    if (autoplay) {
                        PendingIntent onSuccessIntent = intent.getParcelableExtra(
                                "com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT");
                        if (onSuccessIntent != null) {
                            try {
                                onSuccessIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // For example, with a download started under file "a" while "b" is live, and
                    // the URI not in the live cache: DOWNLOADED skipped the count, so SAVED here
                    // removes the URI from pending and lowers the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    } else {
                        // Not pending means the count was already lowered, so only observers are
                        // told.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast. It only releases the pending entry and
                // the foreground count.
                String key = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An error from the updater is handled like a cancel and is not broadcast.
                String key = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfDirty();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * These receivers are created and registered in onCreate, and each field is nulled in
     * onDestroy after unregistering.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Obtained in onCreate and used only to update the progress notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Each field set for one notification stays
     * on the next one unless it is set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance.
        return new LocalBinder<>(this);
    }

    /**
     * Creates the notification channel on Android O and later, makes sure a usable cache exists
     * with the status listener attached, and registers each receiver only if it is not already
     * registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Get the notification manager for later use
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Make sure we have a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id that getNotificationBuilder passes.
            // Importance is low, with no lights, vibration or badge, and the channel is hidden on
            // the lock screen.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map. This replaces it only when it is null or
        // the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The initializer cannot set this because cacheStatusListener is declared after the cache
        // field and is still null when cache is created, so it is attached here.
        cache.statusListener = cacheStatusListener;
        // Create or update receiver(s)
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.ceramahustadzpopuleroffline.FileDownloader.broadcast.ERROR");
            // Every broadcast the helper services are expected to send, like the ones this service
            // sends, carries CATEGORY_DEFAULT. The filter lists it so that those intents match.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Reset when the receiver is registered, so that startSaver begins with no save in
                // flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Reset when the receiver is registered, so that startLoader begins with no load
                // in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    /**
     * The file the live cache belongs to. It is "" until LOAD_CACHE or switchCache sets it, and
     * while it is empty saveIfDirty never starts a save.
     */
    String currentFilename = "";

    /**
     * Expects a non-null intent with a non-null action. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to currentFilename when no name is given. If both are empty,
            // startSaver ignores the call.
            String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // No filename given, so use the current one
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, nothing is saved unless lastUpdateTime is newer than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE reloads the current file, or switches to another one without merging. For
            // example, with "a" live and a request for "b" with no registered map, the live cache
            // becomes a new empty map registered as "b", a load of "b" starts, and currentFilename
            // becomes "b".
            String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                // No filename given, so use the current one
                filename = currentFilename;
            }
            if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
                startLoader(filename);
            else
                switchCache(filename, false);
        } else if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.DOWNLOAD")) {
            // The result of enqueueDownload is not used; the outcome is reported through
            // broadcasts.
            enqueueDownload(
                    intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.example.ceramahustadzpopuleroffline.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI"));
        }

        // The service is not recreated after being killed, and any state held only in fields is
        // lost.
        return START_NOT_STICKY;
    }

    /**
     * Number of downloads that hold the foreground notification. It goes up on each download that
     * enqueueDownload starts and down on each result for an active download.
     */
    private int activeDownloadCount;

    /**
     * Every call adds one to the active count, so it is called only for a download that is started;
     * a file already cached, no network or an empty URI leaves the count alone.
     */
    private void showNotification(Notification notification) {
        activeDownloadCount++;
        // Every call uses the same notification id, so each new download replaces the one
        // foreground notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Set to the current time whenever the cache reports a status change or a load or merge
     * completes.
     */
    private long lastUpdateTime;
    /**
     * Moved only by a successful save, to that save's start time.
     */
    private long lastSaveTime;

    /**
     * Saves under currentFilename. It does nothing when the name is empty or when a save of that
     * file is already in flight.
     */
    private void saveIfDirty() {
        if (this.hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Unlike saveIfDirty, this saves whether or not anything changed, still subject to the guards
     * in startSaver.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The file whose save is in flight, or "" when none is. Results for any other name are
     * ignored.
     */
    private String savingFilename;
    /**
     * The start time of the save in flight, which is copied into lastSaveTime when it succeeds.
     */
    private long savingTime;

    /**
     * The saver intent carries only the filename, so the map is first put in the static registry
     * under that name. A second request for the same file while a save runs is dropped, and any
     * change made in between stays dirty because lastSaveTime only reaches the first save's start
     * time.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
            && cache != null) {
            // Don't spam multiple saver requests for the same file
            if (filename.equals(savingFilename))
                return;

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saverIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // On Android O and later this starts the saver as a foreground service, and that
            // service must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The file whose load is in flight, or "" when none is. It is cleared by loader results and
     * checked by startLoader.
     */
    private String loadingFilename;

    /**
     * Starts AudioCacheLoader as a plain service. An empty name, or the name already loading, is
     * ignored.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
                // Don't spam multiple loader requests for the same file
                !filename.equals(loadingFilename))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            // Clear the pending filename if it is the one being loaded
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * A filename waiting to be loaded. It is cleared when startLoader or a finished load handles
     * that name.
     */
    private String pendingFilename = "";

    /**
     * Shared across all service instances and with other classes through the static accessors. It
     * is created on first put and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * ConcurrentHashMap rejects null keys and values, so an empty or null name is skipped and a
     * null map removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Makes the map registered for filename the live cache and sets currentFilename. With no
     * registered map, an empty one is put in place and a load is started. When merge is true, the
     * entries of the old live cache are merged into the new one first.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // No map for this file yet, so start with an empty one and load it
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // A map that came from the registry may carry listeners from elsewhere, so this
            // service's listeners replace them before it goes live.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = cacheStatusListener;
            // Merge the current cache with the new map
            if (merge && cache != null && newMap != cache)
                newMap.mergeFrom(cache);
            // switch to the new cache
            cache = newMap;
        }
        // The name is set in both branches, so later downloads and saves use the new file even
        // while its load is still running.
        currentFilename = filename;
    }

    /**
     * For example, a save that starts at 100 and succeeds sets lastSaveTime to 100. A status
     * change at 150 sets lastUpdateTime to 150, so this returns true. Both start at 0, so a fresh
     * service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Created once with the "audio_cache" channel as an ongoing service notification that alerts
     * only once. Callers set the text and progress before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * URIs whose download has started and has no final result yet. The set is null whenever it is
     * empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a URI that is already present changes nothing.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: existing files are kept, and there is no autoplay callback.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or a
     * download was started. Returns false for a null cache, a null or empty URI, or no network. A
     * cached item whose file is missing falls through and downloads again.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
                                     PendingIntent onSuccessIntent) {
        // Prevents a second download of the same URI and a second increase of activeDownloadCount.
        if (isPending(fromUri)) {
            // Download is still queued or has started
            return true;
        }
        // The order matters: the cached check comes before the network check, so a file already on
        // disk is reported without needing a connection.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // First check if the item is already cached, if overwriting is not enabled
            if (!overwrite && cache.hasItem(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                // Only an existing file counts as cached. Its status is reset to READY and
                // ALREADY_IN_CACHE is broadcast.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    return true;
                }
            }
            // Check if network is available. If not, then no need to enqueue download.
            if (NetworkChecker.isNetworkAvailable()) {
                // The notification is shown before the downloader starts, which raises
                // activeDownloadCount by one for this download.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showNotification(notification);
                // QUEUED is set before a new path is chosen. newFilePath gives the target, which
                // is stored on the item and then read back for the intent.
                cache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
                // Make sure storage directory exists
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.newFilePath(fromUri);
                cache.setFilePath(fromUri, toPath);
                // Start the intent
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", cache.getFilePath(fromUri));
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.ACCEPT_HEADER", "audio/*");
                // Transfer autoplay callback info
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY", autoplay);
                // Tell downloader the currently-loaded cache filename
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (onSuccessIntent != null) {
                    downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT", onSuccessIntent);
                }
                downloaderIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.OVERWRITE", false);
                // text/html is listed as an unacceptable response type for the downloader.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.example.ceramahustadzpopuleroffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(downloaderIntent);
                // Results reach the receivers through the main looper. When this runs on the main
                // thread, the URI is marked pending before any result for it is handled.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null cache, an empty URI, no network, or an item the cache does not
     * have. Returns true once the item is found, even if it has no path.
     */
    public final boolean deleteCache(final String fromUri) {
        // NetworkChecker.isNetworkAvailable is part of the condition, so without a network nothing
        // is deleted and the call returns false.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isNetworkAvailable()) {
            if (cache.hasItem(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted off the calling thread, and the cache is updated
                    // in the callback.
                    if (new File(path).exists()) {
                        // Asynchronously remove the file from disk
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                // The callback uses whatever map is live when it runs, which may
                                // differ from the map that was live when the delete started.
                                if (success) {
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorFor(fromUri, getString(
                                            R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // File is already deleted, so we can immediately update the cache map
                        cache.setCached(fromUri, false);
                        // A file that is already gone is marked uncached and READY at once, and no
                        // DELETED broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors return a neutral value ("", false or CacheItem.empty()) when cache is null,
     * which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (cache != null)
            return cache.containsItem(key);
        return false;
    }

    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    public final void setStatusListener(AudioCacheApi.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * "Pinned" maps onto the item's cached flag in the map.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null)
            cache.setCached(key, pinned);
    }

    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.DownloadStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setProgressAndStatus(String key, int progress,
                                     CacheItem.DownloadStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(key, progress, status);
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        }
        return "";
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again. That method is not
     * overridden here, so the default runs.
     */
    @Override
    public boolean onUnbind (Intent intent) {
        // Called when all clients have disconnected from a particular interface
        // published by the service. The default implementation does nothing and returns false.
        return true;
    }

    /**
     * The receivers are unregistered before saveIfDirty, so the result of that final save is not
     * observed here. Afterwards the listeners are detached from the map and the cache is set to
     * null, so later accessor calls return their fallbacks.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This can still start AudioCacheSaver for currentFilename. The map reaches the registry
        // through startSaver, so it stays reachable after cache is set to null.
        saveIfDirty();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved (Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    // Hands a download made for another cache file over to the updater service
    private void startUpdater(String cacheFilename, String key, String path, Intent source) {
        // All three values must be non-empty, otherwise nothing is started and the download's
        // pending entry stays until the receivers clear it.
        if (cacheFilename != null && !cacheFilename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // Every extra of the downloader's broadcast is copied, including any autoplay
                // entries. The three puts below then set the cache file, key and path.
                updaterIntent.putExtras(source.getExtras());
            }
            updaterIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.KEY", key);
            updaterIntent.putExtra("com.example.ceramahustadzpopuleroffline.extra.PATH", path);
            // Started as a foreground service on Android O and later, like the saver.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * The AudioCache broadcasts below share one shape: an action, CATEGORY_DEFAULT, and either
     * FROM_URI with TO_PATH or FILENAME, sent through the local broadcast manager.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error puts an empty string in the FILE extra and sends no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant puts the message text in the FILE extra, not in ERROR_MESSAGE.
     */
    void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant puts the message in ERROR_MESSAGE and the URI or filename in FILE, so a
     * receiver must check both extras to cover all three error forms.
     */
    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The size passed to every AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * This must be declared before the cache field. Java runs field initializers in textual order,
     * so placing it after cache would give the map a null listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance so that accessors work before onCreate; onCreate attaches the
     * status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Called by the live map on a status change. It marks the cache dirty, broadcasts
     * STATUS_CHANGE with the status name and key, and then forwards the change to the external
     * listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.DownloadStatus status) {
            // This timestamp is what saveIfDirty and ONLY_IF_CHANGED compare against lastSaveTime.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.ceramahustadzpopuleroffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.STATUS", status.name());
            intent.putExtra("com.example.ceramahustadzpopuleroffline.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Records that a cache file was not found, as a boolean under "notfound_" plus the filename.
     * It is static, so it writes through the given context.
     */
    private static void markNotFound(Context ctx, String filename) {
        // Don't record a blank filename
        if (filename == null || filename.length() == 0)
            return;

        // MODE_PRIVATE keeps the preferences file readable only by this app.
        SharedPreferences prefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // apply writes asynchronously and does not report failures.
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

}
