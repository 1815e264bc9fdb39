package fr.fenvitec.livinghorizon.track;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;

import org.jspecify.annotations.Nullable;

/** Movement style for ground mobs: walkers glide with no airborne phase; hoppers bound in arcs with a rest between
 * bounds and a pose reaction (squish for cube mobs, jump pose for rabbits). Chickens flap while airborne. No hopper
 * leaves the ground by more than {@link #height}. */
enum MobGait {
    WALK(0, 0.0, 0.0, 0, 0),
    RABBIT(10, 0.55, 1.4, 3, 8),
    SLIME(10, 0.9, 1.8, 10, 30),
    MAGMA_CUBE(14, 1.6, 2.2, 30, 90);

    final int air;
    final double height;
    final double length;
    final int restMin;
    final int restMax;

    MobGait(int air, double height, double length, int restMin, int restMax) {
        this.air = air;
        this.height = height;
        this.length = length;
        this.restMin = restMin;
        this.restMax = restMax;
    }

    boolean hops() {
        return air > 0;
    }

    /**
     * Only rabbits, slimes and magma cubes hop; every other type, chickens included, walks.
     */
    static MobGait of(LivingEntity entity) {
        EntityType<?> type = entity.getType();
        if (type == EntityTypes.RABBIT) {
            return RABBIT;
        }
        if (type == EntityTypes.MAGMA_CUBE) {
            return MAGMA_CUBE;
        }
        if (type == EntityTypes.SLIME) {
            return SLIME;
        }
        return WALK;
    }

    /** Ticks to idle before hop number {@code hop}, shorter when the way ahead is far. */
    int rest(long seed, int hop, double ahead) {
        // Deterministic per seed and hop index; the +1 makes restMax reachable, e.g. SLIME draws
        // from 21 values, 10 to 30 ticks.
        int rest = restMin + (int) Math.floorMod(MobMotion.mix(seed, hop), restMax - restMin + 1L);
        // A far target cuts the rest to a third, e.g. a 90-tick magma cube rest becomes 30.
        return ahead > 4.0 ? rest / 3 : rest;
    }

    /** Airborne height at {@code tick} of the bound: a symmetric parabola peaking at {@link #height}. */
    double lift(int tick) {
        // u runs 0 to 1 over the bound; e.g. SLIME at tick 5 of 10 gives u = 0.5 and lift 0.9 * 4
        // * 0.25 = 0.9, the peak.
        double u = Mth.clamp((double) tick / air, 0.0, 1.0);
        return height * 4.0 * u * (1.0 - u);
    }

    /** Drives the hop pose: {@code tookOff} when the bound begins (a squish spike), {@code landed} when it ends,
     * {@code airborne} while the body is lifted (flapping). */
    void pose(LivingEntity entity, boolean tookOff, boolean landed, boolean airborne) {
        AbstractCubeMob cube = cube(entity);
        if (cube != null) {
            // Keep the previous squish so rendering can interpolate between ticks.
            cube.oSquish = cube.squish;
            if (tookOff) {
                cube.targetSquish = 1.0F;
            } else if (landed) {
                cube.targetSquish = -0.5F;
            }
            // Squish moves halfway to the target each tick while the target decays toward zero;
            // magma cubes decay it slower (0.9 against 0.6), so their squish lasts longer.
            cube.squish += (cube.targetSquish - cube.squish) * 0.5F;
            cube.targetSquish *= this == MAGMA_CUBE ? 0.9F : 0.6F;
        }
        if (entity instanceof Rabbit rabbit) {
            if (tookOff) {
                // The jump animation spans exactly the bound's airborne ticks.
                rabbit.jumpDuration = air;
                rabbit.jumpTicks = 0;
            } else if (rabbit.jumpTicks < rabbit.jumpDuration) {
                rabbit.jumpTicks++;
            } else {
                rabbit.jumpTicks = 0;
                rabbit.jumpDuration = 0;
            }
        }
        if (entity instanceof Chicken chicken) {
            chicken.oFlap = chicken.flap;
            chicken.oFlapSpeed = chicken.flapSpeed;
            // Flap speed climbs 1.2 per airborne tick and falls 0.3 per grounded tick, kept within
            // 0 to 1.
            chicken.flapSpeed = Mth.clamp(chicken.flapSpeed + (airborne ? 4.0F : -1.0F) * 0.3F, 0.0F, 1.0F);
            if (airborne && chicken.flapping < 1.0F) {
                chicken.flapping = 1.0F;
            }
            chicken.flapping *= 0.9F;
            chicken.flap += chicken.flapping * 2.0F;
        }
    }

    /** Forces the standing pose: slimes unsquished, rabbits not jumping, wings folded. Returns a closure restoring
     * the previous state. */
    static Runnable atRest(Object entity) {
        // Only the first matching kind is reset; the returned closure puts back exactly the fields
        // changed here.
        AbstractCubeMob cube = entity instanceof LivingEntity living ? cube(living) : null;
        if (cube != null) {
            float squish = cube.squish;
            float old = cube.oSquish;
            float target = cube.targetSquish;
            cube.targetSquish = 0.0F;
            cube.oSquish = 0.0F;
            cube.squish = 0.0F;
            return () -> {
                cube.squish = squish;
                cube.oSquish = old;
                cube.targetSquish = target;
            };
        }
        if (entity instanceof Rabbit rabbit) {
            int ticks = rabbit.jumpTicks;
            int duration = rabbit.jumpDuration;
            rabbit.jumpDuration = 0;
            rabbit.jumpTicks = 0;
            return () -> {
                rabbit.jumpTicks = ticks;
                rabbit.jumpDuration = duration;
            };
        }
        if (entity instanceof Chicken chicken) {
            float speed = chicken.flapSpeed;
            float oldSpeed = chicken.oFlapSpeed;
            chicken.oFlapSpeed = 0.0F;
            chicken.flapSpeed = 0.0F;
            return () -> {
                chicken.flapSpeed = speed;
                chicken.oFlapSpeed = oldSpeed;
            };
        }
        // Other entities have no pose to reset, so restoring does nothing.
        return () -> {};
    }

    private static @Nullable AbstractCubeMob cube(LivingEntity entity) {
        return entity instanceof AbstractCubeMob cube ? cube : null;
    }
}
