/*
 * Receives the outcome of a metadata fetch for one audio item: a result is shown as track info,
 * while an error clears the pending request, shows the failure message and may record the URL.
 */
package com.mivorio.dev673306.app704330;

final class Audio224956ResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio224956 activity;
  final AudioItem item;

  Audio224956ResultListener(Audio224956 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    this.activity.clearTrackInfoRequest();
    // run is called directly, so the dialog removal and toast happen on the calling thread.
    new Audio224956TrackInfoErrorRunnable(this.activity).run();
    // Keep the URL only for these error codes
    switch (code)
    {
    case MetadataFetchTask.ERROR_NO_PAGE:
    case MetadataFetchTask.ERROR_BAD_PAGE:
      this.activity.lastBadHtml = url;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }
}
