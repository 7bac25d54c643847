package com.Alnonor.Williams.Songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file track: a path on the device, or an http(s) URL that the retriever reads
 * over the network.
 */
public class LocalMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public LocalMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first URI is read.
        String uri = uris[0];
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // The one-argument form only takes local paths; a URL needs the form with headers.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // An empty header map adds no request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Data the retriever cannot read (IllegalArgumentException, RuntimeException) gives no tags.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Gets null when the tags could not be read. AsyncTask skips this for a cancelled task.
        callback.onTrackInfo(info);
    }
}
