package com.allefen.jassmanak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface OnDeleteListener
	{
		void onDeleteResult(boolean success);
	}

	private final OnDeleteListener listener;

	public FileDeleteTask(OnDeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. The result is also false when the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleteResult(success);
	}
}
