package com.mivorio.dev673306.app704330;

import android.os.AsyncTask;

/**
 * A background read of a track's info, which the screen cancels when the info is no longer
 * wanted.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
