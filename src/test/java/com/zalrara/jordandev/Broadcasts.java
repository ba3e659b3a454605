package com.zalrara.jordandev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records the local broadcasts of the given actions, and while waiting for one hands each service
 * that the code started to Robolectric, as Android would: one running instance a service.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();
    long timeoutMillis = 10000;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying the default category matches only if the filter lists that category
        // too; a broadcast with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * The first broadcast of any of the actions, waiting up to timeoutMillis for it.
     */
    Intent await(String... actions) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Broadcasts that arrived before this call count too. The same intent is returned
            // again on later calls until received is cleared.
            for (Intent intent : received) {
                if (Arrays.asList(actions).contains(intent.getAction())) {
                    return intent;
                }
            }
            // Checked after the scan, so a broadcast already received is returned even when the
            // deadline has passed.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + Arrays.toString(actions) + " among " + received);
            }
            // Services run first so that the broadcasts they post are delivered by the idle that
            // follows.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Hands each started service's intent to its running instance, created on first use.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only explicit intents work here: the class is taken from the component name.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // One instance per class is kept across calls, so later starts reach the same service,
            // as on a device.
            if (!running.containsKey(service)) {
                running.put(service, Robolectric.buildService(service).create());
            }
            // startId grows across all services, starting at 1.
            running.get(service).withIntent(intent).startCommand(0, ++startId);
        }
    }
}
