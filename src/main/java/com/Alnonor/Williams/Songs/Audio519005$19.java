package com.Alnonor.Williams.Songs;

import android.widget.Toast;

final class Audio519005$19 implements Runnable
{
    final Audio519005         outer;

    Audio519005$19(Audio519005 audio)
    {
        outer = audio;
    }

    /**
     * Closes the progress dialog and shows a long toast in place of the track info dialog.
     */
    @Override
    public final void run()
    {
        // 3: track info progress dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
