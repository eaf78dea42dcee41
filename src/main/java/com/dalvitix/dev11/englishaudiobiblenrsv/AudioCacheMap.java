/*
 * Keeps a CacheItem (state, kept flag, file name) and a separate progress value for each track
 * URI, guarded by the map's own lock, and converts the whole map to and from a JSON file in the
 * app's private storage. Setters create an item on first use. Readers never add items and fall
 * back to an empty item, or to a path built from the key. merge folds a newer map into this one
 * and deletes downloaded files that the newer entries no longer name, reporting each deletion to
 * the DeleteListener.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI. Downloaded files live in getDirectory() under
 * the item's fileName. Saved as JSON in the app's private files (read / write).
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String path, boolean ok);
    }

    /**
     * Shared instance with no DeleteListener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Called by setState after each state change.
     */
    MetadataLoader.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * setProgress also creates an item, so every URI with progress has an item too, and write
     * saves progress only inside an item's entry.
     */
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Only called while holding this map's lock.
     */
    private CacheItem getOrCreate(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri)
    {
        // A null URI is never contained.
        return uri != null && items.containsKey(uri);
    }

    /**
     * The live item for a known URI, else an empty item that is not added.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            getOrCreate(uri).state = state;
        }
        // The listener is read into a local and called after the synchronized block, so listener
        // code never runs while this map is locked.
        MetadataLoader.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized void setSaved(String uri, boolean saved)
    {
        getOrCreate(uri).cached = saved;
    }

    public synchronized void setProgress(String uri, int position)
    {
        // Creates the item as well, so contains becomes true for a URI that only has progress.
        getOrCreate(uri);
        progress.put(uri, position);
    }

    public synchronized void setFileName(String uri, String name)
    {
        getOrCreate(uri).fileName = name;
    }

    /**
     * True when the item is kept and names a file (the file itself may be gone).
     */
    public synchronized boolean hasCachedFile(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The item's file when key is a known URI, else key taken as a file name in the cache directory.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        // A known item without a file name gives "" rather than a directory path. An unknown key
        // such as "abc.mp3" gives audio_cache/abc.mp3 under the app's files directory. A null key
        // is treated as an empty name.
        if (item != null)
            return item.fileName != null && item.fileName.length() > 0
                    ? new File(getDirectory(), item.fileName).getPath()
                    : "";
        return new File(getDirectory(), key != null ? key : "").getPath();
    }

    public String getDirectory()
    {
        // Resolved from the application context on each call, so callers need no Context; the
        // directory is not created here.
        Context context = AndromoApplication.getAppContext();
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A file name that stays the same for one URI: a hash of the URI, then the URL's last path part
     * with unsafe characters replaced. Example: "http://h/a/ch 1.mp3" gives "1a2b3c4d_ch_1.mp3".
     */
    public String createFileName(String uri)
    {
        String last = uri;
        // The query is cut before the last path part is taken, so "…/ch1.mp3?t=5" keeps "ch1.mp3".
        int query = last.indexOf('?');
        if (query >= 0)
            last = last.substring(0, query);
        int slash = last.lastIndexOf('/');
        if (slash >= 0)
            last = last.substring(slash + 1);
        // Every character other than letters, digits, dot, underscore and hyphen becomes "_", so
        // "ch 1.mp3" becomes "ch_1.mp3".
        last = last.replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole URI, query included, keeps names apart when two URIs end the
        // same way. A URI ending in "/" has an empty last part and gives the hash alone.
        return Integer.toHexString(uri.hashCode()) + (last.length() > 0 ? "_" + last : "");
    }

    /**
     * Takes in every item of other; other's items win, since they hold the newer changes. A kept file
     * of this map that other's item for the same URI no longer names is deleted.
     */
    public void merge(AudioCacheMap other)
    {
        // Paths are collected under both locks but deleted after the locks are released, so file
        // I/O and the listener run unlocked.
        Map<String, String> orphans = new HashMap<>();
        synchronized (this)
        {
            synchronized (other)
            {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                {
                    // The CacheItem objects are put in by reference, not copied, so later changes
                    // through either map affect the same item.
                    CacheItem old = items.put(entry.getKey(), entry.getValue());
                    // Only a kept item with a non-empty file name can become an orphan. An old
                    // "a.mp3" replaced by an item naming "b.mp3" or no file is deleted, but the
                    // same name is kept.
                    if (old != null && old.cached && old.fileName != null && old.fileName.length() > 0 &&
                            !old.fileName.equals(entry.getValue().fileName))
                        orphans.put(entry.getKey(), new File(getDirectory(), old.fileName).getPath());
                }
                // other's progress replaces this map's for the same URI, and URIs found only here
                // keep their progress.
                progress.putAll(other.progress);
            }
        }
        for (Map.Entry<String, String> orphan : orphans.entrySet())
        {
            File file = new File(orphan.getValue());
            // A file that is already gone is skipped without notifying the listener.
            if (file.exists())
            {
                boolean ok = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(orphan.getKey(), orphan.getValue(), ok);
            }
        }
    }

    /**
     * Reads a map saved by write. FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        // getFileStreamPath resolves the name in the app's private files directory. A missing file
        // throws FileNotFoundException here, outside the try, so the caller receives it as is.
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole file is buffered in memory before it is parsed as UTF-8 JSON.
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // The loaded map has no DeleteListener.
            AudioCacheMap map = new AudioCacheMap(null);
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException, which is
                // rethrown as IOException just as malformed JSON is. fileName stays null when
                // absent, and cached defaults to false.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.fileName = entry.optString("fileName", null);
                item.cached = entry.optBoolean("cached", false);
                map.items.put(uri, item);
                if (entry.has("progress"))
                    map.progress.put(uri, entry.getInt("progress"));
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Bad cache file " + filename, e);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the map to a temporary file first, then renames it over the cache file.
     */
    synchronized void write(Context context, String filename) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                // Every item must have a state here, because name() is called on it
                // unconditionally.
                value.put("state", item.state.name());
                if (item.fileName != null)
                    value.put("fileName", item.fileName);
                value.put("cached", item.cached);
                Integer position = progress.get(entry.getKey());
                if (position != null)
                    value.put("progress", position.intValue());
                json.put(entry.getKey(), value);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // Writing a .tmp sibling first and renaming it means an interrupted write does not leave a
        // half-written cache file under the real name.
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
        // When the rename fails, the temp file is removed and an IOException reports the target
        // path.
        if (!temp.renameTo(target))
        {
            temp.delete();
            throw new IOException("Unable to write " + target.getPath());
        }
    }
}
