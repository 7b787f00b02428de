/*
 * Shows track info for an AudioItem using only the item itself. After closing the progress dialog
 * and clearing the pending request, it sets title and description from the item and empties
 * artist, album, year and shoutcast. It then opens the track-info dialog.
 */
package com.mivorio.dev673306.app704330;

final class AudioTrackInfoRunnable implements Runnable
{
    final Audio224941 owner;
    final AudioItem item;
    AudioTrackInfoRunnable(Audio224941 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio224941.DIALOG_GETTING_TRACK_INFO);
        Audio224941.clearTrackInfoRequest(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio224941.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio224941.prepareTrackInfoDialog(owner);
        owner.showDialog(Audio224941.DIALOG_TRACK_INFO);
    }
}
