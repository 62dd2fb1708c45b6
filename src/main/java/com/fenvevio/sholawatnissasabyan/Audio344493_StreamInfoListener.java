package com.fenvevio.sholawatnissasabyan;

final class Audio344493_StreamInfoListener
	implements StreamMetadataTask.DownloadListener
{

	@Override
	public final void onResult(DownloadResult result)
	{
		// Uses the item captured at construction, not whatever item is current when the result
		// arrives.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 store the text; other errors are ignored.
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = html;
		}
	}

	Audio344493_StreamInfoListener(Audio344493 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344493 activity;
	final AudioItem item;
}
