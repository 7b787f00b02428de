package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224957TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio224957 activity;

    Audio224957TrackInfoErrorRunnable(Audio224957 audio224957) {
        this.activity = audio224957;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay
        // over the message.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
