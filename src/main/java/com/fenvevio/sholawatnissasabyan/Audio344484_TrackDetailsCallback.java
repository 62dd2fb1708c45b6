package com.fenvevio.sholawatnissasabyan;

final class Audio344484_TrackDetailsCallback
	implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		this$0.removeDialog(3);
		Audio344484.resetTrackInfoState(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so no values from an earlier track remain.
		if (trackdetails != null)
		{
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio344484.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio344484.refreshTrackInfoMenu(this$0);
		// Every track-info field is set before dialog 2 is shown.
		this$0.showDialog(2);
	}

	Audio344484_TrackDetailsCallback(Audio344484 audio344484, AudioItem audioitem)
	{
		this$0 = audio344484;
		item = audioitem;
	}

	final Audio344484 this$0;
	final AudioItem item;
}
