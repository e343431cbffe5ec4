/*
 * Polls a condition while advancing the Robolectric main looper clock 20 ms per round and sleeping
 * 20 ms of real time. It gives up once the wall-clock deadline passes or on interrupt.
 */
package com.calvirio.commonlib.events;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Like Waits.until, but the main looper's clock runs too, so delayed posts (postDelayed) come due. */
final class Ticks {
    private Ticks() {
    }

    static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline, so even a zero wait tests it once.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
