package fr.fenvitec.livinghorizon.debug;

import fr.fenvitec.livinghorizon.Profile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

/**
 * The metrics of {@link Profile} in lines that can be put on the F3 screen.
 * Asking for them calls {@code ProfileHook.watch()}: the GPU timing of the
 * sections only works for the ten seconds which follow.
 *
 * The texts of the lines are translated, under the keys
 * {@code livinghorizon.debug.hud.*}.
 */
public final class ProfileLines {
    /**
     * Sections whose line also shows a per-frame count.
     */
    private static final Set<Profile.Section> COUNTED =
            EnumSet.of(Profile.Section.BAKE, Profile.Section.BAKE_READ_BACK, Profile.Section.BAKE_STORE);

    /** Beyond this idleness, the reading is no longer of the moment. */
    private static final long IDLE_SECONDS = 5L;
    /** Worst times from which a section's line is marked slow, then very slow. */
    private static final double SLOW_NANOS = 2_000_000d;
    /**
     * 2,000,000 ns is 2 ms, and 8,000,000 ns is 8 ms.
     */
    private static final double VERY_SLOW_NANOS = 8_000_000d;

    /** A line of the reading and its degree of gravity. */
    public record Line(String content, int severity) {}

    private ProfileLines() {}

    /** The F3 screen lines, in the order of the sections. */
    public static List<Line> lines() {
        // showing the lines keeps the GPU timing on for the next ten seconds
        ProfileHook.watch();
        long now = System.nanoTime();
        List<Line> lines = new ArrayList<>();
        for (Profile.Section section : Profile.Section.values()) {
            Profile.Stat cpu = section.cpu();
            // A section that has never been timed gets no line.
            if (!cpu.seen()) {
                continue;
            }

            long worst = cpu.worst(now);
            StringBuilder text = new StringBuilder(I18n.get("livinghorizon.debug.hud.section",
                    I18n.get(section.langKey()),
                    Profile.millis(cpu.last()), Profile.millis(cpu.average()), Profile.millis(worst)));
            Profile.Stat gpu = section.gpuTime();
            if (section.gpu() && gpu.seen() && gpu.idleSeconds(now) < IDLE_SECONDS) {
                // the GPU time only while it is fresh
                text.append(I18n.get("livinghorizon.debug.hud.sectionGpu",
                        Profile.millis(gpu.last()), Profile.millis(gpu.worst(now))));
            }

            if (COUNTED.contains(section)) {
                text.append(I18n.get("livinghorizon.debug.hud.sectionCount", String.valueOf(cpu.perFrame())));
            }

            long idle = cpu.idleSeconds(now);
            if (idle >= IDLE_SECONDS) {
                text.append(I18n.get("livinghorizon.debug.hud.sectionIdle", String.valueOf(idle)));
            }

            // A size is added only when bytes() is 0 or more. 1536 bytes shows as "1.5" (KiB), and
            // Locale.ROOT keeps the dot whatever the game language.
            if (cpu.bytes() >= 0) {
                text.append(I18n.get("livinghorizon.debug.hud.sectionBytes",
                        String.format(Locale.ROOT, "%.1f", cpu.bytes() / 1024.0)));
            }

            // Severity follows the worst time: under 2 ms gives 0, 3 ms gives 1, 8 ms or more
            // gives 2.
            lines.add(new Line(text.toString(),
                    worst >= VERY_SLOW_NANOS ? 2 : worst >= SLOW_NANOS ? 1 : 0));
        }

        double allocated = Allocation.kilobytesPerTick();
        // A negative value leaves the allocation line out.
        if (allocated >= 0) {
            lines.add(new Line(I18n.get("livinghorizon.debug.hud.alloc",
                    String.format(Locale.ROOT, "%.1f", allocated)), 0));
        }

        return lines;
    }
}
