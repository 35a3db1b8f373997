/*
 * Each queued intent downloads one URL to one file on the IntentService worker thread, copying
 * through an 8 KB buffer. It announces each stage with a local broadcast that echoes the request's
 * URL and cache filename. A cancel is marked in the shared set as soon as onStartCommand sees it,
 * so the copy loop of a running download notices it between reads. The same intent is handled
 * later, in order, and clears any mark still left.
 */
package com.allefen.jassmanak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH, one request after another, and reports through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR). An HTTP error or a response of one of the
 * UNACCEPTABLE_MIME_TYPES is an ERROR; a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Prefix of every extra key, both those read from requests and those written to broadcasts.
	 */
	private static final String EXTRA = "com.allefen.jassmanak.extra.";
	private static final String CANCEL = "com.allefen.jassmanak.FileDownloader.action.CANCEL";
	/** URLs whose download is to stop: set on the main thread, read by the running download. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The CANCEL is also queued: it clears the mark once the downloads before it are done.
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		if (CANCEL.equals(request.getAction()))
		{
			cancelled.remove(uri);
			return;
		}
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		File file = new File(path);
		send(broadcast(request, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", path));
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			try
			{
				int code = connection.getResponseCode();
				// Only 2xx passes; a 404, say, becomes an IOException, so the catch below deletes
				// the file and sends ERROR with this message.
				if (code < 200 || code >= 300)
					throw new IOException("HTTP " + code + " " + uri);
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg",
				// so list entries must be lowercase and carry no parameters.
				if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
					throw new IOException("Unacceptable MIME type " + type + " " + uri);
				// When the length is unknown this is -1, so done never equals total and progress
				// goes out only on the 500 ms timer.
				long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first chunk always broadcast.
				long lastProgress = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					int count;
					while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						done += count;
						long now = System.currentTimeMillis();
						if (now - lastProgress >= 500 || done == total)
						{
							lastProgress = now;
							send(broadcast(request, "PROGRESS").putExtra(EXTRA + "TO_PATH", path)
								.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			// remove both tests and clears the mark, so the later CANCEL intent finds none; a mark
			// set just after the last read still turns a finished download into CANCELLED.
			if (cancelled.remove(uri))
			{
				file.delete();
				send(broadcast(request, "CANCELLED"));
				return;
			}
			// putExtras copies every request extra into the DOWNLOADED broadcast.
			send(broadcast(request, "DOWNLOADED").putExtras(request).putExtra(EXTRA + "TO_PATH", path));
		}
		catch (IOException e)
		{
			file.delete();
			send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}

	private Intent broadcast(Intent request, String event)
	{
		Intent intent = new Intent("com.allefen.jassmanak.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
