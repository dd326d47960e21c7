package com.seltatro.logger;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static log facade: writes to android.util.Log and forwards errors and crashes to the registered
 * workers. A worker that fails is logged and skipped; it never breaks the caller.
 */
public final class Logger {

    private static final String TAG = "Logger";
    private static final List<LogWorker> workers = new ArrayList<LogWorker>();

    private Logger() {
    }

    /**
     * Adds a worker, replacing one already registered under the same name().
     */
    public static void register(LogWorker worker) {
        synchronized (workers) {
            for (int i = 0; i < workers.size(); i++) {
                // Replacing in place keeps the worker's position in the forwarding order.
                if (workers.get(i).name().equals(worker.name())) {
                    workers.set(i, worker);
                    return;
                }
            }
            workers.add(worker);
        }
    }

    /**
     * A snapshot, so workers run outside the lock and a register during forwarding cannot disturb
     * the loop.
     */
    private static LogWorker[] workers() {
        synchronized (workers) {
            return workers.toArray(new LogWorker[0]);
        }
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        String info = throwable == null ? "null" : throwable.getClass().getSimpleName();
        e(info, throwable);
    }

    public static void e(String info, Throwable throwable) {
        Log.e(TAG, info, throwable);
        // A null throwable goes to the local log only; workers are never called with null here.
        if (throwable == null) {
            return;
        }
        for (LogWorker w : workers()) {
            try {
                w.e(info, throwable);
            } catch (Exception ex) {
                Log.w(TAG, "log worker " + w.name() + " failed", ex);
            }
        }
    }

    public static void e(String info, String detail) {
        // Wrapping the text in an Exception gives workers a stack trace that includes this caller.
        e(info, new Exception(detail));
    }

    /**
     * Reports an uncaught throwable to every worker.
     */
    public static void crash(Throwable throwable) {
        // Unlike e, a null throwable is still forwarded to every worker.
        Log.e(TAG, "crash", throwable);
        for (LogWorker w : workers()) {
            try {
                w.crash(throwable);
            } catch (Exception ex) {
                Log.w(TAG, "log worker " + w.name() + " failed", ex);
            }
        }
    }
}
