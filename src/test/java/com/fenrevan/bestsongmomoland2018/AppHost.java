package com.fenrevan.bestsongmomoland2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part as Robolectric runs the app: it builds the real services, binds them, hands each
 * started intent to its service and idles the main looper so that broadcasts and task results
 * arrive. Media sources play for a second, and asset files are one data source.
 */
final class AppHost {
    static final String ASSET_SOURCE = "asset";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    private int startId;
    // Robolectric records a bind as a start; these are the screen's binds, which start nothing
    private final Intent audioBind = new Intent("com.fenrevan.bestsongmomoland2018.audio.action.START", null, app, AudioService.class);
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    AppHost() {
        // Each test has a new application; the broadcast manager is a singleton of the last one
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio410220_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio410220_cache.dat", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_SOURCE);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), bind(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), bind(AudioCacheService.class));
    }

    /** Saves the screen's playlist file with one track titled Radio, as if saved a moment ago. */
    void savePlaylist(String url, AudioItem.Source source) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.storageKey = "Audio410220/playlist";
        builder.id = Audio410220.class.getName();
        new Playlist.PlaylistLoader(builder.build()).save(app, "Audio410220_playlist.json");
        String json = new String(Files.readAllBytes(app.getFileStreamPath("Audio410220_playlist.json").toPath()), "UTF-8");
        String item = "{\"title\":\"Radio\",\"description\":\"Live\",\"url\":\"" + url
                + "\",\"source\":\"" + source.name() + "\"}";
        try (OutputStream out = app.openFileOutput("Audio410220_playlist.json", 0)) {
            out.write(json.replace("\"items\":[]", "\"items\":[" + item + "]").getBytes("UTF-8"));
        }
    }

    /** A server on loopback that answers one path; stopped by the caller. */
    static HttpServer serve(String path, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private android.os.IBinder bind(Class<? extends Service> serviceClass) {
        return service(serviceClass.getName()).onBind(new Intent(app, serviceClass));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return (S) service;
    }

    /**
     * Hands the started intents to their services until none is left. Cancels go first, as they
     * are handled at once on the main thread while the work waits for the worker thread.
     */
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> intents = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.filterEquals(audioBind) || intent.filterEquals(cacheBind)) {
                    continue;
                }
                intents.add(isCancel(intent) ? 0 : intents.size(), intent);
            }
            if (intents.isEmpty()) {
                return;
            }
            for (Intent intent : intents) {
                start(intent);
            }
        }
    }

    private static boolean isCancel(Intent intent) {
        return String.valueOf(intent.getAction()).endsWith(".CANCEL");
    }

    /** An intent service handles its work at once; a cancel goes through onStartCommand. */
    void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService && !isCancel(intent)) {
            try {
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
