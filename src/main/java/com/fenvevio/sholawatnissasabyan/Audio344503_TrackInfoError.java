package com.fenvevio.sholawatnissasabyan;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a toast.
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
    this.activity.removeDialog(Audio344503.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
