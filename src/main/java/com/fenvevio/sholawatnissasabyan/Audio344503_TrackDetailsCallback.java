/*
 * Carries the activity and audio item that a track details request was made for, so that the reply
 * is applied to that same activity and item.
 */
package com.fenvevio.sholawatnissasabyan;

/**
 * Removes the progress dialog, rebuilds the track info fields and shows the track info dialog.
 */
final class Audio344503_TrackDetailsCallback implements TrackDetailsCallback
{
  final Audio344503 activity;
  final AudioItem item;

  Audio344503_TrackDetailsCallback(Audio344503 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.activity.removeDialog(Audio344503.DIALOG_GETTING_TRACK_INFO);
    // State is reset before the fields are set, so nothing from an earlier track remains; null
    // details leave artist, album and year empty.
    Audio344503.resetTrackInfoState(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The views are updated only after every field is set, so they show this item's values.
    Audio344503.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio344503.refreshTrackInfoMenu(this.activity);
    this.activity.showDialog(Audio344503.DIALOG_TRACK_INFO);
  }
}
