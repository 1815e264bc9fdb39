package fr.fenvitec.livinghorizon;

import java.util.Arrays;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Measures how long the mod's stages take, on the CPU and, through an optional hook, on the GPU.
 */
public final class Profile {
    /**
     * How long a stage remembers its worst reading, so one spike does not stay the worst for the
     * rest of the session.
     */
    private static final long WINDOW_SECONDS = 5;

    /**
     * Volatile so a hook set on one thread is seen by the timing threads without locking. Callers
     * read it once into a local, so the null check and the call use the same hook.
     */
    private static volatile @Nullable Hook hook;

    /** Every stage the mod measures, named the way the profile names it. */
    public enum Section {
        TICK_MOBS_FOLLOW("tickMobsFollow"),
        TICK_MOBS_CHOOSE("tickMobsChoose"),
        TICK_MOBS_BUILD("tickMobsBuild"),
        TICK_MOBS_GROUND("tickMobsGround"),
        TICK_MOBS_MOTION("tickMobsMotion"),
        TICK_RESTING("tickResting"),
        TICK_AMBIENCE("tickAmbience"),
        TICK_OCCLUSION("tickOcclusion"),
        EXTRACT("extract"),
        /**
         * The true flag marks stages that the hook also times on the GPU.
         */
        DEPTH_BEFORE("depthBefore", true),
        DEPTH_AFTER("depthAfter", true),
        DEPTH_BEFORE_TRANSLUCENT("depthBeforeTranslucent", true),
        DEPTH_AFTER_TRANSLUCENT("depthAfterTranslucent", true),
        DEPTH_BEFORE_FADE("depthBeforeFade", true),
        DEPTH_AFTER_FADE("depthAfterFade", true),
        OCCLUSION_RUN("occlusionRun", true),
        OCCLUSION_COLLECT("occlusionCollect"),
        BAKE("bake", true),
        BAKE_READ_BACK("bakeReadBack"),
        BAKE_STORE("bakeStore"),
        SUBMIT_BIRDS("submitBirds"),
        SUBMIT_IMPOSTORS("submitImpostors"),
        SAVE_MOBS("saveMobs"),
        SAVE_RESTING("saveResting"),
        SAVE_POSITIONS("savePositions"),
        PUBLISH("publish");

        private final String id;
        private final String profilerName;

        /** Whether the stage is also timed on the GPU. */
        private final boolean gpu;

        private final Stat cpuStat = new Stat();
        private final Stat gpuStat = new Stat();

        Section(final String id) {
            this(id, false);
        }

        Section(final String id, final boolean gpu) {
            this.id = id;
            this.profilerName = "livinghorizon:" + id;
            this.gpu = gpu;
        }

        public String id() {
            return this.id;
        }

        public boolean gpu() {
            return this.gpu;
        }

        public String profilerName() {
            return this.profilerName;
        }

        public Stat cpu() {
            return this.cpuStat;
        }

        public Stat gpuTime() {
            return this.gpuStat;
        }

        /** The translation key of the stage's name. */
        public String langKey() {
            return "livinghorizon.profile." + this.id;
        }
    }

    /** Extra timing around each stage, such as on the GPU. */
    public interface Hook {
        void begin(Section section);

        void end(Section section);

        /** Called once per frame. */
        void frame();
    }

    /** The figures gathered for one stage. */
    public static final class Stat {
        /** Weight the running average keeps on each new reading. */
        private static final double SMOOTHING = 0.95;

        /**
         * A ring of one slot per second: second s goes in slot s mod WINDOW_SECONDS.
         */
        private final long[] worst = new long[(int) WINDOW_SECONDS];

        /**
         * Which second each slot currently holds, so stale slots can be recognised.
         */
        private final long[] worstSecond = new long[(int) WINDOW_SECONDS];

        private long last;

        private long bytes = -1;

        private long calls;

        /** Of the current frame, counting while it is still in it. */
        private long thisFrame;

        /** Of the last frame to end. */
        private long perFrame;

        private long at;

        private double average;

        private boolean seen;

        public synchronized void record(final long nanos, final long bytesNow, final long now) {
            this.last = nanos;
            if (bytesNow >= 0) {
                this.bytes = bytesNow;
            }
            // The first reading seeds the average. After that the old average keeps 0.95 and the
            // new reading gets 0.05; for example, 10 ms followed by a 20 ms reading gives 10.5 ms.
            this.average = this.seen ? this.average * SMOOTHING + nanos * (1.0 - SMOOTHING) : nanos;
            this.seen = true;
            this.calls++;
            this.thisFrame++;
            this.at = now;

            // floorDiv and floorMod keep the slot in 0..4 even when nanoTime is negative, since
            // its origin is arbitrary.
            final long second = Math.floorDiv(now, 1_000_000_000L);
            final int slot = (int) Math.floorMod(second, WINDOW_SECONDS);
            // A slot still holding an older second is cleared before the max is taken. For
            // example, at second 12, slot 2 may still hold second 7's worst, and that value is
            // dropped.
            if (this.worstSecond[slot] != second) {
                this.worstSecond[slot] = second;
                this.worst[slot] = 0;
            }
            this.worst[slot] = Math.max(this.worst[slot], nanos);
        }

        /** Closes the frame's count. */
        synchronized void frame() {
            this.perFrame = this.thisFrame;
            this.thisFrame = 0;
        }

        public synchronized boolean seen() {
            return this.seen;
        }

        /** What the last one took, in nanoseconds. */
        public synchronized long last() {
            return this.last;
        }

        /** How long the stage takes, as an exponential moving average. */
        public synchronized double average() {
            return this.average;
        }

        /** The worst reading within the last {@link #WINDOW_SECONDS} seconds. */
        public synchronized long worst(final long now) {
            final long second = Math.floorDiv(now, 1_000_000_000L);
            long max = 0;
            for (int i = 0; i < this.worst.length; i++) {
                // Only slots from the last WINDOW_SECONDS seconds count; at second 12 that means
                // seconds 8 to 12.
                if (second - this.worstSecond[i] < WINDOW_SECONDS) {
                    max = Math.max(max, this.worst[i]);
                }
            }
            return max;
        }

        /** How many times the stage has run. */
        public synchronized long calls() {
            return this.calls;
        }

        /** Seconds since it last ran. Zero if it never has. */
        public synchronized long idleSeconds(final long now) {
            // Clamped so a timestamp ahead of now reads as zero idle seconds, not a negative
            // count.
            return this.seen ? Math.max(0, now - this.at) / 1_000_000_000L : 0;
        }

        /** How many times it ran in the last frame to end. */
        public synchronized long perFrame() {
            return this.perFrame;
        }

        /** The byte count last reported for it. -1 if none has been. */
        public synchronized long bytes() {
            return this.bytes;
        }

        public synchronized void reset() {
            Arrays.fill(this.worst, 0);
            Arrays.fill(this.worstSecond, 0);
            this.last = 0;
            this.bytes = -1;
            this.at = 0;
            this.thisFrame = 0;
            this.perFrame = 0;
            this.calls = 0;
            this.average = 0;
            this.seen = false;
        }
    }

    private Profile() {
    }

    public static void hook(@Nullable final Hook set) {
        hook = set;
    }

    /** Starts timing a stage; returns the start time to pass to {@link #end(Section, long)}. */
    public static long begin(final Section section) {
        final Hook current = hook;
        if (current != null) {
            current.begin(section);
        }
        // The start time is taken after the hook runs, so the hook's own cost stays out of the CPU
        // reading.
        return System.nanoTime();
    }

    /** Stops timing a stage started with {@link #begin(Section)}. */
    public static void end(final Section section, final long started) {
        end(section, started, -1L);
    }

    /** Like the other {@code end}, also recording a byte count for the stage, see {@link Stat#bytes()}. */
    public static void end(final Section section, final long started, final long bytes) {
        // The elapsed time is taken before the hook's end for the same reason.
        final long nanos = System.nanoTime() - started;
        final Hook current = hook;
        if (current != null) {
            current.end(section);
        }
        section.cpu().record(nanos, bytes, System.nanoTime());
    }

    /** Records a CPU time measured elsewhere. */
    public static void record(final Section section, final long nanos) {
        section.cpu().record(nanos, -1L, System.nanoTime());
    }

    public static void recordGpu(final Section section, final long nanos) {
        section.gpuTime().record(nanos, -1L, System.nanoTime());
    }

    /** A frame has passed: closes every stage's frame count, then tells the hook. */
    public static void frame() {
        for (final Section section : Section.values()) {
            // Only the CPU stats have their frame counts closed here.
            section.cpu().frame();
        }

        final Hook current = hook;
        if (current != null) {
            current.frame();
        }
    }

    /** Formats the given length in milliseconds. */
    public static String millis(final double nanos) {
        // Locale.ROOT keeps the decimal point a '.', so 1_234_567 ns formats as "1.23".
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.);
    }
}
