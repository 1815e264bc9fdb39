package fr.fenvitec.livinghorizon.debug;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;

/**
 * How much is allocated in a watched tick, a debug-menu reading.
 *
 * <p>Allocation is not a cost you see in the frame times until it is one:
 * too much of it collects the garbage more often, and the pauses that come
 * with it are what make a frame rate uneven. The kilobytes per tick shown
 * are what the calling thread allocated between {@link #begin()} and
 * {@link #end(long)}, smoothed over the ticks.</p>
 *
 * <p>Read through {@link com.sun.management.ThreadMXBean}; on a JVM that
 * does not provide it the reading is quietly absent.</p>
 */
public final class Allocation {

    private Allocation() {
    }

    /** The bean, once checked for, null when there is nothing to read. */
    private static ThreadMXBean bean;

    /** Whether the bean was looked for yet: it is looked for only once. */
    private static boolean checked;

    /** Smoothed bytes allocated in a tick, -1 to show {@code no data}. */
    private static double perTick = -1.0;

    /** @return the bytes this thread has allocated so far, or -1 when not watched or not read. */
    public static long begin() {
        if (!ProfileHook.watched()) {
            return -1L;
        }
        try {
            // checked is set before the lookup, so a JVM without the bean is asked only once and
            // not on every tick.
            if (!checked) {
                checked = true;
                if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean sun
                        && sun.isThreadAllocatedMemorySupported()) {
                    bean = sun;
                }
            }
            // -1 here makes end(long) skip the reading, so perTick stays as it was.
            return bean == null ? -1L : bean.getCurrentThreadAllocatedBytes();
        } catch (Throwable ignored) {
            bean = null;
            return -1L;
        }
    }

    /** Finish a reading started by {@link #begin()}, smoothing it into {@link #kilobytesPerTick()}. */
    public static void end(long before) {
        // A -1 from begin() or a dropped bean leaves the average untouched.
        if (before < 0 || bean == null) {
            return;
        }
        try {
            // The first reading is taken as is; after that, an average of 100000 bytes and a tick
            // of 300000 give 100000*0.95 + 300000*0.05 = 110000.
            long used = bean.getCurrentThreadAllocatedBytes() - before;
            // A gentle average: one heavy tick should not jump the reading.
            perTick = perTick < 0 ? used : perTick * 0.95 + used * 0.05;
        } catch (Throwable ignored) {
            bean = null;
        }
    }

    /** @return kilobytes allocated in a tick, smoothed, -1 to show {@code no data}. */
    public static double kilobytesPerTick() {
        // The -1 marker passes through undivided.
        return perTick < 0 ? -1.0 : perTick / 1024.0;
    }
}
