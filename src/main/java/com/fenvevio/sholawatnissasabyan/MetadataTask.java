package com.fenvevio.sholawatnissasabyan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata off the main thread and hands it to a listener when done. A task
 * stopped with cancel(true) tells nobody.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, DownloadResult>
{
	/** Told the result for the uri read: null when nothing could be read. */
	public interface Listener
	{
		void onMetadataTaskCompleted(String uri, DownloadResult result);
	}

	final Listener listener;
	final OnFileMetadataReadyListener fileListener;
	/** The address read; null for an asset. */
	String uri;
	/** The tags read, handed to an OnFileMetadataReadyListener (fields null when absent). */
	final FileMetaData metadata = new FileMetaData();

	MetadataTask(Listener listener)
	{
		this.listener = listener;
		this.fileListener = null;
	}

	MetadataTask(OnFileMetadataReadyListener fileListener)
	{
		this.listener = null;
		this.fileListener = fileListener;
	}

	/**
	 * Reads the tags of the source set on the retriever. The result holds "artist - title" as its
	 * song title and the bitrate in kbps; a track with neither gives DownloadResult.empty().
	 */
	DownloadResult readTags(MediaMetadataRetriever retriever)
	{
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

		if (title == null && bitrate == null)
			return DownloadResult.empty();
		String song = title == null ? "" : metadata.artist == null ? title : metadata.artist + " - " + title;
		return new DownloadResult(0, 0, 0, 0, 0, bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000, song);
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result)
	{
		if (fileListener != null)
			fileListener.onFileMetadataReady(metadata);
		else if (listener != null)
			listener.onMetadataTaskCompleted(uri, result);
	}
}
