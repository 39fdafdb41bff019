/*
 * Derives a per-bitmap byte budget from the VM heap limit.
 */
package com.brirato.niceeyesfree;

/**
 * The memory budget for one decoded bitmap.
 */
public final class CacheSize {

    /**
     * A quarter of the heap that the VM may grow to, in bytes, capped at Integer.MAX_VALUE.
     */
    public static int getMaxCacheSize() {
        // maxMemory is a long; the cap keeps the cast to int from wrapping on very large heaps.
        return (int) Math.min(Runtime.getRuntime().maxMemory() / 4, Integer.MAX_VALUE);
    }
}
