package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric, which records startService calls but starts
 * nothing: each started service is created once and handed its intents, and destroyed when it
 * stops itself; the main looper runs while worker threads do their work on their own threads
 * (they are not waited for, so a worker may block, e.g. on a held download, without blocking the
 * test).
 */
final class AndroidHost {
    private static final long TIMEOUT_MILLIS = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();

    AndroidHost() {
        // LocalBroadcastManager is a static singleton that outlives a test: no receiver of an
        // earlier test, such as an activity it launched, may answer this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Runs the app until the condition holds; fails after a timeout.
     */
    void runUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TIMEOUT_MILLIS * 1000000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One round: the main looper runs, every started service gets its intent, and services that
     * stopped themselves are destroyed; one whose worker is paused (shadowOf(workerOf(service))
     * .pause()) stands for one still busy and is kept.
     */
    void step() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        running.values().removeIf(controller -> {
            Looper worker = workerOf(controller.get());
            if (worker != null && shadowOf(worker).isPaused()) {
                return false;
            }
            ShadowService shadow = shadowOf(controller.get());
            int id = shadow.getStopSelfId();
            if (shadow.isStoppedBySelf() && (id == -1 || id == startIds.get(controller.get().getClass()))) {
                controller.destroy();
                return true;
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The running instance of a service, created as Android creates it when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type, new Intent(app, type)).get();
    }

    IBinder bind(Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        return controller(type, intent).get().onBind(intent);
    }

    /**
     * The worker looper of an IntentService, else null.
     */
    static Looper workerOf(Service service) {
        return (service instanceof IntentService) ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
    }

    private void start(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = controller(type, intent);
        int id = startIds.merge(type, 1, Integer::sum);
        ShadowService shadow = shadowOf(controller.get());
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        ReflectionHelpers.setField(shadow, "stopSelfId", -1);
        controller.withIntent(intent).startCommand(0, id);
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        return controller;
    }
}
