/*
 * Keeps one CacheItem per source URI in a concurrent map, names each URI's local file, and
 * converts the whole map to and from a versioned binary stream. Setters create an item on first
 * use, while reads return a fresh empty item for an unknown URI, so reading never adds entries.
 * Status changes go to statusListener. mergeFrom folds a second map into this one, deletes a
 * duplicate downloaded file and tells deleteListener.
 */
package com.dalvitix.dev28.hymnplayer;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio files cached for offline play, as items by URI. Its plain file form (read and write)
 * is shared by the loader, the saver and the updater.
 */
public class AudioCacheMap
{
    /** Told of each file that the map deletes itself. */
    public interface FileDeleteListener
    {
        void onFileDeleted(String filename, String fullPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * write puts this int first and read checks it first; a stream that starts with any other int
     * is refused.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    public AudioCacheMap(FileDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The folder of the audio files, in the app's data folder; found with no Context, since a map
     * is made before its service has one.
     */
    public String getFolder()
    {
        return new File(Environment.getDataDirectory(), "data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /** A file name of its own for the URI, keeping the URI's extension. */
    public String makeFilename(String uri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // The hex form of hashCode stands in for the URI, so equal URIs always get the same name.
        // A negative hash comes out as eight hex digits, and when no extension is found the name
        // has no dot.
        return Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    private CacheItem item(String uri)
    {
        // When the URI is not found, a new blank item is stored; this is how every setter adds a
        // URI.
        CacheItem item = this.items.get(uri);

        if(item == null)
        {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        return item;
    }

    public boolean contains(String uri)
    {
        return uri != null && this.items.containsKey(uri);
    }

    /** The item, or CacheItem.empty() for a URI that is not in the map. */
    public CacheItem getItem(String uri)
    {
        CacheItem item = uri == null ? null : this.items.get(uri);
        // CacheItem.empty() is a new object on each call, so changing it never reaches the map.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isDownloaded(String uri)
    {
        return getItem(uri).downloaded;
    }

    /** The full path of the URI's file, or "" when it has none. */
    public String getPath(String uri)
    {
        String filename = getItem(uri).filename;
        // Rebuilds the path from the folder and the stored name; for example, the name 1a2b.mp3
        // gives <folder>/1a2b.mp3. An item with no name, or an unknown URI, gives "" rather than
        // the folder.
        return filename.length() > 0 ? new File(getFolder(), filename).getPath() : "";
    }

    public void setFilename(String uri, String filename)
    {
        item(uri).filename = filename;
    }

    public void setDownloaded(String uri, boolean downloaded)
    {
        item(uri).downloaded = downloaded;
    }

    public void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    /** Sets the status, telling the status listener when it changes. */
    public void setStatus(String uri, CacheItem.Status status)
    {
        CacheItem item = item(uri);

        if(item.status != status)
        {
            item.status = status;
            // The listener is read into a local once, so a listener cleared by another thread
            // between the check and the call is never called through null.
            AudioCacheApi.StatusListener listener = this.statusListener;

            if(listener != null)
            {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * Adds the other map's items. Where both hold a URI, a downloaded file is kept over none; where
     * both hold a different downloaded file, this map's is kept and the other's deleted.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            String uri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = this.items.get(uri);

            // Theirs is kept when this map lacks the URI, or when only theirs is downloaded. For
            // example, mine with downloaded=false against theirs with downloaded=true keeps theirs
            // outright.
            if(mine == null || (theirs.downloaded && !mine.downloaded))
            {
                this.items.put(uri, theirs);
            }
            else if(theirs.downloaded && !theirs.filename.equals(mine.filename))
            {
                File file = new File(getFolder(), theirs.filename);
                boolean deleted = file.delete();
                FileDeleteListener listener = this.deleteListener;

                if(listener != null)
                {
                    // The first argument is the URI, not the file name, and deleted reports
                    // whether File.delete succeeded.
                    listener.onFileDeleted(uri, file.getPath(), deleted);
                }
            }
        }
    }

    public void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        // The count goes before the entries so that read knows how many to take. Each entry is the
        // URI, file name, downloaded flag, status name and progress, in that order, and read must
        // match it.
        out.writeInt(this.items.size());

        for(Map.Entry<String, CacheItem> entry : this.items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            // The status is stored by its enum name, so renaming a Status constant makes files
            // written earlier fail to read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }

        // Flushes but leaves the stream open; the caller closes it.
        out.flush();
    }

    /** @throws IOException when the stream does not hold a map. */
    public static AudioCacheMap read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);

        if(in.readInt() != FILE_VERSION)
        {
            throw new IOException("Not an audio cache file");
        }

        AudioCacheMap map = new AudioCacheMap(null);

        // A count of zero or less gives an empty map. A URI that appears twice lands on the same
        // item, so its later fields win.
        for(int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = map.item(in.readUTF());
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();

            try
            {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
            catch(IllegalArgumentException e)
            {
                // A status name that is not in CacheItem.Status becomes an IOException, so callers
                // have only one exception type to handle.
                throw new IOException("Unknown status in audio cache file", e);
            }

            item.progress = in.readInt();
        }

        return map;
    }
}
