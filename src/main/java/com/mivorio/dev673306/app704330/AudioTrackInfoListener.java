package com.mivorio.dev673306.app704330;

/**
 * Called when track metadata arrives; fills in the info fields and swaps the loading dialog (3)
 * for the info dialog (2).
 */
final class AudioTrackInfoListener implements TrackInfoListener
{
    final AudioActivity owner;
    final AudioItem item;
    AudioTrackInfoListener(AudioActivity owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        AudioActivity.stopTrackInfoLoading(owner);
        owner.trackTitle = item.title;
        // A null result leaves artist, album and year empty, but the info dialog is still shown.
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
        
        
        AudioActivity.applyTrackInfo(owner);
        // The flag is set before the dialog is prepared and shown, so the dialog setup sees the
        // fresh fields.
        owner.trackInfoPending = true;
        AudioActivity.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
