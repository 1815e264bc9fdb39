/*
 * Spawns a faint box figure on dry ground within sight range, walks it along a short straight
 * path, then turns it to stare at the player before it vanishes. summon builds candidate paths and
 * has Columns.read sample their ground asynchronously. It keeps paths that are dry and gently
 * sloped, then checks their visibility through Sight.of. Both callbacks run on the game executor
 * before begin starts the walk. tick handles the search timeout, the rare unprompted summon and
 * the walk and stare animation, and submit draws the interpolated pose. A generation counter
 * bumped by clear makes callbacks from an abandoned search return without effect.
 */
package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.fenvitec.livinghorizon.FarConfig;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Ghosts {
    static final BoxFigure.Shape SHAPE = new BoxFigure.Shape(
            0.75f, 0.25f, 0.75f, 0.5f, 0.25f, 0.72f, 0.25f, 0.5f, 0,
            0xB9CDF5, 0xB9CDF5);
    static final int ALPHA = 65;

    /**
     * Blocks moved per tick while walking, so a 200-tick walk covers 9 blocks.
     */
    private static final double PACE = 0.045;
    /**
     * Horizontal distance under which the figure disappears as the player approaches.
     */
    private static final double NEAR = 10;
    /**
     * Candidate starts lie between MIN and the smaller of MAX and Sight.reach() blocks from the
     * player.
     */
    private static final double MIN = 22;
    private static final double MAX = 320;
    /**
     * Paths tried per summon; each is sampled at ALONG + 1 evenly spaced points, so 40 paths read
     * 200 columns.
     */
    private static final int WAYS = 40;
    private static final int ALONG = 4;
    /**
     * Ticks spent staring at the player after the walk ends, before clearing.
     */
    private static final int STARE = 50;
    /**
     * Ticks a search may wait for its async results before it is abandoned.
     */
    private static final int SEARCH = 400;

    private final EggCalendar calendar;

    private final RandomSource random = RandomSource.create();
    /**
     * Async callbacks compare this against the value captured in summon and drop their results
     * when it has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private @Nullable ClientLevel level;
    private boolean searching;

    private boolean active;
    private boolean called;
    private double x, y, z, xo, yo, zo, dirX, dirZ;
    private double floor, walked, length;
    /**
     * Ground heights at the ALONG + 1 path samples, used by ground when a column is not loaded.
     */
    private double[] heights = new double[0];
    private float yaw, yawO, phase;
    private int age, walk, idle, searchAge;

    Ghosts(EggCalendar calendar) {
        this.calendar = calendar;
    }

    public boolean busy() {
        return searching || active;
    }

    public @Nullable Vec3 position() {
        return active ? new Vec3(x, y, z) : null;
    }

    /**
     * Returns true when a figure is present or may soon be. An uncalled request while busy leaves
     * the current one alone, while a called one replaces it.
     */
    public boolean summon(ClientLevel current, LocalPlayer self, boolean called) {
        if (!FarConfig.get().easterEggs || current.dimension() != Level.OVERWORLD) return false;
        if (busy() && !called) return true;
        // clear bumps the generation, so callbacks still pending from an earlier search are
        // ignored.
        clear();

        double far = Math.min(MAX, Sight.reach());
        if (far <= MIN) {
            if (called) EggLog.nowhere(3);
            return false;
        }

        // Points use x - sin(angle) and z + cos(angle), the player's yaw convention. A called
        // summon therefore places paths roughly in front of the player, with a Gaussian spread of
        // about half a radian.
        double look = Math.toRadians(self.getYRot());
        // The walk lasts 160 to 259 ticks, and way is its length in blocks. Sample k sits k/ALONG
        // of the way along the heading.
        int walk = 160 + random.nextInt(100);
        double way = walk * PACE;
        // Sample k of path w is stored at index w * (ALONG + 1) + k; dirs holds each path's unit
        // heading as an x, z pair.
        double[] xs = new double[WAYS * (ALONG + 1)];
        double[] zs = new double[xs.length];
        double[] dirs = new double[WAYS * 2];
        double[] distances = new double[WAYS];
        for (int w = 0; w < WAYS; w++) {
            double bearing = called
                    ? look + random.nextGaussian() * 0.5
                    : random.nextDouble() * Math.PI * 2;
            double distance = MIN + random.nextDouble() * (far - MIN);
            distances[w] = distance;

            double sx = self.getX() - Math.sin(bearing) * distance;
            double sz = self.getZ() + Math.cos(bearing) * distance;
            double heading = random.nextDouble() * Math.PI * 2;
            dirs[2 * w] = -Math.sin(heading);
            dirs[2 * w + 1] = Math.cos(heading);
            for (int k = 0; k <= ALONG; k++) {
                xs[w * (ALONG + 1) + k] = sx + dirs[2 * w] * way * k / ALONG;
                zs[w * (ALONG + 1) + k] = sz + dirs[2 * w + 1] * way * k / ALONG;
            }
        }

        this.called = called;
        this.level = current;
        searching = true;
        searchAge = 0;

        // Captured after clear, so only this search's callbacks match it.
        int mine = generation.get();
        Executor game = Minecraft.getInstance();
        Vec3 eye = self.getEyePosition();
        Columns.read(current, xs, zs).thenAcceptAsync(columns -> {
            if (generation.get() != mine) return;

            List<Integer> dry = new ArrayList<>();
            for (int w = 0; w < WAYS; w++) {
                boolean ok = true;
                // A path qualifies only if every sample is dry and no step between neighbouring
                // samples rises or falls more than 3 blocks.
                for (int k = 0; k <= ALONG && ok; k++) {
                    Columns.Column column = columns[w * (ALONG + 1) + k];
                    ok = column.dry() && (k == 0
                            || Math.abs(column.y() - columns[w * (ALONG + 1) + k - 1].y()) <= 3);
                }
                if (ok) dry.add(w);
            }

            double[] hx = new double[dry.size()];
            double[] hy = new double[dry.size()];
            double[] hz = new double[dry.size()];
            for (int i = 0; i < dry.size(); i++) {
                Columns.Column start = columns[dry.get(i) * (ALONG + 1)];
                hx[i] = start.x();
                // Visibility is tested toward a point 1.6 above the start column.
                hy[i] = start.y() + 1.6;
                hz[i] = start.z();
            }
            Sight.of(current, self, eye, hx, hy, hz).thenAcceptAsync(seen -> {
                if (generation.get() != mine) return;
                searching = false;

                List<Integer> clear = new ArrayList<>();
                for (int i = 0; i < seen.length; i++) if (seen[i]) clear.add(dry.get(i));
                // Picks one visible path at random, or null when none was seen.
                Integer w = Sight.any(clear, random);
                if (w == null) {
                    if (called) EggLog.nowhere(3);
                    return;
                }

                double[] ys = new double[ALONG + 1];
                for (int k = 0; k <= ALONG; k++) ys[k] = columns[w * (ALONG + 1) + k].y();
                begin(columns[w * (ALONG + 1)],
                        dirs[2 * w], dirs[2 * w + 1], ys, way, walk);
                EggLog.came(3, x, floor, z, self, called);
            }, game);
        }, game);
        return true;
    }

    private void begin(Columns.Column start, double dx, double dz,
                       double[] ys, double way, int walk) {
        // Only unprompted appearances are recorded in the calendar.
        if (!called) calendar.shown(3);
        x = xo = start.x();
        z = zo = start.z();
        heights = ys;
        floor = ys[0];
        y = yo = floor + 0.2;
        dirX = dx;
        dirZ = dz;
        // Yaw derived from the heading, inverting the same -sin, cos direction convention.
        yaw = yawO = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        length = way;
        this.walk = walk;
        walked = 0;
        age = 0;
        phase = random.nextFloat() * 6.28f;
        active = true;
    }

    /**
     * Must run every game tick. It drops the figure when disabled or when the level changes, times
     * out searches, and otherwise advances the idle, walk or stare phase.
     */
    public void tick(ClientLevel current, LocalPlayer self, boolean enabled, boolean quiet) {
        if (busy() && (!enabled || current != level)) clear();
        if (!enabled) return;

        if (searching) {
            if (++searchAge > SEARCH) clear();
            return;
        }
        if (!active) {
            // An unprompted summon needs over 6000 idle ticks, quiet and a dark sky, and then has
            // a 1 in 576000 chance per tick.
            if (++idle > 6000 && quiet && !current.isBrightOutside()
                    && random.nextInt(576000) == 0) {
                idle = 0;
                summon(current, self, false);
            }
            return;
        }

        age++;
        // Previous values are kept for interpolation in submit.
        xo = x;
        yo = y;
        zo = z;
        yawO = yaw;
        if (Math.hypot(self.getX() - x, self.getZ() - z) < NEAR
                || !Columns.drawn(current, self, x, z)) {
            clear();
            return;
        }

        if (age <= walk) {
            double nx = x + dirX * PACE;
            double nz = z + dirZ * PACE;
            double ground = ground(current, nx, nz, walked + PACE);
            // Fluid ahead ends the walk at once by setting walk to age, which moves straight to
            // the stare phase.
            if (Double.isNaN(ground)) walk = age;
            else {
                x = nx;
                z = nz;
                walked += PACE;

                // Easing 15% toward the new ground each tick smooths steps between blocks.
                floor += (ground - floor) * 0.15;
            }
        } else {
            float toPlayer = (float) Math.toDegrees(
                    Math.atan2(-(self.getX() - x), self.getZ() - z));
            // Turns at most 9 degrees per tick toward the player.
            yaw = Mth.approachDegrees(yaw, toPlayer, 9);
        }

        // Hovers 0.2 above the floor with a small sine bob offset by phase.
        y = floor + 0.2 + 0.08 * Math.sin(age * 0.08 + phase);
        if (age > walk + STARE) clear();
    }

    /**
     * Returns the surface height in loaded chunks, or NaN when the surface block holds fluid.
     * Elsewhere it interpolates the stored samples: along = length / 2 gives f = 2 and heights[2],
     * and along = length gives f = 4, i = 3 and heights[4].
     */
    private double ground(ClientLevel level, double x, double z, double along) {
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        if (Columns.loaded(level, x, z)) {
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
            return level.getFluidState(new BlockPos(bx, top - 1, bz)).isEmpty() ? top : Double.NaN;
        }

        double f = Mth.clamp(along / length, 0, 1) * ALONG;
        int i = Math.min(ALONG - 1, (int) f);
        return Mth.lerp(f - i, heights[i], heights[i + 1]);
    }

    private void clear() {
        generation.incrementAndGet();
        active = false;
        searching = false;
        level = null;
    }

    public void submit(PoseStack pose, Vec3 camera, Sink collector, float partial) {
        if (!active) return;
        // Camera-relative position, interpolated between the last two ticks.
        double px = Mth.lerp(partial, xo, x) - camera.x;
        double py = Mth.lerp(partial, yo, y) - camera.y;
        double pz = Mth.lerp(partial, zo, z) - camera.z;
        double distance = Math.sqrt(px * px + py * py + pz * pz);
        GhostRenderer.noteDistance(distance + 5);
        double reach = DepthFar.of(Minecraft.getInstance()) * 0.95;
        // Beyond 95% of the far depth, the figure is moved in to that distance and scaled by the
        // same ratio, so it keeps its apparent size. At 400 blocks with a reach of 200, pull is
        // 0.5.
        float pull = distance > reach ? (float) (reach / distance) : 1;

        // Limbs swing only during the walk, driven by the distance walked.
        float swing = age <= walk ? (float) Math.sin((walked + PACE * partial) * 4) * 25 : 0;
        pose.pushPose();
        pose.translate((float) (px * pull), (float) (py * pull), (float) (pz * pull));
        pose.scale(pull, pull, pull);
        pose.rotate(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, yawO, yaw)));
        BoxFigure.draw(pose, collector, SHAPE, swing, 0, 0,
                15728880, Ufo.GLOW, ALPHA, false);
        pose.popPose();
        if (called) CalledBeam.submit(pose, camera, collector, px + camera.x, py + camera.y, pz + camera.z);
    }

    static boolean inSight(ClientLevel level, LocalPlayer self, Vec3 eye, double x, double y, double z) {
        // True when the visual ray from the eye reaches the point without hitting a block; fluids
        // are ignored.
        return level.clip(new ClipContext(eye, new Vec3(x, y, z),
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, self)).getType() == HitResult.Type.MISS;
    }
}
