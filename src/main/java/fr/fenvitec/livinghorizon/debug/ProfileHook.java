package fr.fenvitec.livinghorizon.debug;

import fr.fenvitec.livinghorizon.Profile;

import net.minecraft.client.Minecraft;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Links {@link Profile} to the game's {@link Profiler}: the sections show up
 * in the game's profiler, and the GPU timing of those that ask for it is
 * added.
 */
public final class ProfileHook implements Profile.Hook {
    private ProfileHook() {}

    public static void register() {
        Profile.hook(new ProfileHook());
    }

    /**
     * GPU timing is for deliberate measurements: on for ten seconds after the
     * statistics were last shown, off the rest of the time, so as to ask
     * nothing from the graphics card by default.
     */
    private static final long WATCH_NANOS = 10_000_000_000L;

    /**
     * Starts already expired, so nothing is watched until watch() is first called.
     */
    private static long watchedUntil = System.nanoTime() - WATCH_NANOS;

    /** The statistics were shown: measures for ten more seconds. */
    public static void watch() {
        watchedUntil = System.nanoTime() + WATCH_NANOS;
    }

    /** True while the ten seconds have not passed. */
    public static boolean watched() {
        // Compared by difference, because System.nanoTime values only mean something relative to
        // each other and may wrap.
        return System.nanoTime() - watchedUntil < 0L;
    }

    private static ProfilerFiller profiler() {
        return Profiler.get();
    }

    /**
     * The game's profiler belongs to the game thread: sections timed on other
     * threads stay out of it.
     */
    private static boolean onGameThread() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft != null && minecraft.isSameThread();
    }

    @Override
    public void begin(Profile.Section section) {
        // Both begin and end run this check, so a section has to begin and end on the same thread
        // for the profiler to stay balanced.
        if (!onGameThread()) {
            return;
        }

        // The profiler push comes before the GPU query, and end() undoes the two in reverse order,
        // which keeps both nestings aligned.
        profiler().push(section.profilerName());
        if (section.gpu()) {
            GpuTimer.begin(section);
        }
    }

    @Override
    public void end(Profile.Section section) {
        if (!onGameThread()) {
            return;
        }

        if (section.gpu()) {
            GpuTimer.end(section);
        }

        profiler().pop();
    }

    @Override
    public void frame() {
        // the readings of the previous frames: once per frame, outside of any section
        GpuTimer.collect();
    }
}
