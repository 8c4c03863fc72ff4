/*
 * Implemented by AudioCacheMap and by AudioCacheService, whose bound clients reach it through a
 * LocalBinder; each setter writes one or two fields of a URI's entry.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

/** The audio cache: entries by the URI they are downloaded from. */
public interface CacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    /**
     * One slot: in AudioCacheMap a second call replaces the first listener.
     */
    void setListener(CacheListener listener);

    void setSize(String fromUri, int size);

    void setSizeAndStatus(String fromUri, int size, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setPath(String fromUri, String toPath);

    void setPlayable(String fromUri, boolean value);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String createPath(String fromUri);
}
