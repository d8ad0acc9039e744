/*
 * Plays the system's part for Robolectric tests. It keeps one ServiceController per service class
 * name and calls onStartCommand on it with a start id that grows across all services. It also
 * records launched activities so that shutdown can destroy them along with the services.
 * Robolectric only records startService intents, so runUntil idles the main looper and then starts
 * each queued intent itself until a condition holds. Static helpers pick a free port and run a
 * local radio server process.
 */
package com.briroza.freeresso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part in tests: starts the services that the app asks for, as Android does, and waits. */
final class Host {
    /**
     * Keyed by class name, so every intent for the same class reaches one instance, as with a
     * running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Shared by all services, so the first start gets id 1 and the second gets 2, even for
     * different classes.
     */
    private int startId;

    /** Runs the main looper and the started services until done holds; false after ten seconds. */
    boolean runUntil(BooleanSupplier done) {
        // The body runs at least once, so a condition that already holds returns after one idle
        // pass.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            // Drains every queued start. Services started here may queue more, and the next pass
            // picks those up.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) start(intent);
            if (done.getAsBoolean()) return true;
            // Sleeping 20 ms lets download and server threads make progress between passes.
            sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                // Built with the first intent and only created; onStartCommand is called below,
                // also for later intents. A missing class fails the test through AssertionError.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        service.get().onStartCommand(intent, 0, ++startId);
        return (T) service.get();
    }

    /** Creates, starts and resumes the activity, as Android does for the intent. */
    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Destroys the activities and services it started, so that none outlives its test. */
    void shutdown() {
        // Activities go through pause, stop and destroy before the services are destroyed.
        for (ActivityController<? extends Activity> activity : activities) activity.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    static void sleep(long millisecs) {
        try {
            Thread.sleep(millisecs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static int freePort() throws Exception {
        // Binds port 0 and returns the port the system chose; the socket closes on return so that
        // the caller can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the radio stand-in of stubs/ and waits until it listens. */
    static Process startRadio(int port, String streamTitle) throws Exception {
        // Runs the java of the running JVM on a source file, and discards the process output.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process radio = new ProcessBuilder(java, "stubs/RadioServer.java", String.valueOf(port), streamTitle)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // A successful connection shows that the server listens. The loop retries every 100 ms
            // for up to 30 seconds, then kills the process and fails.
            try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
                return radio;
            } catch (java.io.IOException e) {
                sleep(100);
            }
        }
        radio.destroy();
        throw new AssertionError("the radio stand-in did not start");
    }
}
