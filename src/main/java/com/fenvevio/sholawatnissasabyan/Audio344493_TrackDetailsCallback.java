package com.fenvevio.sholawatnissasabyan;

final class Audio344493_TrackDetailsCallback
	implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		this$0.removeDialog(3);
		Audio344493.resetTrackInfoState(this$0);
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
		Audio344493.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio344493.refreshTrackInfoMenu(this$0);
		// Every track-info field is set before dialog 2 is shown.
		this$0.showDialog(2);
	}

	Audio344493_TrackDetailsCallback(Audio344493 audio344493, AudioItem audioitem)
	{
		this$0 = audio344493;
		item = audioitem;
	}

	final Audio344493 this$0;
	final AudioItem item;
}
