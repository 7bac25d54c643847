package com.Alnonor.Williams.Songs;

final class Audio519005$18 implements Runnable
{
    final Audio519005         outer;
    final AudioItem           item;

    Audio519005$18(Audio519005 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    /**
     * Opens the track info dialog from the item alone, with artist, album, year and shoutcast left
     * empty.
     */
    @Override
    public final void run()
    {
        // 3: track info progress dialog
        outer.removeDialog(3);
        Audio519005.access$5000(outer);
        Audio519005.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio519005.access$4700(outer);
        outer.trackInfoShowing = true;
        // 2: track info dialog
        outer.showDialog(2);
    }
}
