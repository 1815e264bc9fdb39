/*
 * Runs appearance 7, a faint boat with a seated ghost figure that drifts on distant water. summon
 * samples 84 candidate spots as five-column crosses and keeps those that are entirely water.
 * Through Sight.of it keeps those the player can see, then starts the boat at one of them. tick
 * drives chance summons, times out searches, moves the boat and ends it; submit draws it
 * interpolated each frame, with a beam for called boats. clear bumps a generation counter so any
 * pending search results are dropped.
 */
package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.ambient.Columns.Column;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.GhostRenderer;
import fr.fenvitec.livinghorizon.render.Sink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GhostBoat {

    /**
     * Drift per tick along the unit direction, which is 0.24 blocks per second at 20 ticks per
     * second.
     */
    private static final double DRIFT = 0.012;
    private static final double NEAR = 28.0;
    /**
     * 4800 ticks, four minutes at 20 ticks per second.
     */
    private static final int LIFE = 20 * 60 * 4;
    private static final double SEAT = 0.3;
    private static final double MIN = 50.0;
    private static final double MAX = 400;
    /**
     * Ticks a search may wait for its async results before tick cancels it.
     */
    private static final int SEARCH = 400;

    private final EggCalendar calendar;
    private final RandomSource random = RandomSource.create();
    /**
     * Async stages compare this with the value captured at summon and drop their results once
     * clear has bumped it.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private @Nullable ClientLevel level;
    private boolean searching;
    private boolean active;
    private boolean called;
    /**
     * The o fields hold the previous tick's values so submit can interpolate between ticks.
     */
    private double x, y, z, xo, yo, zo, surface, dirX, dirZ;
    private float yaw, yawO, turn;
    private int age, idle, searchAge;

    GhostBoat(EggCalendar calendar) {
        this.calendar = calendar;
    }

    public boolean busy() {
        return searching || active;
    }

    public @Nullable Vec3 position() {
        return active ? new Vec3(x, y, z) : null;
    }

    /**
     * Returns true when a search starts or one is already running. A called summon restarts even a
     * running search. Returns false when eggs are off, outside the Overworld, or when sight reach
     * leaves no ring beyond MIN.
     */
    public boolean summon(ClientLevel current, LocalPlayer self, boolean called) {
        if (!FarConfig.get().easterEggs || current.dimension() != Level.OVERWORLD) {
            return false;
        }
        if (busy() && !called) {
            return true;
        }
        clear();
        // Candidates fall in a ring from MIN to far, so with a reach of 250 they lie between 50
        // and 250 blocks away.
        double far = Math.min(MAX, Sight.reach());
        if (far <= MIN) {
            if (called) {
                EggLog.nowhere(7);
            }
            return false;
        }
        final int spots = 84;
        double look = Math.toRadians(self.getYRot());
        double[] xs = new double[spots * 5];
        double[] zs = new double[xs.length];
        int[][] around = {{0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}};

        for (int i = 0, s = 0; s < spots; s++) {
            // A called boat appears roughly where the player looks, with a Gaussian spread of 0.5
            // radians around the yaw, while a chance boat can come from any direction.
            double angle = called ? look + random.nextGaussian() * 0.5
                    : random.nextDouble() * Math.PI * 2;
            double distance = MIN + random.nextDouble() * (far - MIN);
            // Minecraft yaw faces along (-sin, +cos), so this steps distance blocks that way and
            // snaps to a block centre.
            double centreX = Mth.floor(self.getX() - Math.sin(angle) * distance) + 0.5;
            double centreZ = Mth.floor(self.getZ() + Math.cos(angle) * distance) + 0.5;

            for (int[] d : around) {
                xs[i] = centreX + d[0];
                // Each spot fills five slots, the centre first and then four neighbours 4 blocks
                // away, so every index that is a multiple of 5 holds a centre.
                zs[i++] = centreZ + d[1];
            }
        }
        this.called = called;
        level = current;
        searching = true;
        searchAge = 0;
        int mine = generation.get();
        Executor game = Minecraft.getInstance();
        Vec3 eye = self.getEyePosition();

        // Both async stages continue on the Minecraft client executor given as game.
        Columns.read(current, xs, zs).thenAcceptAsync(columns -> {
            if (generation.get() != mine) {
                return;
            }
            List<Column> open = new ArrayList<>();

            // A spot counts only if the whole cross of five columns around it is water
            for (int i = 0; i < columns.length; i += 5) {
                boolean water = true;
                for (int k = 0; k < 5; k++) {
                    water &= columns[i + k].known() && columns[i + k].water();
                }
                if (water) {
                    open.add(columns[i]);
                }
            }
            double[] hx = new double[open.size()], hy = new double[open.size()], hz = new double[
                    open.size()];

            for (int i = 0; i < open.size(); i++) {
                hx[i] = open.get(i).x();
                // Sight is tested against a point 0.8 above the water column's height.
                hy[i] = open.get(i).y() + 0.8;
                hz[i] = open.get(i).z();
            }
            Sight.of(current, self, eye, hx, hy, hz).thenAcceptAsync(seen -> {
                if (generation.get() != mine) {
                    return;
                }
                searching = false;
                List<Column> clear = new ArrayList<>();

                for (int i = 0; i < seen.length; i++) {
                    if (seen[i]) {
                        clear.add(open.get(i));
                    }
                }
                @Nullable Column spot = Sight.any(clear, random);
                // When no spot is picked the search ends quietly, logging only for a called
                // summon.
                if (spot == null) {
                    if (called) {
                        EggLog.nowhere(7);
                    }
                    return;
                }
                begin(spot);
                EggLog.came(7, x, y, z, self, called);
            }, game);
        }, game);
        return true;
    }

    /**
     * Disabling, or a level change, cancels any search or boat. A chance boat needs more than
     * 6000 idle ticks, quiet, darkness and a 1 in 96000 roll each tick, which is about one per 80
     * minutes once eligible.
     */
    public void tick(ClientLevel current, LocalPlayer self, boolean enabled, boolean quiet) {
        if (busy() && (!enabled || current != level)) {
            clear();
        }
        if (!enabled) {
            return;
        }
        if (!busy()) {
            if (++idle > 20 * 60 * 5 && quiet && !current.isBrightOutside()
                    && random.nextInt(20 * 60 * 80) == 0) {
                idle = 0;
                summon(current, self, false);
            }
            return;
        }
        if (searching) {
            // A search left waiting for more than 400 ticks, about 20 seconds, is dropped, and its
            // later results become stale.
            if (++searchAge > SEARCH) {
                clear();
            }
            return;
        }
        age++;
        xo = x;
        yo = y;
        zo = z;
        yawO = yaw;

        double nx = x + dirX * DRIFT;
        double nz = z + dirZ * DRIFT;
        // A step onto a loaded column without water is skipped, so the boat stalls at shores,
        // while unloaded columns always allow the step.
        if (water(current, nx, nz)) {
            x = nx;
            z = nz;
        }
        yaw += turn;
        // Bobs 0.04 up and down around the surface, one cycle about every 126 ticks.
        y = surface + 0.04 * Math.sin(age * 0.05);

        // The boat leaves after LIFE, when the player comes within 28 blocks horizontally, when
        // its column is no longer drawn, or at daylight for a chance boat.
        if (age > LIFE || Math.hypot(self.getX() - x, self.getZ() - z) < NEAR
                || !Columns.drawn(current, self, x, z)
                || !called && current.isBrightOutside()) {
            clear();
        }
    }

    private void begin(Column spot) {
        if (!called) {
            // Only chance boats start the calendar's quiet gap, so a called boat does not delay
            // other appearances.
            calendar.shown(7);
        }
        x = xo = spot.x();
        z = zo = spot.z();
        // The boat rides 0.1 below the column's height, the position just above the top water
        // block.
        yo = y = surface = spot.y() - 0.1;

        double drift = random.nextDouble() * Math.PI * 2;
        dirX = Math.sin(drift);
        dirZ = Math.cos(drift);
        yaw = yawO = random.nextFloat() * 360;
        // Turns 0.05 to 0.15 degrees per tick either way, one full turn every 2400 to 7200 ticks.
        turn = (random.nextBoolean() ? 1 : -1) * (0.05f + random.nextFloat() * 0.1f);
        age = 0;
        active = true;
    }

    private void clear() {
        generation.incrementAndGet();
        searching = false;
        active = false;
        level = null;
    }

    private static boolean water(ClientLevel level, double x, double z) {
        if (!Columns.loaded(level, x, z)) {
            // Unloaded columns count as water so far boats keep drifting where no block data is
            // held.
            return true;
        }
        int bx = Mth.floor(x), bz = Mth.floor(z);
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);

        return !level.getFluidState(new BlockPos(bx, top - 1, bz)).isEmpty();
    }

    public void submit(
            PoseStack stack, Vec3 camera, Sink collector, float partial
    ) {
        if (!active) {
            return;
        }

        double dx = Mth.lerp(partial, xo, x) - camera.x;
        double dy = Mth.lerp(partial, yo, y) - camera.y;
        double dz = Mth.lerp(partial, zo, z) - camera.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Reports the distance plus a 5-block margin to GhostRenderer before any pull is applied.
        GhostRenderer.noteDistance(distance + 5);

        double reach = DepthFar.of(Minecraft.getInstance()) * 0.95;
        // This is the same pull as CalledBeam: beyond 95% of the far depth plane the boat is drawn
        // closer and smaller at the same on-screen size.
        float pull = distance > reach ? (float) (reach / distance) : 1f;
        // Rocks up to 4 degrees each side, and look below sways the figure by up to 35 degrees
        // slowly.
        float rock = (float) Math.sin((age + partial) * 0.07) * 4;

        stack.pushPose();
        stack.translate((float) (dx * pull), (float) (dy * pull), (float) (dz * pull));
        stack.scale(pull, pull, pull);
        stack.rotate(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, yawO, yaw)));
        stack.rotate(Axis.ZP.rotationDegrees(rock));

        collector.draw(stack, Ufo.GLOW, GhostBoat::hull);
        // Lifts by the seat height minus the figure's leg length, so the figure sits at SEAT.
        stack.translate(0f, (float) SEAT - Ghosts.SHAPE.leg(), 0f);

        float look = 35f * (float) Math.sin((age + partial) * 0.01);
        BoxFigure.draw(stack, collector, Ghosts.SHAPE, 0f, 0f, -look, 0xF000F0, Ufo.GLOW, Ghosts.ALPHA, true);
        stack.popPose();
        if (called) {
            // The beam is drawn after popPose, so it is neither rotated nor scaled with the boat,
            // and CalledBeam applies its own pull from the rebuilt world position.
            CalledBeam.submit(stack, camera, collector, dx + camera.x, dy + camera.y,
                    dz + camera.z);
        }
    }

    /**
     * Builds a floor plate, two side walls, bow and stern walls between them and a cross seat at
     * 0.30. Together they make an open shell 1.24 by 1.76 with 0.42-high walls, faint blue at
     * alpha 50.
     */
    private static void hull(PoseStack.Pose pose, VertexConsumer out) {
        int r = 140, g = 158, b = 190, a = 50;
        int light = 0xF000F0;
        float w = 0.62f, l = 0.88f, h = 0.42f, t = 0.08f;

        Ufo.box(pose, out, -w, -0.05f, -l, w, t - 0.05f, l, r, g, b, a, light);
        Ufo.box(pose, out, -w, 0, -l, -w + t, h, l, r, g, b, a, light);
        Ufo.box(pose, out, w - t, 0, -l, w, h, l, r, g, b, a, light);
        Ufo.box(pose, out, -w + t, 0, -l, w - t, h, -l + t, r, g, b, a, light);
        Ufo.box(pose, out, -w + t, 0, l - t, w - t, h, l, r, g, b, a, light);
        Ufo.box(pose, out, -w + t, 0.30f - t, -0.12f, w - t, 0.30f, 0.12f, r, g, b, a, light);
    }
}
