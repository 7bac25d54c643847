package com.Alnonor.Williams.Songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the descriptor AssetManager.openFd returns. The asset
 * lies inside the app's package, so the retriever is pointed at its offset and length there.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Both are closed here, so the screen hands the descriptor over and forgets it.
        try (AssetFileDescriptor descriptor = descriptors[0];
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The offset and length limit the read to this asset's bytes inside the shared package
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Data the retriever cannot read (IllegalArgumentException, RuntimeException) gives no tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null when the tags could not be read, so the callback has to accept null.
        callback.onTrackInfo(info);
    }
}
