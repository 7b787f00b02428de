package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224956TrackInfoErrorRunnable
  implements Runnable
{
  final Audio224956 activity;

  Audio224956TrackInfoErrorRunnable(Audio224956 paramAudio224956)
  {
    this.activity = paramAudio224956;
  }

  /**
   * Closes dialog 3 and shows a long toast saying track info could not be loaded.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
