package com.seltatro.logger;

/**
 * A destination Logger forwards to besides android.util.Log. Logger keeps one worker per name();
 * every level does nothing unless a worker overrides it.
 */
public class LogWorker {

    /**
     * Logger keys workers by this name, so by default a second instance of the same class replaces
     * the first.
     */
    public String name() {
        return getClass().getName();
    }

    public void e(String info, Throwable throwable) {
    }

    public void v(String event, String info) {
    }

    public void crash(Throwable throwable) {
    }

    public void crash(String info) {
    }

    public void flush() {
    }
}
