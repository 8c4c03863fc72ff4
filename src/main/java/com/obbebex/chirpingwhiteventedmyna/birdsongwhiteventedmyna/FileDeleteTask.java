package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean done);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean done = true;
        for (String path : paths) {
            // &= rather than &&, so every path is tried even after one fails. delete is false for
            // a missing file or a non-empty directory.
            done &= new File(path).delete();
        }
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // Runs on the main thread, and AsyncTask skips it when the task was cancelled.
        this.callback.onResult(done);
    }
}
