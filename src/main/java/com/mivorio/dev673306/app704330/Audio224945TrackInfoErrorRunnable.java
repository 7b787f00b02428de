package com.mivorio.dev673306.app704330;

import android.widget.Toast;

final class Audio224945TrackInfoErrorRunnable implements Runnable {
    final Audio224945 outer;

    Audio224945TrackInfoErrorRunnable(Audio224945 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // removeDialog also forgets the managed dialog, so the next showDialog with this id builds
        // it again.
        this.outer.removeDialog(Audio224945.DIALOG_GETTING_INFO);
        // The message replaces dialog 3 after the track info fails to load.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
