package fr.fenvitec.livinghorizon.track;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;

import org.jspecify.annotations.Nullable;

/** Moves a puppet like a remembered mob: plays the chosen animation clip around the remembered spot, or turns
 * gently in place when there is none, and follows the real entity once it exists. Walkers glide; hoppers move in
 * bounce arcs. */
final class MobMotion {
    /**
     * Degrees per tick for normal turning.
     */
    private static final float TURN = 18.0F;
    /**
     * Ticks each idle heading is held.
     */
    private static final int TURN_ROUND = 300;

    private final long seed;
    private double x;
    private double y;
    private double z;
    private float body;
    private float head;
    private float pitch;
    private boolean placed;
    private MobPaths.@Nullable Choice playing;
    private int started;
    private int following;
    /**
     * NaN compares unequal to everything, so the first followed tick always sets a pace.
     */
    private double aimX = Double.NaN;
    private double aimZ = Double.NaN;
    private double pace;
    private @Nullable MobGait gait;
    // Hop state; air is the tick within the current bound, -1 while on the ground.
    private int air = -1;
    private int rest; // ticks left before the next takeoff
    private int hops;
    private double hopPace; // this hop's blocks per tick
    private double lift; // current airborne height
    private boolean tookOff; // a bound began this tick
    private boolean landed; // a bound ended this tick
    private boolean climbing; // the ground height changed noticeably this tick

    MobMotion(long seed) {
        this.seed = seed;
    }

    boolean placed() {
        return placed;
    }

    double x() {
        return x;
    }

    double y() {
        return y;
    }

    double z() {
        return z;
    }

    /** Places the puppet on the remembered spot at once, with no approach glide, and applies that position. */
    void jump(LivingEntity puppet, MobMemory.Remembered mob) {
        place(mob);
        air = -1;
        lift = 0.0;
        // Tiny mode keeps the walk animation still and tickCount unchanged.
        apply(puppet, 0.0, true);
        // Reset the previous position and rotations to the new ones so the jump is not
        // interpolated as a slide.
        puppet.setOldPosAndRot();
        puppet.yBodyRotO = body;
        puppet.yHeadRotO = head;
    }

    private void place(MobMemory.Remembered mob) {
        x = mob.x;
        y = mob.y;
        z = mob.z;
        body = mob.yaw;
        head = Float.isNaN(mob.head) ? mob.yaw : mob.head;
        placed = true;
    }

    /** Fraction by which a stand-in turns back to where the animal stands: 1 within {@code handover + 8} blocks,
     * easing to 0 at {@code handover + 48}. */
    static float home(double distance, double handover) {
        // Smoothstep; e.g. handover 16 and distance 44 give t = 0.5 and a pull of 0.5.
        double t = Mth.clamp((handover + 48.0 - distance) / 40.0, 0.0, 1.0);
        return (float) (t * t * (3.0 - 2.0 * t));
    }

    /** A small head glance, smoothly interpolated between random targets held for 70 ticks. */
    static float glance(long seed, int tick) {
        // floorDiv keeps windows aligned for negative ticks. Each 70-tick window blends from the
        // previous target to its own over its first 20 ticks, then holds.
        int k = Math.floorDiv(tick, 70);
        float u = Mth.clamp((tick - k * 70) / 20.0F, 0.0F, 1.0F);
        u = u * u * (3.0F - 2.0F * u);
        return Mth.lerp(u, look(seed, k - 1), look(seed, k));
    }

    private static float look(long seed, int k) {
        // A glance target between -45 and 45 degrees.
        return (Math.floorMod(mix(seed, k), 101L) - 50L) * 0.9F;
    }

    // SplitMix64-style hash of the seed and a counter.
    static long mix(long seed, long counter) {
        // Pure function: the same seed and counter always give the same value, so each puppet's
        // choices replay identically.
        long z = seed + counter * -7046029254386353131L;
        z = (z ^ z >>> 30) * -4658895280553007687L;
        z = (z ^ z >>> 27) * -7723592293110705685L;
        return z ^ z >>> 31;
    }

    /** Advances one tick toward the (possibly moving) clip pose and applies it. {@code home} pulls the target back
     * toward the remembered spot. */
    void tick(
            LivingEntity puppet,
            MobMemory.Remembered mob,
            MobPaths.@Nullable Choice choice,
            int clock,
            boolean roam,
            boolean tiny,
            float home) {
        if (!placed) {
            place(mob);
        }
        if (gait == null) {
            gait = MobGait.of(puppet);
        }
        following = 0;
        if (choice != playing) {
            // An equivalent choice keeps its clip clock; only a real change restarts it.
            if (choice == null || playing == null || !choice.same(playing)) {
                started = clock;
            }
            playing = choice;
        }
        // Per-mob phase, 0 to 399 ticks.
        int offset = (int) Math.floorMod(seed >> 17, 400L);
        // Start from the remembered spot and facing.
        double tx = mob.x;
        double tz = mob.z;
        float facing = mob.yaw;
        boolean walking = false;
        boolean grazing = false;
        // A simulated mob keeps to its tracked position rather than the animation.
        boolean followed = mob.simulated;
        MobAnimations.Animation animation = roam && choice != null && !followed ? choice.animation() : null;
        // Negative for up to 199 ticks after a clip starts, staggering mobs that play the same
        // clip.
        int t = clock - started - (int) Math.floorMod(seed, 200L);
        if (animation != null && t >= 0) {
            MobAnimations.Pose pose = animation.sample(t);
            tx += MobAnimations.worldX(pose.x(), pose.z(), choice.angle(), choice.mirror());
            tz += MobAnimations.worldZ(pose.x(), pose.z(), choice.angle(), choice.mirror());
            facing = MobAnimations.yaw(pose.heading(), choice.angle(), choice.mirror());
            walking = pose.walking();
            grazing = pose.grazing() && puppet instanceof Animal;
        } else if (roam && choice != null && !followed) {
            // No animation playing: turn between five headings around the remembered yaw, changing every
            // TURN_ROUND ticks in this mob's own phase.
            int round = Math.floorDiv(clock + offset, TURN_ROUND);
            // Headings of yaw -70, -35, 0, 35 or 70 degrees.
            facing = mob.yaw + (Math.floorMod(mix(seed, round), 5L) - 2L) * 35.0F;
        }
        if (home > 0.0F) {
            tx = Mth.lerp(home, tx, mob.x);
            tz = Mth.lerp(home, tz, mob.z);
            if (home >= 1.0F) {
                facing = mob.yaw;
            }
            // Stop grazing as soon as the mob starts heading home.
            grazing &= home < 0.01F;
        }
        double dx = tx - x;
        double dz = tz - z;
        double d = Math.hypot(dx, dz);
        // Followed mobs cover the gap to a new aim in about five ticks; others move faster the farther they are.
        double reach;
        if (followed) {
            if (tx != aimX || tz != aimZ) {
                aimX = tx;
                aimZ = tz;
                // E.g. a 1-block move of the aim gives 0.2 blocks per tick, later clamped to
                // 0.02..0.5.
                pace = d / 5.0;
            }
            reach = Mth.clamp(pace, 0.02, 0.5);
        } else {
            // Between 0.2 and 0.5 blocks a tick; the cap is reached at 20 blocks.
            reach = Math.max(0.2, Math.min(0.5, d / 40.0));
        }
        double step = gait.hops() ? hop(d, reach) : Math.min(d, reach);
        double fromX = x;
        double fromZ = z;
        // Farther than one step (or, for hoppers, two hop lengths) away: catching up, so the clip's ground is skipped.
        boolean catching = d > (gait.hops() ? reach + 2.0 * gait.length : reach);
        if (d > 1e-6) {
            x += dx / d * step;
            z += dz / d * step;
        }
        double ground = choice != null && !followed ? choice.ground().height(x, z) : Double.NaN;
        if (Double.isNaN(ground) || catching) {
            // Without clip ground, height moves toward the remembered y in proportion to the
            // horizontal step taken.
            ground = d > 1e-6 ? y + (mob.y - y) * Math.min(1.0, step / d) : mob.y;
        }
        // Ease toward the ground height, snapping once close.
        climbing = Math.abs(ground - y) > 0.05;
        y += (ground - y) * 0.4;
        if (Math.abs(ground - y) < 0.01) {
            y = ground;
        }
        // Must come after the step: the remaining distance decides a shorter rest on landing.
        land(d - step);
        // A mob in the air counts as walking.
        walking |= air >= 0;
        boolean going = !followed && (catching || air >= 0 || home > 0.0F && Math.hypot(x - fromX, z - fromZ) > 0.02);
        // Heads toward the aim, so a hopper resting between hops keeps its heading. atan2 measures
        // from +X; subtracting 90 turns it into Minecraft yaw.
        float turnTo = going && d > 1e-6 ? (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F : facing;
        // Idle mobs turn at 4 degrees a tick instead of TURN.
        body = Mth.approachDegrees(body, turnTo, !walking && !going && !followed ? 4.0F : TURN);
        // Followed mobs turn their head toward the tracked head yaw; others glance around their body yaw.
        if (followed) {
            head = Mth.approachDegrees(head, Float.isNaN(mob.head) ? body : mob.head, TURN);
        } else {
            // The glance is damped while moving and fades as the mob heads home.
            float look = grazing ? 0.0F : glance(seed, clock + offset) * (!walking && !catching ? 1.0F : 0.3F) * (1.0F - home);
            head = Mth.approachDegrees(head, body + look, 8.0F);
        }
        // Eases pitch 15% a tick toward 40 degrees while grazing, 0 otherwise.
        pitch = Mth.lerp(0.15F, pitch, grazing ? 40.0F : 0.0F);
        apply(puppet, Math.hypot(x - fromX, z - fromZ), tiny);
    }

    /** Moves the puppet toward the mob's real entity. Returns true once it is aligned with it, or after 120 ticks of
     * following. */
    boolean follow(LivingEntity puppet, MobMemory.Remembered mob, Entity real) {
        if (!placed) {
            place(mob);
        }
        if (gait == null) {
            gait = MobGait.of(puppet);
        }
        double tx = real.getX();
        double ty = real.getY();
        double tz = real.getZ();
        double dx = tx - x;
        double dz = tz - z;
        double d = Math.hypot(dx, dz);
        // Match the real entity's speed plus a pull growing with the distance, capped at 0.8 blocks a tick.
        double pace = Math.hypot(real.getX() - real.xo, real.getZ() - real.zo);
        // E.g. a still real entity 4 blocks away gives 0.06 + 0.2 = 0.26 blocks a tick.
        double reach = Math.min(0.8, pace + 0.06 + 0.05 * d);
        double step = gait.hops() ? hop(d, reach) : Math.min(d, reach);
        double fromX = x;
        double fromZ = z;
        climbing = Math.abs(ty - y) > 0.05;
        if (d > 1e-4) {
            x += dx / d * step;
            z += dz / d * step;
            y += (ty - y) * Math.min(1.0, step / d);
        } else {
            // Horizontally on top of it: just halve the height gap.
            y += (ty - y) * 0.5;
        }
        land(d - step);
        float yaw = real instanceof LivingEntity living ? living.yBodyRot : real.getYRot();
        // Face the direction of travel while far, the real entity's facing once near.
        float turnTo = d > 1.5 ? (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F : yaw;
        body = Mth.approachDegrees(body, turnTo, TURN);
        float headTo = real instanceof LivingEntity living ? living.yHeadRot : yaw;
        head = Mth.approachDegrees(head, d > 1.5 ? body : headTo, 10.0F);
        pitch = Mth.lerp(0.3F, pitch, real.getXRot());
        apply(puppet, Math.hypot(x - fromX, z - fromZ), false);
        // Never aligned mid-bound; also needs 0.1 blocks horizontally, 0.15 vertically and 15
        // degrees of body yaw.
        boolean there = air < 0 && Math.hypot(tx - x, tz - z) < 0.1 && Math.abs(ty - y) < 0.15
                && Math.abs(Mth.wrapDegrees(body - yaw)) < 15.0F;
        // tick resets following, so this gives up on the 121st consecutive unaligned follow call.
        return there || ++following > 120;
    }

    private void apply(LivingEntity puppet, double moved, boolean tiny) {
        // Record last tick's state before changing it so rendering interpolates from there.
        puppet.setOldPosAndRot();
        puppet.yBodyRotO = puppet.yBodyRot;
        puppet.yHeadRotO = puppet.yHeadRot;
        // Only set the position when it changed.
        if (puppet.getX() != x || puppet.getY() != y + lift || puppet.getZ() != z) {
            puppet.setPos(x, y + lift, z);
        }
        puppet.setYRot(body);
        puppet.setXRot(pitch);
        puppet.yBodyRot = body;
        puppet.yHeadRot = head;
        if (tiny) {
            Puppets.walk(puppet, 0.0F, 1.0F, 0.0F);
        } else {
            // Walk amount is the step times 4, capped at 1; e.g. 0.2 blocks gives 0.8.
            Puppets.walk(puppet, (float) Math.min(moved * 4.0, 1.0), 0.4F, puppet.isBaby() ? 3.0F : 1.0F);
            puppet.tickCount++;
        }
        // Climbing counts as airborne for the pose.
        if (gait != null) {
            gait.pose(puppet, tookOff, landed, lift > 0.0 || climbing);
        }
        // Cleared once the pose has seen it, so the squish spike fires on one tick only; land
        // clears landed itself.
        tookOff = false;
    }

    /** Hop state machine: idle out this hop's rest, take off, ride the arc until {@link #land} ends it. Returns the
     * horizontal step for this tick. */
    private double hop(double d, double reach) {
        if (air < 0) {
            if (rest > 0) {
                rest--;
                return 0.0;
            }
            // Under 0.3 blocks away, stay put rather than make a tiny hop.
            if (d < 0.3) {
                return 0.0;
            }
            // Cover at least one hop length, more when the reach is high, but never overshoot the target.
            hopPace = Math.min(d, Math.max(gait.length, reach * gait.air)) / gait.air;
            air = 0;
            tookOff = true;
        }
        // Never steps past the target.
        return Math.min(d, hopPace);
    }

    /** Advances the bound one tick. On landing, draws the rest before the next hop, shorter when {@code ahead}
     * (blocks left to the target) is more than four. */
    private void land(double ahead) {
        landed = false;
        // The takeoff tick already advances air to 1, so a bound moves for gait.air ticks and
        // lands when air reaches it.
        if (air >= 0 && ++air >= gait.air) {
            air = -1;
            landed = true;
            rest = gait.rest(seed, hops++, ahead);
        }
        lift = air >= 0 ? gait.lift(air) : 0.0;
    }
}
