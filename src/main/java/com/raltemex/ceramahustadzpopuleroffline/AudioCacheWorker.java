package com.raltemex.ceramahustadzpopuleroffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the audio cache's background services. Each handles one intent at a time on the
 * IntentService thread and answers with local broadcasts. When the service is stopped while it
 * works (stopService or the system), isCancelled() turns true so the work reports CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only around handleIntent(), so onDestroy() can tell running work from an idle stop.
     */
    private volatile boolean busy;
    private volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent != null) {
            busy = true;
            try {
                handleIntent(intent);
            } finally {
                busy = false;
            }
        }
    }

    protected abstract void handleIntent(Intent intent);

    @Override
    public void onDestroy() {
        // Only work still running is cancelled; the service also goes away after its last intent
        if (busy) {
            cancelled = true;
        }
        super.onDestroy();
    }

    final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sends the action with the given extras, in CATEGORY_DEFAULT as AudioCacheService's
     * filters expect.
     */
    final void broadcast(String action, Intent extras) {
        // A copy, so the caller's result intent can be reused for broadcasts with other actions.
        Intent intent = new Intent(extras);
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the app's private file of that name into a new map of the service's default size.
     */
    final AudioCacheMap readMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // FileNotFoundException passes through, so callers can treat a missing file apart from
        // other errors.
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    final void writeMap(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's whole content.
        try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * Hands the autoplay callback that came with a download on to its result.
     */
    static void copyAutoplay(Intent from, Intent to) {
        // A missing AUTOPLAY extra is passed on as false.
        to.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY",
                from.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY", false));
        to.putExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT",
                (PendingIntent) from.getParcelableExtra("com.example.ceramahustadzpopuleroffline.extra.AUTOPLAY_INTENT"));
    }

    /**
     * Keeps a service that was started with startForegroundService in the foreground while it
     * writes a cache file, on AudioCacheService's channel.
     */
    final void startForegroundWork() {
        // Every worker uses the same notification id and channel. stopForeground(true) in each
        // caller's finally block removes the notification, even after an error.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
    }
}
