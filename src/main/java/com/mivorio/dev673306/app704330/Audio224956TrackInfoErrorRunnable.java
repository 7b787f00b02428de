/*
 * Closes the activity's loading-track-info dialog and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224956TrackInfoErrorRunnable
  implements Runnable
{
  final Audio224956 activity;

  Audio224956TrackInfoErrorRunnable(Audio224956 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio224956.DIALOG_LOADING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
