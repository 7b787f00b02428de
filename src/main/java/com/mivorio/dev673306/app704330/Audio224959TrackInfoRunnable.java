/*
 * Opens the track info dialog for one audio item without fetched metadata: it clears the pending
 * request, fills only the name and description from the item, blanks the other fields, refreshes
 * the views and shows dialog 2.
 */
package com.mivorio.dev673306.app704330;

final class Audio224959TrackInfoRunnable implements Runnable{
Audio224959TrackInfoRunnable(Audio224959 outer , final AudioItem ai)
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
final void run()
  {
    outer.removeDialog(3);
    Audio224959.clearTrackInfoRequest(outer);
    outer.trackInfoName=ai.title;
    outer.trackInfoTitle="";
    outer.trackInfoArtist="";
    outer.trackInfoAlbum="";
    outer.trackInfoExtra="";
    outer.trackInfoDescription=ai.description;
    Audio224959.updateTrackInfoViews(outer);

    // Show the track info dialog
    outer.trackInfoRequested=true;
    Audio224959.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
