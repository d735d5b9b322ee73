/*
 * Static helpers that every test calls in place of Robolectric's defaults. setUp describes media,
 * mounts storage and wires bindService to the real services; service and controller keep one
 * created ServiceController per service class for the current Application; deliver pushes started
 * intents into those controllers on the main looper. until alternates delivery with short sleeps
 * so that background download and playlist threads can finish, and settle and start build on it.
 * The static state is reset whenever Robolectric creates a new Application.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part that Android does on a device and Robolectric leaves to its user: it hands each
 * started service intent to the real service class, connects bindService to the app's bound
 * services, describes media to Robolectric's MediaPlayer and mounts external storage, and waits
 * while the playlist manager works in the background. Its
 * ManagedDialogs shadow (named in robolectric.properties) lets Android run managed dialogs.
 */
public final class Host {

    static final int DURATION_MS = 5000;

    /**
     * Robolectric's ShadowActivity keeps managed dialogs in a map of its own: removeDialog leaves the
     * dialog on screen and nothing is saved across recreation. This hands them to Android's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected void showDialog(int id) {
            // The one-argument form goes through the two-argument one with no args bundle.
            reflector(Real.class, realActivity).showDialog(id, null);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * One controller per service class, so every test step and every bindService reach the same
     * instance.
     */
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private static Application application;
    /**
     * Increases with every delivered intent, so each startCommand gets a new start id.
     */
    private static int startId;

    private Host() {
    }

    static void setUp() {
        // Every data source, cached file or stream, is described as DURATION_MS long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        // Mounted storage makes StorageUtil's checks pass, so downloads can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow answers bindService per intent, so each action used for binding is registered
        // separately.
        bind("com.torvevio.najwa.farouq.app.ma.audio.action.START", AudioService.class);
        bind("com.torvevio.najwa.farouq.app.ma.audio.action.PLAY", AudioService.class);
        bind("com.torvevio.najwa.farouq.app.ma.AudioCache.action.START", AudioCacheService.class);
    }

    private static void bind(String action, Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        // onBind is called once here on the shared instance, so bound clients get that instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** The one live instance of a service class in this application, created on first use. */
    static <T extends Service> T service(Class<T> cls) {
        return controller(cls).get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> ServiceController<T> controller(Class<T> cls) {
        // A new Application means a new test, so the controllers of the previous test are dropped,
        // not reused.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        ServiceController<T> controller = (ServiceController<T>) services.get(cls);
        if (controller == null) {
            // create runs onCreate once, and later deliveries only start commands on the same
            // instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /** Delivers every started service intent to its service, until none is left. */
    @SuppressWarnings("unchecked")
    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs posted main-thread work that may start more services.
        shadowMainLooper().idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls
                        = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                controller(cls).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each command lets posted work start further services, which this loop
            // then delivers too.
            shadowMainLooper().idle();
        }
    }

    /**
     * The broadcasts sent so far, copied under the lock of Robolectric's synchronized list, since
     * the services' background threads go on adding to it.
     */
    static List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
    }

    /** Runs the host until the condition holds or the time is up; background threads go on meanwhile. */
    static boolean until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Delivering on every pass also runs services that background threads have started.
            deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is tested before the clock, so a pass that finds it true right at the
            // deadline still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives the condition one last check.
                Thread.currentThread().interrupt();
                return condition.getAsBoolean();
            }
        }
    }

    static void settle() {
        // A condition that never holds makes this run the host for 300 ms, delivering whatever
        // background threads start.
        until(() -> false, 300);
    }

    static ActivityController<Audio225252> start() {
        setUp();
        // setup runs the activity through create, start and resume, and the calls below then wait
        // for its playlist and a further 300 ms.
        ActivityController<Audio225252> controller = Robolectric.buildActivity(Audio225252.class).setup();
        shown(controller.get());
        settle();
        return controller;
    }

    /** Runs the host until the screen shows the playlist that the playlist manager loads or expands. */
    static boolean shown(Audio225252 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The adapter is set only once a playlist exists, and the count check also waits for it to
        // hold items.
        return until(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0), 5000);
    }
}
