/*
 * Receives the outcome of a stream metadata download for one audio item and passes a successful
 * result to the activity for display.
 */
package com.fenvevio.sholawatnissasabyan;

final class Audio344503_StreamInfoListener implements StreamMetadataTask.DownloadListener
{
  final Audio344503 activity;
  final AudioItem item;

  Audio344503_StreamInfoListener(Audio344503 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only ERROR_STATUS and ERROR_PAGE keep the uri as lastBadStreamUri. Other codes are ignored.
    if ((code == StreamMetadataTask.ERROR_STATUS) || (code == StreamMetadataTask.ERROR_PAGE))
      this.activity.lastBadStreamUri = uri;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // The item captured at construction goes along, so the info shown belongs to the item the
    // request was made for.
    this.activity.showTrackInfo(this.item, result);
  }
}
