package com.fenvevio.sholawatnissasabyan;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its callback whether every one was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onComplete(result);
	}
}
