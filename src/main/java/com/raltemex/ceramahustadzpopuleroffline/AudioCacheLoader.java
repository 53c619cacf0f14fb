/*
 * Handles one load request on the worker thread: it reads the named cache file into a fresh map,
 * hands it to AudioCacheService unless the service was stopped meanwhile, and answers with exactly
 * one broadcast, LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file of a given name into a new map and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void handleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.example.ceramahustadzpopuleroffline.extra.MERGE_AND_DELETE", false);
        // Built before the try so every answer, failures included, echoes the FILENAME and
        // MERGE_AND_DELETE it was asked with, letting the receiver match it to its request.
        Intent result = new Intent()
                .putExtra("com.example.ceramahustadzpopuleroffline.extra.FILENAME", filename)
                .putExtra("com.example.ceramahustadzpopuleroffline.extra.MERGE_AND_DELETE", merge);
        try {
            AudioCacheMap map = readMap(filename);
            // Checked only after the whole file is read, so a stopped service never registers a
            // half-used map.
            if (isCancelled()) {
                broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.CANCELLED", result);
            } else {
                AudioCacheService.putCacheMap(filename, map);
                broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.LOADED", result);
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is a subclass of it; in the
            // other order a missing file would be reported as ERROR.
            broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND", result);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("com.example.ceramahustadzpopuleroffline.AudioCacheLoader.broadcast.ERROR", result);
        }
    }
}
