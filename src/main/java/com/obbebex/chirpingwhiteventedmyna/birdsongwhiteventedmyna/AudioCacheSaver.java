/*
 * Handles each save intent on the IntentService worker. It checks FILENAME and AUDIO_CACHE, writes
 * the map with AudioCacheMap.writeTo into the app-private file, and broadcasts the outcome with
 * FILENAME echoed back.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's private file named by FILENAME, one request at a time on
 * its worker thread, and answers SAVED or ERROR, or CANCELLED once the service has been destroyed.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUDIO_CACHE");
        String action = AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_SAVED;
        // A missing or empty name, or no map, answers ERROR without touching any file.
        if (filename == null || filename.length() == 0 || map == null) {
            action = AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_ERROR;
        } else {
            // MODE_PRIVATE replaces an existing file. Closing flushes the buffer, so a failure
            // while closing also answers ERROR.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                map.writeTo(out);
            } catch (IOException e) {
                action = AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent();
        // The flag is read only after the write, so a file fully written just before destroy is
        // still answered CANCELLED.
        answer.setAction(this.destroyed ? AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_CANCELLED : action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
        sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
