/*
 * Test helper that collects the app's local broadcasts of chosen actions, in arrival order, and
 * lets a test wait for one. `register` builds the filter and attaches a new receiver, and
 * `unregister` must undo it after the test. Delivery happens only while the main looper idles, so
 * `take` goes through `await`, which keeps idling and polling. `find` first checks for a match and
 * then removes it.
 */
package com.rennelin.lagubestmalaysia90;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records the app's local broadcasts of the given actions, which arrive as the main looper idles.
 */
class Broadcasts extends BroadcastReceiver {
    /**
     * Kept in arrival order, so `find` returns the oldest intent of an action and repeated takes
     * come out oldest first.
     */
    private final List<Intent> received = new ArrayList<>();

    static Broadcasts register(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if each of its categories is in the filter, so this also lets
        // intents that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    void unregister() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    // Idles the main looper, while other threads work, until condition holds.
    static void await(BooleanSupplier condition) {
        // The ten-second limit is checked only after the condition fails, so a condition that
        // holds on the last pass still returns.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                // The short pause gives worker threads time to progress before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Waits for the next broadcast of action and takes it.
    Intent take(String action) {
        // The wait only looks and leaves the intent in place; it is removed once afterwards, and
        // broadcasts of other actions are never consumed.
        await(() -> find(action, false) != null);
        return find(action, true);
    }

    /**
     * Returns the earliest intent whose action is exactly equal, or null if none. It removes the
     * match through the iterator only when `remove` is set.
     */
    private Intent find(String action, boolean remove) {
        for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            if (action.equals(intent.getAction())) {
                if (remove) {
                    it.remove();
                }
                return intent;
            }
        }
        return null;
    }
}
