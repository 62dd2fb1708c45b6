package com.fenvevio.sholawatnissasabyan;

/**
 * What a stream's status page (or a file's tags) tells: server status, listener counts, bitrate
 * in kbps and the song playing. empty() is the one "no stream data" result, compared with ==.
 */
public class DownloadResult
{
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the server has a source. */
	public final int serverStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	DownloadResult(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle)
	{
		this.serverStatus = serverStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static DownloadResult empty()
	{
		return EMPTY;
	}

	/** Never null; "" when unknown. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
