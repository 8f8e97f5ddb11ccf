package com.obrarix.gr.connect;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.obrarix.gr.connect.util.ImmersiveManager;
import com.obrarix.gr.connect.util.PopupState;
import com.obrarix.gr.grlib.GRLibService;
import com.obrarix.gr.grlib.SensitivitySettings;
import com.obrarix.gr.grlib.database.GRDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, and no more: every service the app starts
 * or stops is run as Android would run it (an IntentService's intents handled in order; a Service
 * created once, onStartCommand for each start, destroyed on stop), a live GRLibService is listed
 * as running, and the simulated clock runs the main looper and the heartbeat's looper.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId = 0;

    /**
     * The app's own classes are instrumented (robolectric.properties), so their clock is the
     * simulated one; it starts at today's date.
     */
    public AndroidHost() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Runs the service starts and stops the app has asked for, until none is left. */
    public void runServices() {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                stop(intent);
            }
            if ((intent = shadowApp.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
        }
    }

    /** Lets the given simulated time pass in steps of at most 100 ms, running what falls due. */
    public void runFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.idleMainLooper(Math.min(100, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
            idleHeartbeat();
            settle();
        }
    }

    /** Runs the main looper and the services until nothing is left to do now. */
    public void settle() {
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
                listRunning();
            }
            Service service = c.get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                c.withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void stop(Intent intent) {
        ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
        if (c != null) {
            c.destroy();
            listRunning();
        }
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void idleHeartbeat() {
        GRLibService heartbeat = service(GRLibService.class);
        if (heartbeat != null) {
            try {
                shadowOf((Looper) field(GRLibService.class, "looper").get(heartbeat)).idle();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Android starts each test's process afresh; Robolectric keeps one class loader, so the
     * app's process-wide singletons are cleared between tests.
     */
    public static void resetProcess() {
        try {
            field(GRDataManager.class, "instance").set(null, null);
            field(SensitivitySettings.class, "instance").set(null, null);
            field(PopupState.class, "instance").set(null, null);
            field(ImmersiveManager.class, "instance").set(null, null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
