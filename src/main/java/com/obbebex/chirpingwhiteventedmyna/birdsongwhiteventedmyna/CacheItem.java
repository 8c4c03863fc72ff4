package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

/**
 * One entry of the audio cache: where the file is stored, its size, its download status and
 * whether it can be played.
 */
public class CacheItem {
    /**
     * Saved files hold these by name, so names must stay stable.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    /**
     * Starts as "", not null, which getTempPath and writeUTF rely on.
     */
    String path = "";
    int size;
    Status status = Status.NONE;
    boolean playable;

    /** An entry for a URI that is not held: empty path, size 0, NONE, not playable. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return this.path;
    }

    public int getSize() {
        return this.size;
    }

    public Status getStatus() {
        return this.status;
    }

    public boolean isPlayable() {
        return this.playable;
    }
}
