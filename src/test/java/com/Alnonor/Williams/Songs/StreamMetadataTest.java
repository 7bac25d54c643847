/*
 * Tests StreamMetadata.parse on the Shoutcast 7.html reply and RemoteMetadataTask, which fetches
 * that page for a stream URL. The task reports either parsed metadata or the raw html together
 * with an error code. A local HttpServer answers with the status and reply set by each test.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {
    /**
     * Read by the server handler when a request arrives, so each assignment applies to the next
     * fetch.
     */
    private int status;
    private String reply;

    @Test
    public void parsesAllFieldsAndKeepsCommasInTheTitle() {
        // The first six comma-separated fields are numbers in a fixed order, and everything after
        // the sixth comma, commas included, becomes the name; the upper-case BODY tag is matched
        // too.
        StreamMetadata m = StreamMetadata.parse(
                "<html><head></head><BODY>12,1,40,100,9,128,Artist - Song, Part 2, Live</BODY></html>");
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.onlineFlag);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2, Live", m.getName());
    }

    @Test
    public void rejectsRepliesNotIn7HtmlForm() {
        // Null for only five fields, for a non-number ("on") in a numeric field, and for a reply
        // with no body tag.
        assertNull(StreamMetadata.parse("<body>12,1,40,100,9</body>"));
        assertNull(StreamMetadata.parse("<body>12,on,40,100,9,128,Song</body>"));
        assertNull(StreamMetadata.parse("12,1,40,100,9,128,Song"));
    }

    @Test
    public void reportsTheServersReplyAsResultOrErrorCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // only the server root's 7.html is served, so a request for another path fails
            boolean page = "/7.html".equals(exchange.getRequestURI().getPath())
                    && "Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(page ? status : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The task is given the /stream URL and must ask for /7.html at the server root with a
        // Mozilla/5.0 User-Agent, or it gets a 404.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            status = 200;
            reply = "<html><body>3,1,5,50,2,64,News</body></html>";
            assertEquals("News", ((StreamMetadata) fetch(url)[0]).getName());
            reply = "<html><body>offline</body></html>";
            // A 200 reply that does not parse gives code -1, with the page's html passed back.
            assertEquals(-1, fetch(url)[1]);
            assertEquals(reply, fetch(url)[0]);
            status = 503;
            assertEquals(-2, fetch(url)[1]);
        } finally {
            server.stop(0);
        }
        // After the server has stopped the connection fails, which gives code -3.
        assertEquals(-3, fetch(url)[1]);
    }

    /** Runs the lookup on this thread and returns {metadata} or {html, code}. */
    private static Object[] fetch(String url) {
        // Slot 1 stays null when onResult is called, because only onError fills it.
        final Object[] seen = new Object[2];
        new RemoteMetadataTask(new RemoteMetadataTask.Callback() {
            @Override
            public void onResult(StreamMetadata metadata) {
                seen[0] = metadata;
            }

            @Override
            public void onError(String html, int statusCode) {
                seen[0] = html;
                seen[1] = statusCode;
            }
        }).executeOnExecutor(Runnable::run, url);
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }
}
