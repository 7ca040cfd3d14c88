/*
 * Keeps per-uri cache records in a HashMap and gives them two outward forms: a binary stream for
 * the app file, and the same bytes wrapped in a parcel. Lookups through getItem never add entries
 * and fall back to a blank item. Every setter goes through itemFor, so an entry is created on its
 * first write. Only setStatus tells the listener, and only on a real change. The listener is not
 * written out, so a map read back from a file or a parcel has none until setListener is called.
 */
package fr.pellalix.rap;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from remote uri to CacheItem. Files go to the cache folder under a
 * name made from the uri; each status change is told to the listener. The map travels to the
 * loader and saver services as a parcel and is kept in an app file.
 */
final class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * Shared static instance: calling its setters would change it for every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the uri string exactly as given, so two spellings of one address are two separate
     * entries.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Written first in the stream form, so a map read back keeps the folder it was saved with.
     */
    private String cacheDir;
    /**
     * Null until setListener is called; setStatus checks for that and then updates without telling
     * anyone.
     */
    private CacheListener listener;

    AudioCacheMap() {
        // The external storage root is read when the map is built.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/fr.pellalix.rap/cache/audio").getPath());
    }

    /**
     * Used by read to restore the folder that was saved in the stream.
     */
    private AudioCacheMap(final String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Get-or-create: the only place entries are added, used by every setter and by read.
     */
    private CacheItem itemFor(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String path) {
        // For an unknown uri this returns a new blank item that is not stored, so changes to it
        // are lost; to change an entry, go through the setters.
        final CacheItem item = items.get(path);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getLocalPath(final String path) {
        return getItem(path).localPath;
    }

    /**
     * The uri's last segment, after the uri's hash so that equal names of different uris differ.
     */
    @Override
    public String getFileName(final String path) {
        final String segment = Uri.parse(path).getLastPathSegment();
        final String hash = Integer.toHexString(path.hashCode());
        return segment == null || segment.length() == 0 ? hash
                : hash + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String getAudioCacheDir() {
        return cacheDir;
    }

    @Override
    public String createPath(final String path) {
        // Only builds the path; neither the folder nor the file is created here.
        return new File(cacheDir, getFileName(path)).getPath();
    }

    @Override
    public boolean isCached(final String path) {
        // True only after setCompleted(true); a DOWNLOADED status alone does not make this true.
        return getItem(path).completed;
    }

    @Override
    public boolean hasItem(final String path) {
        // Unlike getItem, this tells a stored blank entry apart from a missing one.
        return items.containsKey(path);
    }

    @Override
    public CacheStatus getStatus(final String fileURI) {
        return getItem(fileURI).status;
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String fileURI, final int progress) {
        // Creates the entry if it is missing and does not tell the listener.
        itemFor(fileURI).progress = progress;
    }

    @Override
    public void setProgress(final String fileURI, final int progress, final CacheStatus status) {
        // Progress is stored before the status, so a listener reacting to the change already reads
        // the new progress.
        setProgress(fileURI, progress);
        setStatus(fileURI, status);
    }

    @Override
    public void setStatus(final String fileName, final CacheStatus status) {
        final CacheItem item = itemFor(fileName);
        // Setting the same status again does nothing, so repeated DOWNLOADING calls give one
        // notification.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public void setFilePath(final String fileURI, final String filePath) {
        itemFor(fileURI).localPath = filePath;
    }

    @Override
    public void setCompleted(final String fileUri, final boolean completed) {
        itemFor(fileUri).completed = completed;
    }

    /**
     * Field order: folder, entry count, then for each entry its uri, local path, status name,
     * progress and completed flag. read consumes them in the same order, so the two methods must
     * change together. writeUTF throws UTFDataFormatException for a string over 65535 encoded
     * bytes.
     */
    void write(final DataOutputStream out) throws IOException {
        out.writeUTF(cacheDir);
        out.writeInt(items.size());
        // HashMap order is unspecified, so entry order in the stream carries no meaning.
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.localPath);
            // Statuses are stored by name, so renaming or removing a CacheStatus constant makes
            // older data fail in read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.completed);
        }
    }

    static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(in.readUTF());
        // A negative count reads as zero entries.
        for (int count = in.readInt(); count > 0; count--) {
            // A uri repeated in the stream reuses one entry, so its later fields win.
            final CacheItem item = map.itemFor(in.readUTF());
            item.localPath = in.readUTF();
            try {
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status becomes an IOException. The loader reports it as its ERROR
                // broadcast, and createFromParcel wraps it in an IllegalStateException.
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.completed = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the map in its file form.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Written as a length-prefixed array, which createByteArray reads back whole.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
