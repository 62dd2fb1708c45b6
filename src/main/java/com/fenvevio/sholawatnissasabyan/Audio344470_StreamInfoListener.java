package com.fenvevio.sholawatnissasabyan;

final class Audio344470_StreamInfoListener implements StreamMetadataTask.DownloadListener
{
	final Audio344470 activity;
	final AudioItem item;

	Audio344470_StreamInfoListener(Audio344470 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		// The item is passed along so the result is shown against the track that was requested.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int err)
	{
		/* Keep the response text for error codes -3 and -1 */
		switch(err)
		{
			// Any other code leaves lastBadHtml unchanged.
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}

}
