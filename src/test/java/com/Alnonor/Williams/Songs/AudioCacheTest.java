/*
 * Tests AudioCacheService's download, cancel, persistence and merge paths against a local JDK
 * HttpServer. A test queues a download through the service, takes the FileDownloader start intent
 * that Robolectric recorded and runs that service's onHandleIntent itself. It then idles the main
 * looper so anything posted to the main thread runs before the asserts. The saver and loader
 * services are driven the same way through their FILENAME extra, and the broadcasts they send are
 * collected in received so their order and content can be checked.
 */
package com.Alnonor.Williams.Songs;

import static com.Alnonor.Williams.Songs.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.*;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X is the prefix of the extra names the services read; OLD is the cache file that the merge
     * test writes and then expects to be deleted.
     */
    private static final String X = "com.Alnonor.Williams.Songs.extra.", OLD = "Audio519005_cache.dat";
    private final Context context = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    /**
     * sending opens once a reply has flushed its first 10 bytes, and release lets the /slow.mp3
     * reply finish, so the cancel test can act in the middle of a transfer.
     */
    private final CountDownLatch sending = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * This is volatile because reply runs on the server's handler thread while the test reads the
     * value on its own thread.
     */
    private volatile String accept;
    private HttpServer server;
    private AudioCacheService service;
    private String uri;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The song and slow replies are full audio bodies of 100000 and 200000 bytes; the page
        // reply is a 10-byte text/html body, which the downloader must refuse.
        server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", 100000));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", 200000));
        server.createContext("/page.html", ex -> reply(ex, "text/html; charset=utf-8", 10));
        server.start();
        String p = "com.Alnonor.Williams.Songs.";
        // These four actions are recorded into received in the order they arrive, and the tests
        // read them by position.
        received = Host.record(p + "FileDownloader.broadcast.ERROR", p + "AudioCacheSaver.broadcast.SAVED",
                p + "AudioCacheLoader.broadcast.LOADED", p + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        AudioCacheService.registerMap("audio_cache.dat", null); // maps are static: none from other tests
        service = build(AudioCacheService.class, new Intent());
        // Every test keeps its cache state under audio_cache.dat, whose registered map was cleared
        // just above.
        service.setCurrentFile("audio_cache.dat", false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Records the Accept header the downloader sent, then sends a size-byte body of the given
     * type. The first 10 bytes are flushed before sending opens, so the test knows the transfer
     * has begun. A /slow.mp3 reply then waits up to 5 seconds for release before writing the other
     * size - 10 bytes; for /page.html that remainder is 0 bytes. An interrupt ends the body early.
     */
    private void reply(HttpExchange ex, String type, int size) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(new byte[10]);
            out.flush();
            sending.countDown();
            if (ex.getRequestURI().getPath().equals("/slow.mp3"))
                release.await(5, TimeUnit.SECONDS);
            out.write(new byte[size - 10]);
        } catch (InterruptedException e) {
        }
    }

    /**
     * create runs the service's onCreate with its context attached, but the service is not
     * started.
     */
    private static <T extends Service> T build(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().get();
    }

    /** Robolectric only records started services: the next one of this type. */
    private static Intent started(Class<?> type) {
        // Each call consumes recorded start intents until one of the wanted class turns up, and it
        // drops the others along the way; it returns null once none are left.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(type.getName()))
                return i;
        return null;
    }

    /**
     * Queues uri through the service, checks that its item is QUEUED, and returns the
     * FileDownloader start intent so the test can run the download itself.
     */
    private Intent download(String path) {
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        assertTrue(service.download(uri, false, false, null));
        assertEquals(QUEUED, service.getItem(uri).state);
        return started(FileDownloader.class);
    }

    private void assertNothingStored() {
        // The cache directory must hold no file at all, whether partial or finished.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
    }

    /**
     * Builds an in-memory map (null argument) that holds key as a downloaded entry with its file
     * flag set.
     */
    private static AudioCacheMap cachedMap(String key) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileFlag(key, true);
        map.updateStatus(key, DOWNLOADED);
        return map;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMap() {
        Intent request = download("/song.mp3");
        build(FileDownloader.class, request).onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isCached(uri) && (service.getItem(uri).state == DOWNLOADED));
        assertEquals(100000, new File(service.getFilePath(uri)).length());
        assertEquals("audio/*", accept);
        Intent save = started(AudioCacheSaver.class);
        build(AudioCacheSaver.class, save).onHandleIntent(save);
        assertTrue(context.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(service.download(uri, false, false, null)); // already cached: nothing runs
        // With nothing left to download, the service has called stopForeground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        Intent request = download("/slow.mp3");
        FileDownloader downloader = build(FileDownloader.class, request);
        // onHandleIntent blocks until the slow reply ends, so it runs on its own thread while this
        // thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        // The cancel arrives through onStartCommand, as a running service would receive it, and
        // names the download by its URI. It comes after the first 10 bytes and before release lets
        // the rest through.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", uri), 0, 2);
        release.countDown();
        // join waits at most 10 seconds, so a download that never ends fails the asserts instead
        // of hanging the test.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertNothingStored();
    }

    @Test
    public void htmlReplyIsAnErrorAndNotStored() {
        Intent request = download("/page.html");
        build(FileDownloader.class, request).onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR, service.getItem(uri).state);
        // The error broadcast's message must name the reply's content type.
        assertTrue(received.get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertNothingStored();
    }

    @Test
    public void saverAndLoaderRoundTripByFileName() {
        AudioCacheMap map = cachedMap("http://h/a.mp3");
        map.setPlaybackPosition("http://h/a.mp3", 1234);
        // The saver finds the map in the static registry by its FILENAME. Registering null
        // afterwards makes the loader read the file back instead of reusing the map.
        AudioCacheService.registerMap("rt.dat", map);
        Intent save = new Intent().putExtra(X + "FILENAME", "rt.dat");
        build(AudioCacheSaver.class, save).onHandleIntent(save);
        AudioCacheService.registerMap("rt.dat", null);
        // none.dat was never saved, so its load gives FILE_NOT_FOUND; received must then hold
        // SAVED, LOADED and FILE_NOT_FOUND in that order.
        for (String name : new String[]{"rt.dat", "none.dat"}) {
            Intent load = new Intent().putExtra(X + "FILENAME", name);
            build(AudioCacheLoader.class, load).onHandleIntent(load);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 3; ++i)
            assertTrue(received.get(i).getAction().endsWith(new String[]{".SAVED", ".LOADED", ".FILE_NOT_FOUND"}[i]));
        CacheItem item = AudioCacheService.getMap("rt.dat").getItem("http://h/a.mp3");
        assertTrue(item.hasFile && (item.state == DOWNLOADED) && (item.playbackPosition == 1234));
    }

    @Test
    public void oldCacheFileIsMergedAndDeleted() throws Exception {
        cachedMap("http://h/old.mp3").save(context, OLD);
        service.setFileFlag("http://h/new.mp3", true);
        service.updateStatus("http://h/new.mp3", DOWNLOADED);
        Intent merge = new Intent().putExtra(X + "FILENAME", OLD).putExtra(X + "MERGE_AND_DELETE", true);
        build(AudioCacheLoader.class, merge).onHandleIntent(merge);
        // The merge completes asynchronously, so the test polls up to 500 times at 10 ms, about
        // five seconds, idling the main looper each time until the old file is gone.
        for (int i = 0; (i < 500) && context.getFileStreamPath(OLD).exists(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(context.getFileStreamPath(OLD).exists());
        assertTrue(service.isCached("http://h/old.mp3") && service.isCached("http://h/new.mp3"));
        // Merging keeps the service's own map object registered under audio_cache.dat, registers
        // none under the old name, and marks the old file as not found.
        assertSame(service.cacheMap, AudioCacheService.getMap("audio_cache.dat"));
        assertNull(AudioCacheService.getMap(OLD));
        assertTrue(AudioCacheService.isNotFound(context, OLD));
    }
}
