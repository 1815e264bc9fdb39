package fr.fenvitec.livinghorizon.debug;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.QualityPreset;
import fr.fenvitec.livinghorizon.Stats;
import fr.fenvitec.livinghorizon.compat.FarDepth;
import fr.fenvitec.livinghorizon.compat.OcclusionQueries;
import fr.fenvitec.livinghorizon.platform.Platform;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.impostor.PolygonStats;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL11C;

/**
 * The built-in benchmark: runs a series of phases, each with different
 * settings of the mod, measures the frames from the same point of view,
 * and writes one report.
 *
 * <p>The report lists the frame times of each phase, their cost over the
 * phases with the mod off, what the mod did at the end of each phase, the
 * state of the occlusion queries and the far terrain depth, and the
 * player's own settings.</p>
 */
public final class Benchmark {

    /** Seconds to settle after the rendering changed, before measuring. */
    private static final double SETTLE = 4;

    /** Seconds to settle in the first phase, the warm-up. */
    private static final double SETTLE_FIRST = 20;

    /**
     * Seconds measured per phase; start and duration clamp any request into
     * MIN_SECONDS..MAX_SECONDS.
     */
    public static final int DEFAULT_SECONDS = 8;
    public static final int MIN_SECONDS = 3;
    public static final int MAX_SECONDS = 60;

    /** Blocks the player may move and still count as the same point of view. */
    private static final double MOVE = 0.05;

    /** Degrees the view may turn and still count as the same one. */
    private static final double TURN = 0.5;

    /** One phase: its settings, and whether it is measured. */
    private record Phase(String id, String what, Consumer<FarConfig> setup, boolean measured) {

        Phase(String id, String what, Consumer<FarConfig> setup) {
            this(id, what, setup, true);
        }

        /**
         * Every phase whose id starts with "off" ("off", "off-middle", "off-again") feeds the
         * baseline in report(), so renaming one moves it in or out.
         */
        boolean off() {
            return id.startsWith("off");
        }
    }

    /** One phase, measured. */
    private record Result(Phase phase, long[] frames, String tickMillis, String extractMillis,
                          int drawn, int skipped, int shown, int live, int models, int impostors,
                          int polygons, int flyers, String queries, String farDepth,
                          boolean moved, boolean screen) {

        /**
         * Frame times are in nanoseconds, so 2_000_000_000 in total is 2 s.
         */
        double seconds() {
            long total = 0;
            for (long frame : frames) total += frame;
            return total / 1e9;
        }

        double fps() {
            return frames.length == 0 ? 0 : frames.length / seconds();
        }

        double averageMillis() {
            return frames.length == 0 ? 0 : seconds() * 1000 / frames.length;
        }

        /** The frame time at the given fraction of the sorted frames, 0.99 is the 99th percentile. */
        double percentileMillis(double fraction) {
            if (frames.length == 0) return 0;
            long[] sorted = frames.clone();
            Arrays.sort(sorted);
            return sorted[Math.min(sorted.length - 1, (int) Math.floor(fraction * sorted.length))] / 1e6;
        }

        /**
         * The 1% low FPS: how fast the slowest hundredth of the frames came
         * around. The average hides the stutter the eye reads off, two phases
         * with the same average fps can feel entirely different.
         */
        double lowFps() {
            if (frames.length == 0) return 0;
            long[] sorted = frames.clone();
            Arrays.sort(sorted);
            // 250 frames average the 2 slowest; under 200 frames it is the single slowest, so a
            // short phase never divides by zero frames.
            int count = Math.max(1, sorted.length / 100);
            long total = 0;
            for (int i = sorted.length - count; i < sorted.length; i++) total += sorted[i];
            // Two slow frames totalling 40 ms give 2 / 0.04 = 50 fps.
            return count / (total / 1e9);
        }
    }

    private static @Nullable List<Phase> phases;
    private static final List<Result> RESULTS = new ArrayList<>();
    private static int index;
    private static double measureSeconds;
    private static long phaseStart;
    private static long lastFrame;
    private static long lastOverlay;
    private static boolean measuring;
    private static boolean moved;
    private static boolean screen;
    /**
     * The buffer is reused by every phase and doubled when full; result() copies out only the
     * filled part.
     */
    private static long[] frames = new long[4096];
    private static int frameCount;
    private static double startX, startY, startZ, startYaw, startPitch;
    private static @Nullable FarConfig saved;
    private static int savedFramerate;
    private static boolean savedVsync;
    private static int savedRenderDistance;
    private static double savedEntityDistance;
    private static int savedFov;
    /** Whether the run is in the benchmark world, with its fixed spot, crowd and view settings. */
    private static boolean fixedScene;
    /** The player's inactivity frame limit, restored after the run. */
    private static InactivityFpsLimit savedInactivity;

    private Benchmark() {
    }

    public static boolean running() {
        return phases != null;
    }

    public static boolean start(Minecraft minecraft, int seconds) {
        var player = minecraft.player;
        // Refuses a second run, and a start without a character or a world.
        if (running() || player == null || minecraft.level == null) return false;
        // A request of 100 s becomes 60, one of 1 s becomes 3.
        measureSeconds = Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
        // Taken before any phase touches the config; every phase starts from this copy, and
        // restore puts it back.
        saved = copy(FarConfig.get());
        phases = phases();
        RESULTS.clear();
        // next() increments first, so the run starts on phase 0, the warm-up.
        index = -1;
        notePose(player);
        fixedScene = BenchmarkWorld.isIn(minecraft);
        // These three are saved in every run but set back only when fixedScene is true, since only
        // then are they changed.
        savedRenderDistance = minecraft.options.renderDistance().get();
        savedEntityDistance = minecraft.options.entityDistanceScaling().get();
        savedFov = minecraft.options.fov().get();
        if (fixedScene) {
            BenchmarkWorld.toSpot(minecraft);
            minecraft.options.renderDistance().set(BenchmarkWorld.RENDER_DISTANCE);
            minecraft.options.entityDistanceScaling().set(1.0);
            minecraft.options.fov().set(70);
            BenchmarkWorld.placeCrowd(minecraft);
        }
        savedFramerate = minecraft.options.framerateLimit().get();
        savedVsync = minecraft.options.enableVsync().get();
        // A fixed limit of 260 and no vsync, so the frame times show the work rather than the wait
        // for the display.
        minecraft.options.framerateLimit().set(260);
        minecraft.options.enableVsync().set(false);
        // Keep the frame rate up while the window is not focused.
        savedInactivity = minecraft.options.inactivityFpsLimit().get();
        minecraft.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
        next(minecraft);
        return true;
    }

    /** How long a benchmark of that many seconds per phase takes, in seconds. */
    public static int duration(int seconds) {
        double per = SETTLE + Math.max(MIN_SECONDS, Math.min(MAX_SECONDS, seconds));
        // The warm-up is not measured, so it counts only its SETTLE_FIRST; with 8 s and 15 phases
        // that is 14 * 12 + 20 = 188 s.
        return (int) Math.ceil((phases().size() - 1) * per + SETTLE_FIRST);
    }

    public static void stop(Minecraft minecraft) {
        if (!running()) return;
        restore(minecraft);
        say(minecraft, Component.translatable("livinghorizon.benchmark.stopped"));
    }

    /** Called every frame while a benchmark runs. */
    public static void frame(Minecraft minecraft) {
        if (!running()) return;
        var player = minecraft.player;
        // A pause stops the run without a report; restore still sets every setting back.
        if (player == null || minecraft.level == null || minecraft.isPaused()) {
            // The character or the world went away, or the game paused: there is nothing to measure anymore.
            restore(minecraft);
            say(minecraft, Component.translatable("livinghorizon.benchmark.aborted"));
            return;
        }
        long now = System.nanoTime();
        double elapsed = (now - phaseStart) / 1e9;
        // Index 0 is the warm-up, the only phase with the long settle.
        double settle = index == 0 ? SETTLE_FIRST : SETTLE;

        // The progress line is refreshed at most once a second.
        if (now - lastOverlay > 1_000_000_000L) {
            lastOverlay = now;
            overlay(minecraft, progress());
        }

        if (!measuring) {
            if (elapsed < settle) return;
            // An unmeasured phase ends as soon as it has settled.
            if (!phases.get(index).measured) {
                next(minecraft);
                return;
            }
            measuring = true;
            frameCount = 0;
            // The first interval is counted from the end of settling, not from the phase start.
            lastFrame = now;
            return;
        }

        if (frameCount == frames.length) {
            frames = Arrays.copyOf(frames, frames.length * 2);
        }
        // Each entry is the time between two calls, one frame.
        frames[frameCount++] = now - lastFrame;
        lastFrame = now;

        // Moving or turning does not stop the phase; it only marks the result, and the report
        // notes it.
        if (Math.abs(player.getX() - startX) > MOVE || Math.abs(player.getY() - startY) > MOVE
            || Math.abs(player.getZ() - startZ) > MOVE
            || Math.abs(player.getYRot() - startYaw) > TURN || Math.abs(player.getXRot() - startPitch) > TURN) {
            moved = true;
        }
        if (minecraft.gui.screen() != null) screen = true;

        // The phase ends settle + measureSeconds after phaseStart, however many frames that held.
        if (elapsed >= settle + measureSeconds) {
            RESULTS.add(result());
            next(minecraft);
        }
    }

    /** Sets up the next phase, or finishes when there are none left. */
    private static void next(Minecraft minecraft) {
        var list = phases;
        if (list == null) return;
        index++;
        // Running past the last phase is what ends a full run.
        if (index >= list.size()) {
            finish(minecraft);
            return;
        }
        Phase phase = list.get(index);
        // The point of view is taken again after warm-up; leaving it is flagged in the report.
        if (index == 1 && minecraft.player != null) notePose(minecraft.player);
        FarConfig config = FarConfig.get();
        set(config, saved);
        quiet(config);
        phase.setup.accept(config);
        phaseStart = System.nanoTime();
        measuring = false;
        moved = false;
        screen = false;
        lastOverlay = System.nanoTime();
        overlay(minecraft, progress());
    }

    private static void notePose(net.minecraft.client.player.LocalPlayer player) {
        startX = player.getX();
        startY = player.getY();
        startZ = player.getZ();
        startYaw = player.getYRot();
        startPitch = player.getXRot();
    }

    private static Component progress() {
        var list = phases;
        if (list == null || index < 0 || index >= list.size()) return Component.empty();
        return Component.translatable("livinghorizon.benchmark.phase",
            index + 1, list.size(), Component.translatable("livinghorizon.benchmark.phase." + list.get(index).id));
    }

    private static Result result() {
        // Copied because the frames buffer is overwritten by the next phase.
        Phase phase = phases.get(index);
        return new Result(phase, Arrays.copyOf(frames, frameCount),
            Stats.tickMillis(), Stats.extractMillis(), Stats.drawn(), Stats.skipped(),
            FarPlayerTracker.get().mobs().shown().size(), FarPlayerTracker.get().mobs().live().size(),
            PolygonStats.models(), PolygonStats.impostors(), PolygonStats.polygons(),
            FarPlayerTracker.get().ambience().flyers().size(),
            OcclusionQueries.state(), FarDepth.state(), moved, screen);
    }

    private static void finish(Minecraft minecraft) {
        // The report must come before restore: restore nulls saved, which the settings section
        // reads, and the environment shows the options the run used.
        String report = report(minecraft);
        restore(minecraft);
        Path folder = minecraft.gameDirectory.toPath().resolve("livinghorizon").resolve("benchmarks");
        Path file = folder.resolve("benchmark-" + LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".txt");
        try {
            Files.createDirectories(folder);
            // If writing fails, the player is told in chat, and the report still goes to the log
            // below.
            Files.writeString(file, report);
            say(minecraft, Component.translatable("livinghorizon.benchmark.done", file.toAbsolutePath().toString()));
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not write {}", file, e);
            say(minecraft, Component.translatable("livinghorizon.benchmark.failed", String.valueOf(e.getMessage())));
        }
        LivingHorizonClient.LOGGER.info("Living Horizon benchmark:\n{}", report);
    }

    private static void restore(Minecraft minecraft) {
        // Nulling phases is what makes running() false; stop and abort end here without any
        // report.
        if (saved != null) set(FarConfig.get(), saved);
        saved = null;
        phases = null;
        minecraft.options.framerateLimit().set(savedFramerate);
        minecraft.options.enableVsync().set(savedVsync);
        minecraft.options.inactivityFpsLimit().set(savedInactivity);
        if (fixedScene) {
            BenchmarkWorld.clearCrowd();
            minecraft.options.renderDistance().set(savedRenderDistance);
            minecraft.options.entityDistanceScaling().set(savedEntityDistance);
            minecraft.options.fov().set(savedFov);
        }
    }

    /** What each phase has on. */
    private static List<Phase> phases() {
        List<Phase> list = new ArrayList<>();
        // Time before the measuring that nobody watches, so the game, the
        // chunks around the player and the GPU catch up. Too short a warm-up
        // lands in the first scored phase, which is "mod off" and therefore
        // the baseline every other figure is subtracted from.
        // The player's own settings, since that is what they would feel.
        list.add(new Phase("warmup", "warming up, your settings, not measured", config -> {}, false));
        list.add(new Phase("off", "mod off", Benchmark::off));
        list.add(new Phase("yours", "your settings", config -> {}));
        // Each quality preset.
        for (QualityPreset preset : QualityPreset.values()) {
            list.add(new Phase(preset.id(), "preset " + preset.id(), preset::apply));
        }
        // The mod goes off once more in the middle of the run: the load
        // drifts between the phases, and the phases with the mod off show
        // how much.
        list.add(new Phase("off-middle", "mod off, between", Benchmark::off));
        list.add(new Phase("players", "distant players only", config -> { off(config); config.enabled = true; }));
        // The same for the mobs.
        list.add(new Phase("mobs", "distant mobs only", Benchmark::mobsOnly));
        // And for the birds.
        list.add(new Phase("birds", "birds only", config -> { off(config); config.skyBirds = true; }));
        // The mobs again with one feature off at a time, to measure it.
        list.add(new Phase("mobs-no-impostors", "distant mobs, Simplified Entities off",
            config -> { mobsOnly(config); config.impostors = false; }));
        // The queries ask the GPU whether a figure is behind terrain and
        // skip the frame's work for it, the controlled on-off that measures
        // them.
        list.add(new Phase("mobs-no-occlusion", "distant mobs, Skip Hidden Mobs off",
            config -> { mobsOnly(config); config.hideOccludedMobs = false; }));
        // And the far terrain depth test.
        list.add(new Phase("mobs-no-far-depth", "distant mobs, Hide Behind Far Terrain off",
            config -> { mobsOnly(config); config.depthOcclusion = false; }));
        // Once more, so the drift is known for these phases too.
        list.add(new Phase("off-again", "mod off, again", Benchmark::off));
        return list;
    }

    private static void off(FarConfig config) {
        config.enabled = false;
        config.distantMobs = false;
        config.skyBirds = false;
    }

    private static void mobsOnly(FarConfig config) {
        off(config);
        config.distantMobs = true;
    }

    /** No diagnostics: they take part in the frame and would pollute the rest. */
    private static void quiet(FarConfig config) {
        config.easterEggs = false;
        config.debugHud = false;
        config.debugBoxes = false;
        config.debugLabels = false;
        config.debugGameMobs = false;
        config.outlineGameMobs = false;
        config.outlineLiveMobs = false;
        config.outlineCopies = false;
        config.outlinePlayers = false;
        config.outlineImpostors = false;
        config.outlineLeftOut = false;
        config.debugDepthView = 0;
    }

    private static String report(Minecraft minecraft) {
        StringBuilder out = new StringBuilder();
        out.append("Living Horizon benchmark, ").append(LocalDateTime.now()
            .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append("\n\n");
        environment(minecraft, out);

        // A phase with no frames is left out; with no off phase at all the baseline is 0, and the
        // cost column equals the average.
        double offMillis = 0;
        int offs = 0;
        double offMin = Double.MAX_VALUE;
        double offMax = 0;
        for (Result result : RESULTS) {
            if (result.phase.off() && result.frames.length > 0) {
                offMillis += result.averageMillis();
                offs++;
                offMin = Math.min(offMin, result.averageMillis());
                offMax = Math.max(offMax, result.averageMillis());
            }
        }
        offMillis = offs == 0 ? 0 : offMillis / offs;

        out.append("== Frames (").append(fmt(measureSeconds, 0)).append(" s measured per phase, after ")
            .append(fmt(SETTLE, 0)).append(" s to settle, after ").append(fmt(SETTLE_FIRST, 0))
            .append(" s of warm-up)\n");
        out.append(String.format(java.util.Locale.ROOT, "%-20s %8s %8s %8s %8s %8s %9s  %s%n",
            "phase", "fps", "1% low", "ms avg", "ms p99", "ms max", "cost ms", "notes"));
        for (Result result : RESULTS) {
            String notes = (result.moved ? "MOVED " : "") + (result.screen ? "SCREEN-OPEN " : "")
                + (result.frames.length == 0 ? "NO-FRAMES" : "");
            // A sign is added only for zero or above; fmt already prints the minus.
            out.append(String.format(java.util.Locale.ROOT, "%-20s %8s %8s %8s %8s %8s %9s  %s%n",
                result.phase.id, fmt(result.fps(), 1), fmt(result.lowFps(), 1),
                fmt(result.averageMillis(), 2), fmt(result.percentileMillis(0.99), 2),
                fmt(result.percentileMillis(1.0), 2),
                (result.averageMillis() - offMillis >= 0 ? "+" : "") + fmt(result.averageMillis() - offMillis, 2),
                notes.trim()));
        }
        out.append("cost ms: the average frame time minus the mod off's, the mean of its ")
            .append(offs).append(" phases.\n");
        // The spread between the off phases only means something with two or more of them.
        if (offs > 1) {
            out.append("drift: the mod off's phases are ").append(fmt(offMax - offMin, 2))
                .append(" ms apart; a cost smaller than that is noise.\n");
        }
        out.append("\n");

        out.append("== What the mod did, at the end of each phase\n");
        out.append(String.format(java.util.Locale.ROOT, "%-20s %8s %8s %7s %7s %7s %6s %7s %10s %9s %6s%n",
            "phase", "tick ms", "extr. ms", "drawn", "skipped", "copies", "live", "models", "impostors", "polygons", "birds"));
        for (Result result : RESULTS) {
            out.append(String.format(java.util.Locale.ROOT, "%-20s %8s %8s %7d %7d %7d %6d %7d %10d %9d %6d%n",
                result.phase.id, result.tickMillis, result.extractMillis, result.drawn, result.skipped,
                result.shown, result.live, result.models, result.impostors, result.polygons, result.flyers));
        }
        out.append("tick ms: the mod's work per game tick; extr. ms: preparing the distant figures, per frame.\n\n");

        out.append("== Occlusion and far terrain depth, at the end of each phase\n");
        for (Result result : RESULTS) {
            out.append(String.format(java.util.Locale.ROOT, "%-20s queries: %s | far depth: %s%n",
                result.phase.id, result.queries, result.farDepth));
        }
        out.append("\n== Phases\n");
        for (Result result : RESULTS) {
            out.append(String.format(java.util.Locale.ROOT, "%-20s %s%n", result.phase.id, result.phase.what));
        }

        // saved is still set here, since finish() reports before it restores.
        out.append("\n== Your settings\n").append(settings(saved == null ? FarConfig.get() : saved)).append("\n");
        return out.toString();
    }

    private static void environment(Minecraft minecraft, StringBuilder out) {
        out.append("== Game\n");
        String game = version("minecraft");
        // Falls back to the launcher's version when the mod loader gives none or an empty one.
        out.append("Minecraft ").append(game != null && !game.isEmpty() ? game : minecraft.getLaunchedVersion())
            .append(", Living Horizon ").append(version("livinghorizon")).append("\n");
        out.append("Java ").append(System.getProperty("java.version")).append(", ")
            .append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
            .append(", ").append(Runtime.getRuntime().availableProcessors()).append(" cores, ")
            .append(Runtime.getRuntime().maxMemory() / (1024 * 1024)).append(" MB max memory\n");
        if (DepthFar.openGl()) {
            out.append("GPU: ").append(GL11C.glGetString(GL11C.GL_RENDERER)).append(" (")
                .append(GL11C.glGetString(GL11C.GL_VENDOR)).append("), OpenGL ")
                .append(GL11C.glGetString(GL11C.GL_VERSION)).append("\n");
        } else {
            out.append("GPU: not OpenGL (Vulkan)\n");
        }
        out.append("Window ").append(minecraft.getWindow().getWidth()).append("x")
            .append(minecraft.getWindow().getHeight())
            .append(", render distance ").append(minecraft.options.renderDistance().get())
            .append(", simulation distance ").append(minecraft.options.simulationDistance().get())
            .append(", entity distance ").append(fmt(minecraft.options.entityDistanceScaling().get() * 100, 0)).append("%")
            .append(", FOV ").append(minecraft.options.fov().get()).append("\n");
        out.append("World: ").append(fixedScene
            ? "the benchmark world (fixed spot and view: comparable between runs)"
            : minecraft.getSingleplayerServer() != null ? "single player" : "server")
            .append(", ").append(minecraft.level == null ? "?" : minecraft.level.dimension().identifier())
            .append(", ").append(FarPlayerTracker.get().mobs().size()).append(" mobs remembered")
            .append(", ").append(FarPlayerTracker.get().players().size()).append(" other players followed")
            .append(", ").append(FarPlayerTracker.get().resting().spots().size()).append(" players who logged off\n");

        StringBuilder mods = new StringBuilder();
        for (String id : new String[]{"voxy", "distanthorizons", "iris", "oculus", "sodium", "embeddium",
                "lithium", "c2me", "immediatelyfast", "entityculling", "moreculling", "nvidium", "distant_friends"}) {
            String version = version(id);
            if (version != null) {
                // An empty version lists the id alone.
                mods.append(mods.isEmpty() ? "" : ", ").append(id)
                    .append(version.isEmpty() ? "" : " " + version);
            }
        }
        out.append("Mods: ").append(mods.isEmpty() ? "none of the ones looked for" : mods)
            .append(FarDepth.shaderPack() ? " (shader pack on)" : "").append("\n\n");
    }

    /** @return a mod's version, null when it is not there. */
    private static @Nullable String version(String id) {
        return Platform.modVersion(id);
    }

    /** Your settings, field by field, so the report can be read without the mod. */
    private static String settings(FarConfig config) {
        StringBuilder out = new StringBuilder();
        for (Field field : FarConfig.class.getFields()) {
            // List fields are left out of the report.
            if (Modifier.isStatic(field.getModifiers()) || field.getType() == List.class) continue;
            try {
                out.append(field.getName()).append(" = ").append(field.get(config)).append("\n");
            } catch (IllegalAccessException ignored) {
            }
        }
        QualityPreset preset = QualityPreset.of(config);
        out.append("preset = ").append(preset == null ? "custom" : preset.id()).append("\n");
        return out.toString();
    }

    private static String fmt(double value, int decimals) {
        // Locale.ROOT keeps the decimal point a '.' on every system locale.
        return String.format(java.util.Locale.ROOT, "%." + decimals + "f", value);
    }

    private static FarConfig copy(FarConfig from) {
        FarConfig copy = new FarConfig();
        set(copy, from);
        return copy;
    }

    /** Copies every public, non-static, non-final field; lists are copied so the original stays intact. */
    private static void set(FarConfig to, @Nullable FarConfig from) {
        if (from == null) return;
        for (Field field : FarConfig.class.getFields()) {
            // Final fields cannot be set and are skipped.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            try {
                Object value = field.get(from);
                // Lists are copied, so a phase editing a list leaves the saved one as it was.
                field.set(to, value instanceof List<?> list ? new ArrayList<>(list) : value);
            } catch (IllegalAccessException e) {
                // Unlike settings(), a failure here is thrown: a half-copied config would spoil
                // the run.
                throw new IllegalStateException(e);
            }
        }
    }

    private static void say(Minecraft minecraft, Component message) {
        minecraft.gui.hud.getChat().addClientSystemMessage(message);
    }

    private static void overlay(Minecraft minecraft, Component message) {
        // Without a character, the message is dropped.
        if (minecraft.player == null) return;
        minecraft.player.sendOverlayMessage(message);
    }
}
