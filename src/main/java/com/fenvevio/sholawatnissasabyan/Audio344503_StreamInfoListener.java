package com.fenvevio.sholawatnissasabyan;

/**
 * Listener for one track's metadata download. It keeps the item so the result is shown for that
 * same track.
 */
final class Audio344503_StreamInfoListener implements StreamMetadataTask.DownloadListener
{
  final Audio344503 activity;
  final AudioItem item;

  Audio344503_StreamInfoListener(Audio344503 paramAudio344503, AudioItem paramAudioItem)
  {
    this.activity = paramAudio344503;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message as lastMetadataHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastMetadataHtml = paramString;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }
}
