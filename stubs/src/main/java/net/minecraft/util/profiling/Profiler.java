package net.minecraft.util.profiling;

/** Stand-in for the game's Profiler: gives each thread its profiler. Not the game's code. */
public final class Profiler {
    private static final ThreadLocal<ActiveProfiler> ACTIVE = ThreadLocal.withInitial(ActiveProfiler::new);

    private Profiler() {}

    /** This thread's profiler, an {@link ActiveProfiler}. */
    public static ProfilerFiller get() {
        return ACTIVE.get();
    }
}
