/*
 * Turns a track info callback for one item into the activity's track-info dialog: it closes the
 * loading dialog, clears the pending request, fills the activity's track-info fields from the item
 * and the info, refreshes the views and then shows the dialog.
 */
package com.mivorio.dev673306.app704330;

final class Audio224956TrackInfoListener
  implements TrackInfoListener
{
  final Audio224956 activity;
  final AudioItem item;

  Audio224956TrackInfoListener(Audio224956 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(Audio224956.DIALOG_LOADING_TRACK_INFO);
    this.activity.clearTrackInfoRequest();
    this.activity.trackInfoTitle = this.item.title;
    // A null info still shows the dialog, with empty artist, album and year.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(Audio224956.DIALOG_TRACK_INFO);
  }
}
