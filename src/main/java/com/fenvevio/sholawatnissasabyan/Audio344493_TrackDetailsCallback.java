/*
 * Fills the activity's track-info fields from fetched track details and then shows the track-info
 * dialog. The title and description always come from the item. Artist, album and year become empty
 * strings when details is null, and the Shoutcast field is always cleared.
 */
package com.fenvevio.sholawatnissasabyan;

final class Audio344493_TrackDetailsCallback
	implements TrackDetailsCallback
{

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		activity.removeDialog(Audio344493.GETTING_TRACK_INFO_DIALOG);
		Audio344493.resetTrackInfoState(activity);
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
		Audio344493.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio344493.refreshTrackInfoMenu(activity);
		// Every track-info field is set before the track info dialog is shown.
		activity.showDialog(Audio344493.TRACK_INFO_DIALOG);
	}

	Audio344493_TrackDetailsCallback(Audio344493 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	final Audio344493 activity;
	final AudioItem item;
}
