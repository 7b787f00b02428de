package com.mivorio.dev673306.app704330;

/**
 * Listener for a metadata fetch about one item; it passes results to the activity.
 */
final class Audio224956ResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio224956 activity;
  final AudioItem item;

  Audio224956ResultListener(Audio224956 paramAudio224956, AudioItem paramAudioItem)
  {
    this.activity = paramAudio224956;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    this.activity.clearTrackInfoRequest();
    new Audio224956TrackInfoErrorRunnable(this.activity).run();
    // Keep the response only for these error codes
    switch (paramInt)
    {
    case -3:
    case -1:
      this.activity.lastBadHtml = paramString;
      break;
    default:
      break;
    }
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.activity.showTrackInfo(this.item, paramShoutcastInfo);
  }
}
