/*
 * Shows the track-info dialog for one item with only its title and description, blanking artist,
 * album, year and Shoutcast fields; the steps match the null-info case of
 * Audio224956TrackInfoListener.
 */
package com.mivorio.dev673306.app704330;

final class Audio224956TrackInfoRunnable
  implements Runnable
{
  final Audio224956 activity;
  final AudioItem item;

  Audio224956TrackInfoRunnable(Audio224956 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio224956.DIALOG_LOADING_TRACK_INFO);
    this.activity.clearTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The views are refreshed only after every field is set, so they show this item rather than
    // the previous one.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(Audio224956.DIALOG_TRACK_INFO);
  }
}
