package com.velsafen.tafsir.coran;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app under Robolectric: it creates each service once, hands it
 * the intents that the app starts, runs the IntentServices' queued work, binds the screen to
 * AudioService and AudioCacheService, and supplies what a device would: mounted storage, the
 * media store of a target-28 app and the media info of its decoder.
 */
public final class AppHost
{
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static int startId;
    /** Intents that the app only binds with; PLAY is also started, and its bind repeats the start. */
    private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private static Intent lastStarted;
    static ActivityController<Audio53640> controller;

    private AppHost()
    {
    }

    /** Launches the screen as Android would in a new process, then pumps. */
    public static Audio53640 open()
    {
        services.clear();
        Audio53640_PlaylistManager.setCurrentPlaylist(null);
        // A new process: the receivers of earlier screens and services go with theirs.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(application());
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(broadcasts, "mReceivers");
        for(BroadcastReceiver receiver : receivers.keySet().toArray(new BroadcastReceiver[0]))
        {
            Class<?> owner = receiver.getClass().getEnclosingClass();
            if(owner == Audio53640.class || (owner != null && Service.class.isAssignableFrom(owner)))
                broadcasts.unregisterReceiver(receiver);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The media store of a device for this app (target SDK 28), which takes rows by file path.
        // Robolectric's FakeMediaProvider plays the scoped store that refuses paths, so it is
        // removed: with no provider, Robolectric records each insert and answers a row uri.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Every source decodes as ten seconds of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        bindable(AudioService.class, "com.velsafen.tafsir.coran.audio.action.START");
        bindable(AudioService.class, "com.velsafen.tafsir.coran.audio.action.PLAY");
        bindable(AudioCacheService.class, null);
        controller = Robolectric.buildActivity(Audio53640.class).setup();
        pump();
        return controller.get();
    }

    /** Lets the app bind a service with an intent of this action, creating the service now. */
    private static void bindable(Class<? extends Service> serviceClass, String action)
    {
        Intent intent = new Intent(action, null, application(), serviceClass);
        if(!"com.velsafen.tafsir.coran.audio.action.PLAY".equals(action))
            bindOnly.add(new Intent.FilterComparison(intent));
        shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(serviceClass).onBind(intent));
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
            // Robolectric lists bound intents among the started ones; a bind starts nothing.
            boolean bound = intent == lastStarted || bindOnly.contains(new Intent.FilterComparison(intent));
            lastStarted = intent;
            if(bound)
                continue;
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

    /**
     * Robolectric's ShadowActivity keeps dialogs by id outside the activity, so removeDialog does
     * not dismiss and a recreated activity gets none back. This runs Activity's own managed
     * dialogs, which Android saves and restores with the screen.
     */
    @Implements(Activity.class)
    public static class ShadowManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id)
        {
            reflector(ManagedDialogs.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(ManagedDialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(ManagedDialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(ManagedDialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs
    {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
