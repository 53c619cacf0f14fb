/*
 * Uses the map AudioCacheService holds under the filename when there is one, otherwise the file's
 * map, otherwise a new map, then marks the key as cached at the given path with DOWNLOADED and
 * writes the map back. SAVED carries KEY, PATH and the autoplay extras; CANCELLED and ERROR carry
 * only KEY.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that was made for a cache file other than the live one: that file's map
 * gets the key's path, cached and DOWNLOADED, and is written back.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The filename comes from AUDIO_CACHE_FILENAME, the extra that FileDownloader passes
        // through in its results.
        String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.KEY");
        String path = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.PATH");
        Intent result = new Intent().putExtra("com.example.ceramahustadzpopuleroffline.extra.KEY", key);
        startForegroundWork();
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When the service holds the map, the changes go into that same object before it is
            // written.
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    // No file yet: a new map starts it
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            // Set last so a statusListener on a registered map already sees the new path and
            // cached flag.
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            writeMap(filename, map);
            // Checked after the write, so even a CANCELLED answer leaves the file updated.
            if (isCancelled()) {
                broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.CANCELLED", result);
            } else {
                result.putExtra("com.example.ceramahustadzpopuleroffline.extra.PATH", path);
                copyAutoplay(intent, result);
                broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.SAVED", result);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheUpdater.broadcast.ERROR", result);
        } finally {
            stopForeground(true);
        }
    }
}
