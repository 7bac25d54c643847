package com.Alnonor.Williams.Songs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a live stream's SHOUTcast v1 status page: the server root of the stream's URL plus
 * "/7.html" (scheme://host:port/7.html). Its outcome reaches the callback on the main thread:
 * onResult with the parsed page, or onError with one of these codes:
 * <ul>
 * <li>{@link #MALFORMED} (-1): the reply is not in 7.html form; html is the reply;</li>
 * <li>{@link #HTTP_ERROR} (-2): the server answered with a status other than 200; html is null;</li>
 * <li>{@link #NO_CONNECTION} (-3): the server could not be reached or read (IOException, a bad
 * URL, a timeout); html is null.</li>
 * </ul>
 * A cancelled task calls neither.
 */
public class RemoteMetadataTask extends MetadataTask<String, StreamMetadata> {
    public static final int MALFORMED = -1, HTTP_ERROR = -2, NO_CONNECTION = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    // A 7.html page is one short line; a server that streams audio at that path is cut off here.
    private static final int MAX_REPLY_BYTES = 16 * 1024;

    public interface Callback {
        void onResult(StreamMetadata metadata);

        void onError(String html, int statusCode);
    }

    private final Callback callback;
    // Written by doInBackground, read by onPostExecute, which AsyncTask runs after it.
    private String errorHtml;
    /**
     * Every null result sets this first, so onError never receives the default 0.
     */
    private int errorCode;

    public RemoteMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read, so execute must be given the stream's URL.
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            URLConnection opened = page.openConnection();
            // A scheme such as ftp or file opens a non-HTTP connection. It ends in the catch below
            // as NO_CONNECTION. https passes, because its connection is an HttpURLConnection.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException(page + " has no HTTP server to ask");
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers answer browsers with the page and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The request is actually sent here, so an unreachable host or a timeout throws from
            // this call.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = HTTP_ERROR;
                return null;
            }
            String html = read(connection.getInputStream());
            StreamMetadata metadata = StreamMetadata.parse(html);
            if (metadata == null) {
                // Only a malformed reply keeps its text for the callback. The other errors leave
                // errorHtml null.
                errorHtml = html;
                errorCode = MALFORMED;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = NO_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            callback.onResult(metadata);
        } else {
            callback.onError(errorHtml, errorCode);
        }
    }

    /**
     * SHOUTcast v1 writes its page in ISO-8859-1, which also maps any byte to a character.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The cap is checked before each read, so the reply can overrun it by less than one
            // buffer: at most 16383 + 4096 = 20479 bytes.
            while ((out.size() < MAX_REPLY_BYTES) && ((count = input.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
            }
            return out.toString("ISO-8859-1");
        }
    }
}
