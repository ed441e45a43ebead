/*
 * Registers itself in the constructor with LocalBroadcastManager for the given actions and appends
 * every matching intent to received. Callers unregister it themselves. The static await polls a
 * condition while idling Robolectric's main looper, which delivers local broadcasts and
 * main-thread work. It fails the test after 20 seconds.
 */
package com.bralevio.pasrah;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: hears local broadcasts of the given actions, and waits for background work while
 * the main looper runs.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * A copy-on-write list, so tests can clear or remove entries and find can iterate while
     * onReceive appends, without a concurrent modification error.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category still match, since every category on an intent
        // must appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The first broadcast of that action, waited for. */
    Intent await(String action) {
        // find returns the first match in the list, so repeated calls give the same intent unless
        // received is cleared in between.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs queued main-looper tasks so posted broadcasts are delivered; the 5 ms sleep
            // gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
