/*
 * Closes the progress dialog and shows track info for one item using only its title and
 * description, leaving artist, album, year and shoutcast empty.
 */
package com.fenvevio.sholawatnissasabyan;

final class Audio344503_TrackInfoFallback implements Runnable
{
  final Audio344503 activity;
  final AudioItem item;

  Audio344503_TrackInfoFallback(Audio344503 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio344503.DIALOG_GETTING_TRACK_INFO);
    Audio344503.resetTrackInfoState(this.activity);
    Audio344503.refreshTrackInfoMenu(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The views are updated after all fields are set, so they show this item's values rather than
    // the ones left by the reset.
    Audio344503.updateTrackInfoViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio344503.DIALOG_TRACK_INFO);
  }
}
