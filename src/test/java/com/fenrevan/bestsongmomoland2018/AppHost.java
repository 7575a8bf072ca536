package com.fenrevan.bestsongmomoland2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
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

    AppHost() {
        Audio410220_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> ASSET_SOURCE);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), bind(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), bind(AudioCacheService.class));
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

    /** Hands the started intents to their services until none is left. */
    void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    /** An intent service handles its work at once; a cancel goes through onStartCommand. */
    void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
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
