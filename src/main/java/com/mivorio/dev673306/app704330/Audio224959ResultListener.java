/*
 * Reports the outcome of a metadata fetch for one audio item to an Audio224959 instance: a result
 * goes with the item to showTrackInfo, while an error clears the pending request, runs the error
 * runnable directly and may record the URL in lastErrorMessage.
 */
package com.mivorio.dev673306.app704330;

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
final void onError(final String url,final int code)
  {
    Audio224959.clearTrackInfoRequest(outer);
    new Audio224959TrackInfoErrorRunnable(outer).run();
    switch (code)
    {
    // Only error ids -3 and -1 record the URL; other errors are ignored silently.
    case MetadataFetchTask.ERROR_NO_PAGE:
    case MetadataFetchTask.ERROR_BAD_PAGE:
    {
      outer.lastErrorMessage=url;
    }
      break;
    default:
      break;
    }
  }
}
