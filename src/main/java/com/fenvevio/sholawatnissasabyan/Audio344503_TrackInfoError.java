package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audio344503_TrackInfoError implements Runnable
{
  final Audio344503 activity;

  Audio344503_TrackInfoError(Audio344503 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
