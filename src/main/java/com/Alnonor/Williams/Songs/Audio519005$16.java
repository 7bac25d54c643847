package com.Alnonor.Williams.Songs;

final class Audio519005$16 implements RemoteMetadataTask.Callback
{
    final Audio519005         outer;
    final AudioItem           item;

    Audio519005$16(Audio519005 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        // Hands the result to the outer activity together with the item this callback was created
        // for, so a late reply is matched to its own item.
        Audio519005.access$3200(outer, item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode)
    {
        // Only codes -1 and -3 keep the returned HTML; any other error code is ignored here.
        switch (statusCode)
        {
            case -1:
            case -3:
                outer.lastBadHtml = html;
        }
    }
}
