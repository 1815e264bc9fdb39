package fr.fenvitec.livinghorizon.track;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * The resting loop of one mob around its home spot.
 *
 * The mob plays the animation of the plan it was handed, offset from home
 * by the plan's angle and mirror. A plan that is not complete is asked for
 * again every {@link #READ_AGAIN} ticks, and a different plan restarts the
 * recording at {@code started}.
 *
 * After leaving its spot (see {@link #from}) the mob first walks straight
 * back home, stopping a few times along the way, and only then picks the
 * recording up again.
 */
final class RestingLoop {
    /** Ticks before an incomplete plan is asked for again. */
    private static final int READ_AGAIN = 600;

    /** Metres walked home between two stops, before a seeded extra. */
    private static final double STOP_EVERY = 9.0;

    /** Shortest stop on the way home, in ticks. */
    private static final int STOP = 40;

    private final long seed;
    private final double homeX;
    private final double homeY;
    private final double homeZ;
    private final float homeYaw;
    private final double pace;
    private final Supplier<CompletableFuture<MobPaths.Choice>> planner;

    /** The plan in hand, and the one still being computed. */
    private MobPaths.@Nullable Choice choice;
    private @Nullable CompletableFuture<MobPaths.Choice> pending;

    /** The tick the recording (re)starts from. */
    private int started;
    private int readAgain;

    /** Walking home to the rest spot, with the stop counters of that walk. */
    private boolean returning;
    private double since;
    private int stopped;
    private int stops;

    /** Where the body is and which way it faces right now. */
    double x;
    double y;
    double z;
    float body;

    /** The pose now: moving, or standing still in one. */
    boolean walking;
    boolean pausing;

    RestingLoop(long seed, double homeX, double homeY, double homeZ, float homeYaw, double pace,
            Supplier<CompletableFuture<MobPaths.Choice>> planner) {
        this.seed = seed;
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.homeYaw = homeYaw;
        this.pace = pace;
        this.planner = planner;
        this.x = homeX;
        this.y = homeY;
        this.z = homeZ;
        this.body = homeYaw;
    }

    /** The mob left its spot: walk back before resting. */
    void from(double x, double y, double z, float body) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.body = body;
        // Only a horizontal gap of more than half a metre triggers the walk home. The stop count
        // is not reset, so later walks continue the same seeded sequence.
        this.returning = Math.hypot(x - homeX, z - homeZ) > 0.5D;
        this.since = 0.0D;
        this.stopped = 0;
    }

    /**
     * Plays one tick, re-planning as time allows.
     *
     * @param free false while the walk follows the plan's ground height;
     *             true keeps to the home height.
     * @return metres walked this tick.
     */
    double tick(int tick, boolean free) {
        // A complete plan is never asked for again. Because readAgain starts at 0, the first
        // incomplete plan is re-asked as soon as its future finishes.
        if (pending == null && (choice == null || (!choice.complete() && tick >= readAgain))) {
            pending = planner.get();
        }
        if (pending != null && pending.isDone()) {
            MobPaths.Choice read = pending.getNow(null);
            pending = null;
            // This is set even when the future gave null, so a failed read waits READ_AGAIN ticks
            // before the next ask, and the old plan keeps playing.
            readAgain = tick + READ_AGAIN;
            if (read != null) {
                // A different plan restarts the recording; the same one keeps playing.
                if (choice == null || !read.same(choice)) {
                    started = tick;
                }
                choice = read;
            }
        }
        if (returning) {
            return walkBack(tick, free);
        }
        // Without an animation sample the mob holds its home spot and yaw.
        double tx = homeX;
        double tz = homeZ;
        float facing = homeYaw;
        boolean moving = false;
        boolean grazing = false;
        MobAnimations.Animation animation = choice == null ? null : choice.animation();
        // The recording starts after a per-mob delay taken from the seed.
        int t = tick - started - (int) Math.floorMod(seed, 200L);
        if (animation != null && t >= 0) {
            MobAnimations.Pose pose = animation.sample(t);
            tx += MobAnimations.worldX(pose.x(), pose.z(), choice.angle(), choice.mirror());
            tz += MobAnimations.worldZ(pose.x(), pose.z(), choice.angle(), choice.mirror());
            facing = MobAnimations.yaw(pose.heading(), choice.angle(), choice.mirror());
            moving = pose.walking();
            grazing = pose.grazing();
        }
        // Follow the animation's mark, at most {@code reach} per tick.
        double dx = tx - x;
        double dz = tz - z;
        double d = Math.hypot(dx, dz);
        // The floor of 0.11 lets a slow mob still catch up with a mark that moves away from it.
        double reach = Math.max(pace, 0.11D);
        double step = Math.min(d, reach);
        double fromX = x;
        double fromZ = z;
        if (d > 1.0E-6D) {
            x += dx / d * step;
            z += dz / d * step;
        }
        double ground = !free && choice != null ? choice.ground().height(x, z) : Double.NaN;
        if (Double.isNaN(ground)) {
            ground = homeY;
        }
        // Eased towards the ground height, snapping once close enough.
        y += (ground - y) * 0.4D;
        if (Math.abs(ground - y) < 0.01D) {
            y = ground;
        }
        double moved = Math.hypot(x - fromX, z - fromZ);
        boolean catching = d > reach;
        float turnTo = catching
                ? (float) (Mth.atan2(z - fromZ, x - fromX) * Mth.RAD_TO_DEG) - 90.0F
                : facing;
        // While catching up the body faces its motion, otherwise the pose's
        // heading; it turns slowly only when standing.
        body = Mth.approachDegrees(body, turnTo, moving || catching ? 18.0F : 4.0F);
        walking = moving || moved > 0.02D;
        pausing = grazing && !walking;
        return moved;
    }

    /** Straight back to the spot, stopping along the way. On arrival the
     *  recording starts from here, never from where it was left. */
    private double walkBack(int tick, boolean free) {
        if (stopped > 0) {
            stopped--;
            walking = false;
            pausing = false;
            return 0.0D;
        }
        double dx = homeX - x;
        double dz = homeZ - z;
        double d = Math.hypot(dx, dz);
        double step = Math.min(d, pace);
        if (d > 1.0E-6D) {
            x += dx / d * step;
            z += dz / d * step;
        }
        double ground = !free && choice != null ? choice.ground().height(x, z) : Double.NaN;
        if (Double.isNaN(ground)) {
            ground = homeY;
        }
        y += (ground - y) * 0.2D;
        // The body does not turn once home is reached, because the direction would be undefined
        // there.
        if (d > 1.0E-3D) {
            body = Mth.approachDegrees(body, (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F,
                    10.0F);
        }
        walking = step > 0.01D;
        pausing = false;
        since += step;
        // Arrival counts when less than 5 cm would remain after this step.
        if (d - step < 0.05D) {
            returning = false;
            started = tick;
        } else if (since >= STOP_EVERY + Math.floorMod(MobMotion.mix(seed, stops), 5L)) {
            since = 0.0D;
            // Each stop lasts 40 to 99 ticks. The 1000 offset draws the length from a different
            // mix than the spacing.
            stopped = STOP + (int) Math.floorMod(MobMotion.mix(seed, stops + 1000L), 60L);
            stops++;
        }
        return step;
    }

    /** What the mob is doing now, as text. */
    String state() {
        MobAnimations.Animation animation = choice == null ? null : choice.animation();
        if (returning) {
            return stopped > 0 ? "on its way back, looking around" : "on its way back";
        }
        // "reading the ground" is shown while a plan is pending, even though the old animation
        // keeps playing.
        return pending != null ? "reading the ground"
                : animation == null ? "standing" : animation.toString();
    }
}
