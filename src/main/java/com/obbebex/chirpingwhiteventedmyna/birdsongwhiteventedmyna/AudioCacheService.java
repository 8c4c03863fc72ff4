/*
 * Keeps a map of downloaded audio files and hands the slow work to other services: FileDownloader
 * fetches files, AudioCacheSaver writes the map to disk and AudioCacheLoader reads it back. Three
 * inner receivers hear those services' broadcasts, update item status in the current map and
 * rebroadcast the results under this service's own action names. Status changes in the map pass
 * through a bridge listener that broadcasts STATUS_CHANGE and then calls an optional external
 * listener. Saves and loads are ordered: a load asked for during a save waits in pendingLoadName
 * and starts once the saver reports saved, cancelled or error. Clients use it through intents to
 * onStartCommand or by binding and calling its CacheStore methods.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore by passing each call on to the map in cache. That map can be replaced when
 * a load finishes and is set to null in onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    public static final String BROADCAST_ACTION_CANCELLED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_DELETED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ERROR = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_IN_CACHE = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_LOADED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.broadcast.STATUS_CHANGE";
    public static final String CACHE_FILENAME = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna_cache.dat";
    public static final String INTENT_ACTION_DELETE = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.DELETE";
    public static final String INTENT_ACTION_DOWNLOAD = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.DOWNLOAD";
    public static final String INTENT_ACTION_DOWNLOADER_BROADCAST_CANCELLED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.FileDownloader.broadcast.CANCELLED";
    public static final String INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.FileDownloader.broadcast.DOWNLOADED";
    public static final String INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADING = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.FileDownloader.broadcast.DOWNLOADING";
    public static final String INTENT_ACTION_DOWNLOADER_BROADCAST_ERROR = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.FileDownloader.broadcast.ERROR";
    public static final String INTENT_ACTION_LOAD_CACHE = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.LOAD_CACHE";
    public static final String INTENT_ACTION_LOADER_BROADCAST_CANCELLED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheLoader.broadcast.CANCELLED";
    public static final String INTENT_ACTION_LOADER_BROADCAST_ERROR = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheLoader.broadcast.ERROR";
    public static final String INTENT_ACTION_LOADER_BROADCAST_LOADED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheLoader.broadcast.LOADED";
    public static final String INTENT_ACTION_SAVER_BROADCAST_CANCELLED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheSaver.broadcast.CANCELLED";
    public static final String INTENT_ACTION_SAVER_BROADCAST_ERROR = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheSaver.broadcast.ERROR";
    public static final String INTENT_ACTION_SAVER_BROADCAST_SAVED = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCacheSaver.broadcast.SAVED";
    public static final String INTENT_ACTION_SAVE_CACHE = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_ACTION_SET_ITEM = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.SET_ITEM";
    public static final String INTENT_ACTION_START = "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.AudioCache.action.START";

    /**
     * External listener set through setListener. It is called after the STATUS_CHANGE broadcast,
     * not attached to the map.
     */
    private CacheListener listener;
    /**
     * Current map. A finished load replaces it and onDestroy sets it to null, so every delegating
     * method checks for null first.
     */
    CacheStore cache;
    /**
     * Name of the file last loaded successfully; onDestroy saves the map back to it. While it is
     * still empty, saveCache rejects it and onDestroy starts no save.
     */
    String loadedFileName = "";
    /**
     * True from the start of a load until the loader reports loaded, cancelled or error.
     */
    private boolean loading;
    /**
     * File of the load in progress. Loader broadcasts count only when their FILENAME matches it,
     * and loadCache ignores a second request for this same name.
     */
    private String loadFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();
    /**
     * True from the start of a save until the saver reports; loadCache reads it to decide whether
     * a load must wait.
     */
    private boolean saving;
    /**
     * File of the save in progress. Saver broadcasts count only when their FILENAME matches it,
     * and saveCache skips a repeat request for this name.
     */
    private String saveFileName;
    /**
     * A load parked during a save. Cleared when it starts or when a load of that name finishes.
     */
    String pendingLoadName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder built around this instance, so they call the CacheStore
        // methods directly.
        return new LocalBinder<>(this);
    }

    public AudioCacheService() {
        // A map exists from construction, so the delegating methods work before onCreate runs.
        this.cache = new AudioCacheMap();
    }

    @Override
    public void onCreate() {
        // A missing map or the shared AudioCacheMap.DEFAULT is swapped for a new map before a
        // listener is attached, so the shared default never gets this service's listener.
        if (this.cache == null || this.cache == AudioCacheMap.DEFAULT) {
            this.cache = new AudioCacheMap();
        }
        // Bridge listener: each status change in the map becomes a STATUS_CHANGE broadcast and is
        // then passed to the external listener, if one is set. The loader receiver attaches the
        // same bridge to each map it installs.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, Status status) {
                AudioCacheService.this.broadcastStatus(fromUri, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                }
            }
        });
        IntentFilter filter;
        // Each receiver is registered only if its field is empty; onDestroy unregisters it and
        // sets the field to null again.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter(INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(INTENT_ACTION_DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(INTENT_ACTION_DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter(INTENT_ACTION_SAVER_BROADCAST_SAVED);
            filter.addAction(INTENT_ACTION_SAVER_BROADCAST_CANCELLED);
            filter.addAction(INTENT_ACTION_SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                // Registering the saver receiver resets the save tracking, so no stale save name
                // blocks saveCache.
                registerAppReceiver(this.saverReceiver, filter);
                this.saving = false;
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter(INTENT_ACTION_LOADER_BROADCAST_LOADED);
            filter.addAction(INTENT_ACTION_LOADER_BROADCAST_CANCELLED);
            filter.addAction(INTENT_ACTION_LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                // Registering the loader receiver resets the load tracking in the same way.
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) on, registration takes an export flag; RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out of these receivers. Older versions register without it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first. A save started below therefore reports to no receiver
        // of this instance.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadFileName = "";
        }
        // The save must start before the map is set to null, because saveCache packs the map into
        // its intent. The save name was reset to empty just above, so the duplicate check cannot
        // block this save. It still starts nothing when no load has ever finished and
        // loadedFileName is empty.
        saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START does nothing beyond what creating the service
        // already did.
        String action = intent.getAction();
        String filename;
        if (action.equals(INTENT_ACTION_START)) {
            // empty
        } else if (action.equals(INTENT_ACTION_SAVE_CACHE)) {
            filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to CACHE_FILENAME, for saving and
            // loading alike.
            saveCache(filename == null || filename.length() == 0 ? CACHE_FILENAME : filename);
        } else if (action.equals(INTENT_ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
            loadCache(filename == null || filename.length() == 0 ? CACHE_FILENAME : filename);
        } else if (action.equals(INTENT_ACTION_SET_ITEM)) {
        } else if (action.equals(INTENT_ACTION_DOWNLOAD)) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI"), intent.getBooleanExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.OVERWRITE", false), intent.getBooleanExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", false));
        } else if (action.equals(INTENT_ACTION_DELETE)) {
            deleteItem(intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // This and the other getters below pass the call to the current map. Once onDestroy has
        // cleared it they return an empty item, an empty string, false or Status.NONE.
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // Only stored here. The map keeps the bridge listener, which calls this one after
        // broadcasting.
        this.listener = listener;
    }

    @Override
    public final void setSize(String fromUri, int size) {
        // This and the other setters below do nothing once the map has been cleared.
        if (this.cache != null) {
            this.cache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setSizeAndStatus(String fromUri, int size, Status status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, Status status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (this.cache != null) {
            this.cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setPlayable(String fromUri, boolean value) {
        if (this.cache != null) {
            this.cache.setPlayable(fromUri, value);
        }
    }

    /**
     * Returns true when the file was already cached or a download was started, not when the
     * download has finished. It returns false for no map, an empty URI, or no network when the
     * file must be fetched.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        String toPath;
        Intent intent;
        // Cache hit: overwrite is false, the map knows the URI and the file still exists. The item
        // is marked READY and ALREADY_IN_CACHE is broadcast, with AUTOPLAY passed through. If the
        // map knows the URI but the file is gone, control falls through to a fresh download.
        if (!overwrite && this.cache.isCached(fromUri)) {
            toPath = this.cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                this.cache.setStatus(fromUri, Status.READY);
                intent = new Intent();
                intent.setAction(BROADCAST_ACTION_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
                intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath);
                intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // The network is checked only after the cache-hit path, so files already cached can be
        // served offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }
        // Setting QUEUED fires the bridge listener, so clients see the queued state before the
        // downloader starts.
        this.cache.setStatus(fromUri, Status.QUEUED);
        // Creates the cache directory if it is missing, so the downloader has somewhere to write.
        new File(this.cache.getCacheDirectory()).mkdirs();
        // A new path is created for every download and stored in the map. It is read back below as
        // TO_PATH, so the map and the downloader agree on the target.
        toPath = this.cache.createPath(fromUri);
        this.cache.setPath(fromUri, toPath);
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
        download.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", this.cache.getPath(fromUri));
        download.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false. The caller's overwrite flag only decides
        // whether the cache-hit check above is skipped.
        download.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
        // text/html is passed to the downloader in its list of MIME types to reject.
        unacceptableMimeTypeList.add("text/html");
        download.putStringArrayListExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypeList);
        // The outcome arrives later as downloader broadcasts handled by FileDownloaderReceiver.
        startService(download);
        return true;
    }

    /**
     * Generic error broadcast with no ERROR_MESSAGE and an empty FILE extra. Used for loader and
     * saver errors and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fromUri, Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, so receivers can turn it back with Status.valueOf.
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.STATUS", status.name());
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        // With no map, every URI reads as absent.
        return this.cache != null ? this.cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    @Override
    public final Status getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : Status.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        return this.cache != null ? this.cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return this.cache != null ? this.cache.createPath(fromUri) : "";
    }

    /**
     * Starts only for a non-empty name, an existing map and a name different from the save in
     * progress. The map is cast to AudioCacheMap to go into the intent, so the current map must be
     * that type. If a save of another name is running, that name is replaced. For example: save A
     * is running and saveCache(B) is called. Then A's SAVED no longer matches, and a waiting load
     * starts only after B reports.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
            // The flags are set before startService, so a loadCache call arriving meanwhile is
            // parked rather than run during the save.
            this.saving = true;
            this.saveFileName = filename;
            startService(intent);
        }
    }

    /**
     * A second request for the load in progress is ignored. A load of another name replaces
     * loadFileName, and the earlier load's result is then dropped by the loader receiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadFileName)) {
            // While a save runs, the load waits in pendingLoadName; the saver receiver starts it.
            if (this.saving) {
                this.pendingLoadName = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
            this.loading = true;
            this.loadFileName = filename;
            startService(intent);
            // A parked load that starts here is no longer pending. Without this, the saver
            // receiver could start it again later.
            if (filename.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Returns false for no map, an empty URI, no network or an item the map does not count as
     * cached. Returns true when there is nothing to delete or the delete has been handed off.
     */
    public final boolean deleteItem(final String fromUri) {
        if (this.cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !this.cache.isCached(fromUri)) {
            return false;
        }
        final String path = this.cache.getPath(fromUri);
        // A cached item with no path is treated as done, and nothing changes.
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            // An existing file is deleted in the background. The method returns true before the
            // result arrives, and the callback updates the map.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean done) {
                    // After onDestroy the map is gone, so a late result changes nothing.
                    if (AudioCacheService.this.cache == null) {
                        return;
                    }
                    if (done) {
                        // After deletion the item is not playable and goes back to READY; DELETED
                        // carries both the URI and the removed path.
                        AudioCacheService.this.cache.setPlayable(fromUri, false);
                        AudioCacheService.this.cache.setStatus(fromUri, Status.READY);
                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                        return;
                    }
                    // A failed delete broadcasts a message naming the path, built from the
                    // unable_to_delete_file string resource.
                    AudioCacheService.this.broadcastError(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);
        } else {
            // If the file is already gone, the map is updated at once and no DELETED broadcast is
            // sent; only the STATUS_CHANGE from the bridge goes out.
            this.cache.setPlayable(fromUri, false);
            this.cache.setStatus(fromUri, Status.READY);
        }
        return true;
    }

    /**
     * Error broadcast with a message. FILE carries the URI, unlike the version without arguments.
     */
    final void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Used by both the loader and the saver receivers; FILENAME names the cache file whose load or
     * save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent only after a background delete succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Turns downloader broadcasts into status changes, but only for URIs the current map contains.
     * Results for a URI missing from the map are dropped, for example after a load replaced the
     * map during a download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            if (INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                fromUri = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI");
                // DOWNLOADING sets the status and rebroadcasts the downloader's target path.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    toPath = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if (INTENT_ACTION_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                fromUri = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.cache.contains(fromUri)) {
                    return;
                }
                toPath = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH");
                // Playable is set before the status, so anything reacting to the DOWNLOADED status
                // change already sees a playable item.
                AudioCacheService.this.cache.setPlayable(fromUri, true);
                AudioCacheService.this.cache.setStatus(fromUri, Status.DOWNLOADED);
                // AUTOPLAY was put in the downloader intent by download and comes back here
                // unchanged.
                AudioCacheService.this.broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", false));
            } else if (INTENT_ACTION_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                fromUri = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // Cancellation only changes the status; the only broadcast that results is the
                    // bridge's STATUS_CHANGE.
                    AudioCacheService.this.cache.setStatus(fromUri, Status.CANCELLED);
                }
            } else if (INTENT_ACTION_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                fromUri = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.ERROR_MESSAGE");
                    // Without a message from the downloader, the generic error with an empty FILE
                    // goes out instead.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        // the downloader's message goes in ERROR_MESSAGE and the URI in FILE
                        AudioCacheService.this.broadcastError(fromUri, errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results only when their FILENAME matches the load in progress. Results from a
     * load that was replaced are ignored and leave the flags alone.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if (AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_LOADED.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadFileName)) {
                    AudioCacheService.this.loadedFileName = filename;
                    // The whole map is replaced by the one carried in the intent. Status for items
                    // downloaded since the last save is whatever that file held.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUDIO_CACHE");
                    if (filename.equals(AudioCacheService.this.pendingLoadName)) {
                        AudioCacheService.this.pendingLoadName = "";
                    }
                    // The map from the intent is not the one that had the bridge listener. The
                    // bridge must be attached again, or status changes would stop producing
                    // broadcasts.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, Status status) {
                            AudioCacheService.this.broadcastStatus(fromUri, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction(AudioCacheService.BROADCAST_ACTION_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(loaded);
                    // Loading ends only after LOADED has been sent.
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }
            } else if (AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_CANCELLED.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }
            } else if (AudioCacheService.INTENT_ACTION_LOADER_BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadFileName)) {
                    // A failed load keeps the current map and sends the generic error.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles results only for the save in progress. Saved, cancelled and error all end the save
     * and then start any load that waited for it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if (AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_SAVED.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFileName)) {
                    Intent saved = new Intent();
                    saved.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME", filename);
                    AudioCacheService.this.sendBroadcast(saved);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";
                    // The parked load starts after saving is cleared; otherwise loadCache would
                    // park it again. For example: save X is running and loadCache(Y) parks Y. Then
                    // SAVED for X starts the load of Y.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if (AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_CANCELLED.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFileName)) {
                    // A cancelled save still releases a waiting load.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if (AudioCacheService.INTENT_ACTION_SAVER_BROADCAST_ERROR.equals(action)) {
                filename = intent.getStringExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.saveFileName)) {
                    // A failed save also releases a waiting load; the map in memory stays as it
                    // was.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports progress for a URI the map contains, with the path it
     * writes to.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sent after the item is marked playable and DOWNLOADED, with the caller's AUTOPLAY choice.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.TO_PATH", toPath);
        intent.putExtra("com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }
}
