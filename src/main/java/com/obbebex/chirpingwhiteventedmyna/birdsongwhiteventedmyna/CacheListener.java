package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

/** Told of every status change of a cache entry. */
public interface CacheListener {
    /**
     * AudioCacheMap calls this on the setter's own thread, after the entry is updated.
     */
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
