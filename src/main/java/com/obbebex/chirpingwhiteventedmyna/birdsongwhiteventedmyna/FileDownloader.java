/*
 * Serves each download intent on the IntentService worker. It reads FROM_URI and TO_PATH, checks
 * the HTTP status and content type before writing any byte, then streams the body to the file.
 * Every broadcast is built by broadcast(), so each carries FROM_URI. onDestroy runs on the main
 * thread and only sets a volatile flag, which copy polls between chunks to stop a transfer in
 * progress.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one download at a time on its worker thread, and
 * reports DOWNLOADING, then DOWNLOADED, ERROR or, once the service is destroyed, CANCELLED. No
 * partial file is left at TO_PATH after ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Without OVERWRITE, a file already at TO_PATH is kept and answered as downloaded.
        if (intent.getBooleanExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.OVERWRITE", false) || !file.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // Set before getResponseCode, which sends the request; request properties cannot
                // be changed once connected.
                connection.setRequestProperty("Accept", intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Only 2xx passes. A 404 becomes "HTTP 404 for <uri>" and is answered as ERROR
                // below.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are cut off, so "text/html; charset=utf-8" is compared as
                // "text/html". The match is exact, and a missing header or missing list skips the
                // check.
                if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
                // Sent only once both checks pass, so a rejected response gets ERROR without a
                // DOWNLOADING before it.
                sendBroadcast(broadcast(AudioCacheService.INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADING, fromUri)
                        .putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath));
                if (!copy(connection.getInputStream(), file)) {
                    file.delete();
                    sendBroadcast(broadcast(AudioCacheService.INTENT_ACTION_DOWNLOADER_BROADCAST_CANCELLED, fromUri));
                    return;
                }
            } catch (IOException e) {
                // Deletes whatever is at TO_PATH, so with OVERWRITE a failed request also removes
                // the file that was there before.
                file.delete();
                // toString adds the exception class, for example "java.io.IOException: HTTP 404
                // for <uri>".
                sendBroadcast(broadcast(AudioCacheService.INTENT_ACTION_DOWNLOADER_BROADCAST_ERROR, fromUri)
                        .putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.ERROR_MESSAGE", e.toString()));
                return;
            } finally {
                // Runs on every path, including both early returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached after a full copy, and also when an existing file was kept.
        sendBroadcast(broadcast(AudioCacheService.INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADED, fromUri)
                .putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath)
                .putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", autoPlay));
    }

    /** Writes the whole body to file; false when the service was destroyed before the end. */
    private boolean copy(InputStream body, File file) throws IOException {
        // Both streams are closed before copy returns, even on the early false, so the file is
        // closed when the caller deletes it.
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                if (this.destroyed) {
                    return false;
                }
                out.write(buffer, 0, count);
            }
        }
        // A destroy during the last read still counts: the whole body was written, yet the answer
        // is CANCELLED.
        return !this.destroyed;
    }

    private static Intent broadcast(String action, String fromUri) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
        return intent;
    }

    @Override
    public void onDestroy() {
        // onDestroy does not stop the running onHandleIntent; this flag is what copy sees.
        this.destroyed = true;
        super.onDestroy();
    }
}
