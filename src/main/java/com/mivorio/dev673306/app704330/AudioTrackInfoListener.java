/*
 * Handles track info arriving for one AudioItem: it closes the progress dialog, clears the pending
 * request, fills the owner's track fields, then refreshes the views and shows the track-info
 * dialog. Title and description always come from the item. Artist, album and year come from the
 * TrackInfo, or are empty when it is null.
 */
package com.mivorio.dev673306.app704330;

final class AudioTrackInfoListener implements TrackInfoListener
{
    final Audio224941 owner;
    final AudioItem item;
    AudioTrackInfoListener(Audio224941 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(Audio224941.DIALOG_GETTING_TRACK_INFO);
        Audio224941.clearTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        if(trackinfo != null)
        {
        	owner.trackArtist = trackinfo.artist;
        	owner.trackAlbum = trackinfo.album;
        	owner.trackYear = trackinfo.year;
        } else {
        	owner.trackArtist = "";
        	owner.trackAlbum = "";
        	owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        
        
        Audio224941.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio224941.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio224941.DIALOG_TRACK_INFO);
    }
}
