/*
 * Keeps the audio cache as a HashMap from source URI to CacheItem, plus the directory that
 * downloads go to. Setters go through item(), which creates entries. Getters go through getItem(),
 * which never does, so reading an unknown URI leaves the map unchanged. writeTo and readFrom
 * define one binary form, used for Parcels and, by AudioCacheSaver and AudioCacheLoader, for the
 * saved file.
 */
package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: one CacheItem per URI, and the directory the files are downloaded to. Each setter
 * adds the URI's entry when it is missing. The listener is not parcelled or saved.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * Built by the public constructor and shared, so a setter called through DEFAULT changes what
     * every holder of DEFAULT sees.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // The parcel holds the single byte array that writeToParcel put there. A short or
                // broken array surfaces as IOException, which is rethrown unchecked because
                // Creator cannot throw it.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Final, so a map read back from a file or parcel keeps the directory it was written with, not
     * the current default.
     */
    private final String cacheDirectory;
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
        // The external storage root plus the package name; the directory is only named here, not
        // created.
        this(new File(Environment.getExternalStorageDirectory(), "com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna").getPath());
    }

    private AudioCacheMap(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Get-or-create, used by every setter and by readFrom. If readFrom meets the same URI twice,
     * the later record overwrites the earlier one's fields.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Called after the field is set, on the caller's thread.
     */
    private void statusChanged(String fromUri, Status status) {
        if (this.listener != null) {
            this.listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // A fresh empty item on each miss, never stored, so changing it changes nothing in the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return this.cacheDirectory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    @Override
    public void setSizeAndStatus(String fromUri, int size, Status status) {
        CacheItem item = item(fromUri);
        item.size = size;
        item.status = status;
        statusChanged(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, Status status) {
        item(fromUri).status = status;
        statusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public void setPlayable(String fromUri, boolean value) {
        item(fromUri).playable = value;
    }

    @Override
    public boolean contains(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    /** Held and playable: a deleted file's entry stays, but is no longer playable. */
    @Override
    public boolean isCached(String fromUri) {
        // Reads the flag only; whether the file is on disk is not checked.
        return getItem(fromUri).playable;
    }

    @Override
    public Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // Example: the path /d/abc gives /d/abc.tmp, while an unknown URI has the empty path and
        // gets the empty string, not ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** A file in the cache directory whose name is made from the URI alone. */
    @Override
    public String createPath(String fromUri) {
        // A name-based (MD5) UUID, so the same URI always yields the same 36-character name. The
        // result is not stored; setPath must be called for that.
        return new File(this.cacheDirectory, UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
    }

    /** Writes the directory and every entry, the format that readFrom reads. */
    void writeTo(DataOutput out) throws IOException {
        out.writeUTF(this.cacheDirectory);
        // The count comes first so that readFrom knows how many records follow. Records come out
        // in HashMap order, and writeUTF throws UTFDataFormatException for a string over 65535
        // encoded bytes.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.playable);
        }
    }

    /** Reads what writeTo wrote; a status name that is not a Status throws IllegalArgumentException. */
    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        // A zero or negative count reads no records.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.status = Status.valueOf(in.readUTF());
            item.playable = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ByteArrayOutputStream does not fail, so an IOException here comes from writeUTF on an
        // over-long string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }
}
