package com.Alnonor.Williams.Songs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, which only records startService and
 * bindService: each started intent goes to one live instance of its service (IntentService work
 * included), bindService is answered with that service's own binder, media is known to the player
 * as a device's decoder would know it, and HTTP is served from 127.0.0.1. It holds no app class,
 * layout or value.
 */
final class Host {
    /**
     * Every media source reports 30000 ms, so a played track shows a total of 0:30 and the seek
     * bar max is 30000.
     */
    static final int DURATION = 30000;

    /**
     * One instance per service class, so the binder handed out by bind and the started commands
     * from run reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts up across all services of this Host, so each onStartCommand gets a distinct id,
     * starting at 1.
     */
    private int startId;
    /** The Accept header of the last request served, as the server saw it. */
    volatile String lastAccept;

    /**
     * These shadow settings are static, so each Host sets them again. The services are created
     * here, before any screen is launched and binds.
     */
    Host() {
        // A device decodes any source it can open; a source a test marks bad fails instead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // File descriptors of one asset get one name, as the asset's bytes are the same each time.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Background work of AsyncTasks runs at once on the caller, its results when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric matches a bind by its intent's action and component.
        bind(AudioService.class, "com.Alnonor.Williams.Songs.audio.action.START");
        bind(AudioCacheService.class, "com.Alnonor.Williams.Songs.AudioCache.action.START");
    }

    /**
     * Creating the service here runs its onCreate and onBind once, before any screen asks to bind.
     */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(type).onBind(intent));
    }

    /** The one live instance of a service class, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate only on first use; later calls reuse the instance, so service
            // state lasts for the life of this Host.
            service = Robolectric.buildService((Class<? extends Service>) type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Starts the screen as the launcher does, with the services it starts and binds. */
    ActivityController<Audio519005> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio519005.class);
        // setup() takes the screen through create, start and resume; the services it starts are
        // only recorded until run() hands them over.
        ActivityController<Audio519005> controller = Robolectric.buildActivity(Audio519005.class, launcher).setup();
        run();
        return controller;
    }

    /** Hands every started intent to its service and idles until nothing more is started. */
    Host run() {
        ShadowApplication shadowApp = shadowOf(app);
        // Idle first, so work the caller posted has issued its startService before the queue is
        // read.
        idle();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null;
             intent = shadowApp.getNextStartedService()) {
            try {
                // A started intent must name its component; an intent without one fails here.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = service(type.asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // IntentService handles intents on its own worker looper, read from its
                    // private field; idling that looper runs the work now instead of never.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                // A missing class or field ends the test instead of silently skipping the intent.
                throw new IllegalStateException(e);
            }
            // Lets results reach the screen. Services started meanwhile are taken by the next
            // getNextStartedService, so the loop ends only when none are left.
            idle();
        }
        return this;
    }

    /** Runs what is due on the main looper, as the device would between frames. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the local broadcasts with these actions (category DEFAULT), in the order they are delivered. */
    static List<Intent> record(String... actions) {
        // The receiver is never unregistered, so the list keeps filling for the rest of the test.
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The app sends its local broadcasts in category DEFAULT: a filter without it matches none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The tags a device's retriever reads from the bundled asset at that path. */
    void tagAsset(String path, String artist, String album, String year) throws IOException {
        android.content.res.AssetFileDescriptor asset = app.getAssets().openFd(path);
        // The constructor's transform names a descriptor "asset@" plus its offset, so this key
        // matches any later descriptor of the same asset. For example, an asset at offset 1024 is
        // "asset@1024".
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Serves body at path from 127.0.0.1 and returns its URL. */
    String serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and the returned URL carries the real one.
            // A backlog of 0 takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer rejects a second context for the same path, so each path can be served only
        // once per Host.
        server.createContext(path, exchange -> {
            // The handler runs on the server's thread, so the field is volatile for the test
            // thread to read. Each request overwrites it.
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The Content-Length is the exact body length, so the client reads to the end of the
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        if (server != null) {
            // The server exists only once serve has been called. A delay of 0 stops it without
            // waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Android's own managed dialogs, named in robolectric.properties: Robolectric's ShadowActivity
     * keeps them in a map of its own, where removeDialog does not dismiss, showDialog prepares only
     * once, and rotation keeps none.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct reaches Activity's own method and bypasses ShadowActivity's dialog map.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Reflector view of Activity through which the shadow calls the framework's own dialog code.
     */
    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
