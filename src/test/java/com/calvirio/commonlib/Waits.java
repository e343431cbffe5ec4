package com.calvirio.commonlib;

import com.calvirio.commonlib.util.TenvisApiHttpUtil;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/** Lets the stand-ins' threads post to the main looper until a condition holds (or the time is up). */
public final class Waits {
    private Waits() {
    }

    public static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Waits until every call made through TenvisApiHttpUtil's pool so far has been answered and its answer run on
     * the main thread. The pool's queue is empty, and after that every pool thread is parked in the pool waiting
     * for work: a thread that has taken a call is not parked there again until the call has ended.
     */
    public static boolean http(long millis) {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(TenvisApiHttpUtil.class, "threadPoolExecutor");
        return until(() -> {
            if (!pool.getQueue().isEmpty()) return false;
            for (Thread t : threads(pool)) {
                StackTraceElement[] stack = t.getStackTrace();
                boolean parked = stack.length > 0 && stack[0].getMethodName().equals("park");
                boolean inPool = false;
                for (StackTraceElement e : stack) inPool |= e.getMethodName().equals("getTask");
                if (!parked || !inPool) return false;
            }
            ShadowLooper.idleMainLooper();
            return true;
        }, millis);
    }

    private static List<Thread> threads(ThreadPoolExecutor pool) {
        ReentrantLock lock = ReflectionHelpers.getField(pool, "mainLock");
        List<Thread> threads = new ArrayList<>();
        lock.lock();
        try {
            for (Object worker : (Collection<?>) ReflectionHelpers.getField(pool, "workers")) {
                threads.add(ReflectionHelpers.getField(worker, "thread"));
            }
        } finally {
            lock.unlock();
        }
        return threads;
    }
}
