package com.seltatro.utils.crash;

import com.seltatro.logger.Logger;

/**
 * Default uncaught-exception handler: reports the crash through Logger's workers, lets the subclass
 * act, then hands the throwable to the handler that was the default before it.
 */
public abstract class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        // Skipping every CrashHandler makes previous the first handler that is not a CrashHandler,
        // or null if there was none.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Installing again must not chain two reporters.
        while (current instanceof CrashHandler) {
            current = ((CrashHandler) current).previous;
        }
        previous = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Logger.crash(throwable);
            // onCrash runs only after the report, and its own failure is swallowed as well.
            onCrash();
        } catch (Throwable ignored) {
            // Reporting must not hide the crash itself.
        }
        // When previous is null, the throwable goes no further than this handler.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    protected abstract void onCrash();
}
