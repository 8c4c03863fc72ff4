package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote under FILENAME, one request at a time on its worker
 * thread, and answers LOADED with the map (an empty one when there is no such file yet) or ERROR,
 * or CANCELLED once the service has been destroyed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written on the main thread in onDestroy and read on the worker thread, so it must stay
     * volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
        String action = AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_LOADED;
        // Starts empty: a missing file answers LOADED with this empty map, and ERROR carries it
        // too, because map is only replaced when readFrom returns.
        AudioCacheMap map = new AudioCacheMap();
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                map = AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                action = AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_ERROR;
            }
        }
        Intent answer = new Intent();
        // Checked only after the read, so a read that finished can still be answered CANCELLED.
        answer.setAction(this.destroyed ? AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_CANCELLED : action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
        answer.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUDIO_CACHE", map);
        sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        super.onDestroy();
    }
}
