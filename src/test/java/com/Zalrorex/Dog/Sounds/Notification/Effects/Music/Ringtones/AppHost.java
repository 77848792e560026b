package com.Zalrorex.Dog.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the device's part for the app under Robolectric, for the start command and the tests:
 * intents the app starts with startService reach real service instances (one per class, created on
 * demand, destroyed once they stop themselves with no work left, as Android does), bindings connect
 * to the real services' binders, and MediaPlayer gets a duration for any data source (a device
 * would decode the file). Managed dialogs show and go as on a device.
 */
public final class AppHost
{
    /** Duration in milliseconds that MediaPlayer reports for every source. */
    public static final int TRACK_DURATION = 3000;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static final Map<Intent, Boolean> bindIntents = new IdentityHashMap<>();
    private static int startId;

    private AppHost()
    {
    }

    /**
     * Gives MediaPlayer a duration for every data source, and starts with a new
     * LocalBroadcastManager (a process-wide singleton), so screens an earlier test left behind
     * receive nothing.
     */
    public static void install()
    {
        try
        {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
    }

    /**
     * Destroys the running services and clears the static state the app keeps between screens.
     */
    public static void shutdown()
    {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        lastStartIds.clear();
        bound.clear();
        bindIntents.clear();
        Audio462338_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio462338_cache.dat", null);
    }

    /**
     * Returns the running instance of a service, creating it when none runs.
     */
    public static <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null)
        {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Whether an instance of the service runs.
     */
    public static boolean isRunning(Class<?> serviceClass)
    {
        return services.containsKey(serviceClass);
    }

    /**
     * Connects a bindService call to the real service's binder. Robolectric also lists the bind
     * intent among the started ones; pump passes over it.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class BindingContext extends ShadowContextImpl
    {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            Class<? extends Service> serviceClass = serviceClass(intent);
            bound.add(serviceClass);
            bindIntents.put(intent, Boolean.TRUE);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service(serviceClass).onBind(intent));
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Managed dialogs as Android runs them: showDialog prepares the dialog every time it shows
     * it, and removeDialog dismisses it. Robolectric's own version does neither.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Dialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Dialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper and hands every started intent to its service until nothing is left.
     */
    public static void pump()
    {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy)
        {
            shadowOf(Looper.getMainLooper()).idle();
            busy = retireStopped();

            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null)
            {
                if (bindIntents.remove(intent) != null)
                    continue;
                busy = true;
                Class<? extends Service> serviceClass = serviceClass(intent);
                Service service = service(serviceClass);
                lastStartIds.put(serviceClass, ++startId);
                service.onStartCommand(intent, 0, startId);
                retireStopped();
            }
        }
    }

    /**
     * Pumps until the condition holds, failing after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            pump();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Pumps until the playlist manager has done all it was sent (a screen's load, expand and save).
     */
    public static void settle()
    {
        waitFor("the playlist manager", () -> !isRunning(Audio462338_PlaylistManager.class));
    }

    // A service that called stopSelf() or stopSelf(id) for its latest start is destroyed, unless
    // it is bound.
    private static boolean retireStopped()
    {
        boolean retired = false;
        Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> it = services.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = lastStartIds.get(entry.getKey());
            boolean stopped = shadow.isStoppedBySelf() && (last == null
                    || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last
                    || (shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0));
            if (stopped && !bound.contains(entry.getKey()))
            {
                entry.getValue().destroy();
                it.remove();
                retired = true;
            }
        }
        return retired;
    }
}
