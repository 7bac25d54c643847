package com.Alnonor.Williams.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and tells AudioCacheService how it goes.
 * Every broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT), which the service's receiver reads back.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel names its target in the FROM_URI extra, like a download request does.
     */
    static final String ACTION_CANCEL = "com.Alnonor.Williams.Songs.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.Alnonor.Williams.Songs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.Alnonor.Williams.Songs.extra.";
    // Written on the main thread by CANCEL requests and read by the download loop.
    private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Volatile because onStartCommand reads it on the main thread while the worker writes it.
     */
    private volatile String runningUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL has to reach a download that is already running, so it is handled here on the main
     * thread rather than behind it in the queue. A cancel for a URI this service neither runs nor
     * holds is answered at once, so a state left by a download that is gone is settled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = (intent == null) ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                // A running or queued download only gets a mark here; the worker acts on it
                // between reads or before it starts.
                if (uri.equals(runningUri) || queued.contains(uri))
                    cancelled.add(uri);
                else
                    broadcast("CANCELLED", intent);
            }
        } else if (uri != null) {
            queued.add(uri);
        }
        // The cancel is queued too, as a no-op there, so the service still stops once the queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without a source or a target still gets an answer, so the requester never
        // waits for nothing.
        if ((from == null) || from.isEmpty() || (to == null) || to.isEmpty()) {
            broadcastError(intent, getString(R.string.cache_error_download, String.valueOf(from)));
            return;
        }
        // runningUri is set before the URI leaves the queue, so a cancel always finds it.
        runningUri = from;
        queued.remove(from);
        try {
            File target = new File(to);
            // Cancelled while still queued: nothing is fetched.
            if (cancelled.remove(from))
                broadcast("CANCELLED", intent);
            else if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
                broadcast("DOWNLOADED", intent);
            else
                download(intent, from, target);
        } finally {
            runningUri = null;
            // Clearing the mark keeps a stale cancel from stopping a later request for the same
            // URI.
            cancelled.remove(from);
        }
    }

    /**
     * The body goes to a ".part" file renamed on success, so a cancelled or failed download never
     * leaves a partial file under the cache name.
     */
    private void download(Intent intent, String from, File target) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // getAbsoluteFile gives even a bare relative TO_PATH a parent directory to create.
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null)
                dir.mkdirs();
            connection = (HttpURLConnection) new URL(from).openConnection();
            // In milliseconds: 15 s to connect and 30 s for any one read. A stalled server ends as
            // an IOException in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if ((accept != null) && !accept.isEmpty())
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Anything but a 2xx reply is an error and its body is not read.
            if ((code < 200) || (code >= 300)) {
                broadcastError(intent, getString(R.string.cache_error_http, code));
                return;
            }
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A reply without a type is
            // never rejected.
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && !mimeType.isEmpty()) {
                for (String rejected : unacceptable) {
                    if (mimeType.equalsIgnoreCase(rejected)) {
                        broadcastError(intent, getString(R.string.cache_error_mime_type, mimeType));
                        return;
                    }
                }
            }
            // -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);
            // Progress is reported per 1% of a known length (at least every 64 KB), not per read.
            long step = Math.max(65536, total / 100);
            long bytes = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                // The mark is checked before each read, so a cancel takes effect after the read in
                // progress returns.
                while (!cancelled.contains(from) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= step) {
                        reported = bytes;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            // Checked again because the loop also ends on a cancel, not only at the end of the
            // stream.
            if (cancelled.contains(from)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            target.delete(); // only an overwrite gets here with an existing target
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, getString(R.string.cache_error_download, from));
                return;
            }
            // With an unknown length the last report gives bytes out of bytes, so it still reads
            // as complete.
            broadcastProgress(intent, bytes, (total > 0) ? total : bytes);
            broadcast("DOWNLOADED", intent);
        } catch (IOException | RuntimeException e) {
            part.delete();
            String message = e.getMessage();
            broadcastError(intent, getString(R.string.cache_error_download, from)
                    + (((message != null) && !message.isEmpty()) ? ": " + message : ""));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent broadcast = newBroadcast("PROGRESS", request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = newBroadcast("ERROR", request);
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcast(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(event, request));
    }

    private static Intent newBroadcast(String event, Intent request) {
        Intent broadcast = new Intent(BROADCAST + event);
        // A filter matches only if it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so each event can be traced to its request.
        broadcast.putExtras(request);
        return broadcast;
    }
}
