/*
 * Fills the activity's track-info fields from fetched track details and then shows the track-info
 * dialog. The title and description always come from the item. Artist, album and year become empty
 * strings when details is null, and the Shoutcast field is always cleared.
 */
package com.fenvevio.sholawatnissasabyan;

final class Audio344484_TrackDetailsCallback
	implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		activity.removeDialog(Audio344484.GETTING_TRACK_INFO_DIALOG);
		Audio344484.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		if (details != null)
		{
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio344484.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio344484.refreshTrackInfoMenu(activity);
		// Every track-info field is set before the track-info dialog is shown.
		activity.showDialog(Audio344484.TRACK_INFO_DIALOG);
	}

	Audio344484_TrackDetailsCallback(Audio344484 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344484 activity;
	final AudioItem item;
}
