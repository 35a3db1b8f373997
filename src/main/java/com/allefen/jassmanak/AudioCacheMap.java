package com.allefen.jassmanak;

import android.content.Context;
import android.net.Uri;

import com.allefen.jassmanak.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items keyed by URL, and where their files go: the directory "audio_cache" in the
 * app's files dir. Saved as a JSON object in an app-private file, {url: {pinned, filePath, state,
 * progress}}. Items are read by the screens' background sync while the main thread writes them,
 * hence the concurrent map.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String uri, String pathDeleted, boolean success);
	}

	static final AudioCacheMap NULL_CACHEMAP = new AudioCacheMap(null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Setters go through here, so an unknown URL gets an empty item stored. Readers use items.get
	 * or getItem, so a lookup alone adds no entry.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Takes in other's items; where both hold a URL, what other has set wins. */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem theirs = entry.getValue();
			CacheItem mine = item(entry.getKey());
			// Pinned is OR-ed: a URL pinned on either side stays pinned, and a merge never unpins.
			mine.pinned |= theirs.pinned;
			// A null or empty path, NONE and a progress of 0 count as unset, so they never
			// overwrite a value this map already holds.
			if (theirs.filePath != null && theirs.filePath.length() > 0)
				mine.filePath = theirs.filePath;
			if (theirs.state != CacheState.NONE)
				mine.state = theirs.state;
			if (theirs.progress != 0)
				mine.progress = theirs.progress;
		}
	}

	void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	void setStatus(String uri, CacheState status)
	{
		item(uri).state = status;
		// Only status changes reach the listener; progress, path and pinned changes do not.
		if (statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	CacheState getStatus(String uri)
	{
		// A URL with no entry reads the state of CacheItem.empty() and adds nothing to the map.
		return getItem(uri).state;
	}

	void setDownloaded(String uri, boolean downloaded)
	{
		item(uri).pinned = downloaded;
	}

	/** Marked downloaded, or last finished downloading (the screens' sync then checks the file). */
	boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && (item.pinned || item.state == CacheState.DOWNLOADED);
	}

	/** Marked downloaded and given a file. */
	boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
	}

	/** The file of a URL; the screens also pass an item's filePath, which comes back as it is. */
	String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);
		// An unknown key comes back unchanged, which is how a filePath passed in returns itself. A
		// known URL with no file gives "".
		if (item == null)
			return uri;
		return (item.filePath != null) ? item.filePath : "";
	}

	/** A file that another path replaces is deleted, and the delete listener told. */
	void setPath(final String uri, String path)
	{
		CacheItem item = item(uri);
		final String old = item.filePath;
		item.filePath = path;
		// The old file is deleted only when it was set, differs from the new path and still
		// exists. The delete runs in a FileDeleteTask, and the listener hears of it from that
		// task's result.
		if (old != null && old.length() > 0 && !old.equals(path) && new File(old).exists())
		{
			new FileDeleteTask(new FileDeleteTask.OnDeleteListener()
			{
				@Override
				public void onDeleteResult(boolean success)
				{
					if (deleteListener != null)
						deleteListener.onDeleteResult(uri, old, success);
				}
			}).execute(old);
		}
	}

	/**
	 * The map is made without a Context (AudioCacheService makes its first one as a field, before
	 * it is attached), so the app comes from ActivityThread.
	 */
	String getDirectory()
	{
		try
		{
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return new File(app.getFilesDir(), "audio_cache").getAbsolutePath();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Where a URL's download goes: its last path segment, made unique by the URL's hash. */
	String getLocalPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		// A URL with no path segment falls back to "audio".
		if (name == null)
			name = "audio";
		// The hash is printed as 8 hex digits; a negative hash prints as its two's complement,
		// e.g. -1 gives "ffffffff". Characters other than letters, digits, ".", "_" and "-" become
		// "_", so "a b.mp3" is stored as "<hash>_a_b.mp3".
		name = String.format("%08x_%s", uri.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
		return new File(getDirectory(), name).getAbsolutePath();
	}

	CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	/** Writes the map to the app-private file filename. */
	void save(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
				.put("pinned", item.pinned)
				.put("filePath", item.filePath)
				.put("state", item.state.name())
				.put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			// openFileOutput in MODE_PRIVATE replaces the whole file, so entries removed from the
			// map are gone from the file too.
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/** Reads a map written by save. */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject(Playlist.readAll(context.openFileInput(filename)));
		// A loaded map has no delete listener, so files that setPath replaces on it are deleted
		// without notice.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.pinned = entry.optBoolean("pinned");
			item.filePath = entry.optString("filePath", null);
			// A missing state reads as NONE. A present state must be a CacheState name as save
			// writes it.
			item.state = CacheState.valueOf(entry.optString("state", "NONE"));
			// Missing pinned and progress read as false and 0.
			item.progress = entry.optInt("progress");
		}
		return map;
	}
}
