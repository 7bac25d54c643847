package com.Alnonor.Williams.Songs;

final class Audio519005$17 implements TrackInfoCallback
{
    final Audio519005         outer;
    final AudioItem           item;

    Audio519005$17(Audio519005 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    /**
     * Fills the track info fields from the lookup result and opens dialog 2. A null result still
     * opens the dialog, with empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // 3: track info progress dialog
        outer.removeDialog(3);
        Audio519005.access$5000(outer);
        // The title and description always come from the item, not from the lookup.
        outer.trackInfoTitle = item.title;

        if (info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio519005.access$4700(outer);
        outer.trackInfoShowing = true;
        Audio519005.access$5300(outer);
        // 2: track info dialog
        outer.showDialog(2);
    }
}
