package com.seltatro.ruulaitv.center;

/**
 * Calls onHeartBeating every INTERVAL ms on the thread that runs it, the first time one interval
 * after the start. Interrupting the thread ends the loop.
 */
public abstract class HeartBeat implements Runnable {
    private static final long INTERVAL = 5000;

    public abstract void onHeartBeating();

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(INTERVAL);
                onHeartBeating();
            }
        } catch (InterruptedException e) {
            // Throwing cleared the interrupt flag. Setting it again lets the thread's owner still
            // see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
