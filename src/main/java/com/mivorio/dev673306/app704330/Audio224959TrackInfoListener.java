/*
 * Receives track info for one audio item, removes dialog 3, clears the pending request and fills
 * the Audio224959 instance's track info fields, then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev673306.app704330;

final class Audio224959TrackInfoListener implements TrackInfoListener{
Audio224959TrackInfoListener(Audio224959 outer , final AudioItem ai)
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
final void onTrackInfo(final TrackInfo ti)
  {
    outer.removeDialog(3);
    Audio224959.clearTrackInfoRequest(outer);
    outer.trackInfoName=ai.title;
    // A null result still opens the dialog, with only the item's own title and description filled
    // and the other fields blank.
    boolean hasTrackInfo = ti!= null;
    if (hasTrackInfo)
    {
      outer.trackInfoTitle=ti.title;
      outer.trackInfoArtist=ti.artist;
      outer.trackInfoAlbum=ti.album;
    }
    else
    {
      outer.trackInfoTitle="";
      outer.trackInfoArtist="";
      outer.trackInfoAlbum="";
    }
    outer.trackInfoExtra="";
    outer.trackInfoDescription=ai.description;
    Audio224959.updateTrackInfoViews(outer);

    // Show the track info dialog
    outer.trackInfoRequested=true;
    Audio224959.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
