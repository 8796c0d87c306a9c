// Stand-in for the soaas common component: only what owl2soml calls.
package com.zenvatra.soaas.common.concurrent;

/**
 * Measures the time elapsed since it was started.
 */
public final class Timer {
    private final long start;

    private Timer(long start) {
        this.start = start;
    }

    public static Timer start() {
        return new Timer(System.nanoTime());
    }

    /** The milliseconds since the start. */
    public long getDuration() {
        return (System.nanoTime() - start) / 1_000_000;
    }
}
