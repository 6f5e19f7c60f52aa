package com.velsafen.tafsir.coran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: it creates each service once, hands it
 * the intents that the app starts, runs the IntentServices' queued work, binds the screen to
 * AudioService, and supplies the media info that a device's decoder would.
 */
public final class AppHost
{
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static int startId;
    static ActivityController<Audio53640> controller;

    private AppHost()
    {
    }

    /** Launches the screen as Android would in a new process, then pumps. */
    public static Audio53640 open()
    {
        services.clear();
        Audio53640_PlaylistManager.setCurrentPlaylist(null);
        // Every source decodes as ten seconds of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService audioService = service(AudioService.class);
        shadowOf(application()).setComponentNameAndServiceForBindService(
                new ComponentName(application(), AudioService.class), audioService.onBind(new Intent()));
        controller = Robolectric.buildActivity(Audio53640.class).setup();
        pump();
        return controller.get();
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<?> serviceController = services.get(serviceClass);
        if(serviceController == null)
        {
            serviceController = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, serviceController);
        }
        return (T)serviceController.get();
    }

    /**
     * Hands every started intent to its service and runs the resulting work until nothing is
     * left: main looper tasks due now, IntentService queues, and intents started meanwhile.
     */
    public static void pump()
    {
        for(int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application()).getNextStartedService();
            if(intent == null)
            {
                if(!finishIntentServices() && shadowOf(Looper.getMainLooper()).isIdle())
                    return;
                continue;
            }
            try
            {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            }
            catch(ClassNotFoundException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Runs each IntentService's queue; one that stopped itself is destroyed, as Android does. */
    private static boolean finishIntentServices()
    {
        boolean worked = false;
        for(Class<?> serviceClass : services.keySet().toArray(new Class<?>[0]))
        {
            Service service = services.get(serviceClass).get();
            if(service instanceof IntentService)
            {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(looper).idle();
                if(shadowOf(service).isStoppedBySelf())
                {
                    services.remove(serviceClass).destroy();
                    worked = true;
                }
            }
        }
        return worked;
    }

    static Application application()
    {
        return RuntimeEnvironment.getApplication();
    }
}
