package com.fenvevio.sholawatnissasabyan;

final class Audio344493_StreamInfoListener
	implements StreamMetadataTask.DownloadListener
{

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		// Uses the item captured at construction, not whatever item is current when the result
		// arrives.
		this$0.showTrackInfo(item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the text; other errors are ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}

	Audio344493_StreamInfoListener(Audio344493 audio344493, AudioItem audioitem)
	{
		this$0 = audio344493;
		item = audioitem;
	}

	final Audio344493 this$0;
	final AudioItem item;
}
