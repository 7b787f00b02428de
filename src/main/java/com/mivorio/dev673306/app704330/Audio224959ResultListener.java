package com.mivorio.dev673306.app704330;

/**
 * Result callback bound to one AudioItem; it hands results to the outer activity.
 */
final class Audio224959ResultListener implements MetadataFetchTask.ResultListener{
Audio224959ResultListener(Audio224959 outer , final AudioItem ai)
  {
    super();
    this.outer=outer;
    this.ai=ai;
  }

  private
final Audio224959 outer;

  private
final AudioItem ai;

@Override
  public
final void onResult(final ShoutcastInfo ri)
  {
    outer.showTrackInfo(ai,ri);
  }

@Override
  public
final void onError(final String msg,final int id)
  {
    Audio224959.clearTrackInfoRequest(outer);
    new Audio224959TrackInfoErrorRunnable(outer).run();
    switch (id)
    {
    // Only error ids -3 and -1 record the message; other errors are ignored silently.
    case -3:
    case -1:
    {
      outer.lastErrorMessage=msg;
    }
      break;
    default:
      break;
    }
  }
}
