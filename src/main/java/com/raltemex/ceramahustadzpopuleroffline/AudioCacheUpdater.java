package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.KEY");
        String path = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.PATH");
        Intent result = new Intent().putExtra("com.example.ceramahustadzpopuleroffline.extra.KEY", key);
        startForegroundWork();
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map starts it
                }
            }
            map.setFilePath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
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
