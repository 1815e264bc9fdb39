package fr.fenvitec.livinghorizon.track;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The physical relationships between a body and the block grid.
 */
final class Footing {
    /** Standing body height. */
    static final double STANDING = 1.8;

    /** Half the default body's width. */
    static final double HALF = 0.3;

    private Footing() {}

    /** The body's box standing on the plane. */
    private static AABB body(double x, double y, double z, double half, double height) {
        // The box starts 0.05 above the plane so the floor under the feet does not count as
        // blocking. Standing at y = 64 on a full block topped at 64, the box begins at 64.05 and
        // misses it.
        return new AABB(x - half, y + 0.05, z - half, x + half, y + height, z + half);
    }

    /** Whether a body of this height fits at that point of the level. */
    static boolean fits(ClientLevel level, double x, double y, double z, double height) {
        return fits(level, x, y, z, HALF, height);
    }

    /** {@link #fits} for an entity of that width, its hitbox rather than the default player's. */
    static boolean fits(ClientLevel level, double x, double y, double z, double half, double height) {
        return free(level, body(x, y, z, half, height));
    }

    /** Whether the body takes its weight on that plane from what is beneath it. */
    static boolean supported(ClientLevel level, double x, double y, double z) {
        return supported(level, x, y, z, HALF);
    }

    /** Whether the body can move vertically from y to target without meeting anything solid. */
    static boolean clear(ClientLevel level, double x, double y, double target, double z, double height) {
        // The box covers the whole path. From y = 64 to target = 66 with height 1.8 it spans 64.05
        // to 67.8, so anything along the move fails it.
        return free(level, body(x, Math.min(y, target), z, HALF, height + Math.abs(target - y)));
    }

    /** Whether nothing solid intersects the box. */
    static boolean free(ClientLevel level, AABB box) {
        // Every cell the box touches is read, but only the collision parts that actually meet the
        // box count. A partial block such as a slab only blocks where its shape reaches.
        for (BlockPos at : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(at);
            // Doors and fence gates are skipped whatever their state, so a closed one never blocks
            // here and never counts as ground below.
            if (state.isAir() || passable(state)) {
                continue;
            }
            for (AABB part : state.getCollisionShape(level, at).toAabbs()) {
                if (part.move(at.getX(), at.getY(), at.getZ()).intersects(box)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether this shaped closure is one the subject passes through rather than stands on. */
    static boolean passable(BlockState state) {
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock;
    }

    /** The top face of the solid it stands on. */
    static double ground(ClientLevel level, double x, double y, double z, double bottom) {
        return ground(level, x, y, z, bottom, HALF);
    }

    /**
     * The top face of the solid it stands on.
     *
     * The highest collision face within the column between bottom and y that is not above y, or NaN if there is none.
     */
    static double ground(ClientLevel level, double x, double y, double z, double bottom, double half) {
        // The column spans the body's width from bottom up to y itself, so a face level with the
        // feet is found.
        AABB column = new AABB(x - half, bottom, z - half, x + half, y, z + half);
        double top = Double.NaN;
        for (BlockPos at : BlockPos.betweenClosed(
                BlockPos.containing(column.minX, column.minY, column.minZ),
                BlockPos.containing(column.maxX, column.maxY, column.maxZ))) {
            BlockState state = level.getBlockState(at);
            if (state.isAir() || passable(state)) {
                continue;
            }
            for (AABB part : state.getCollisionShape(level, at).toAabbs()) {
                AABB placed = part.move(at.getX(), at.getY(), at.getZ());
                // The 1.0e-4 allowance keeps a face lying at y up to rounding. While top is still
                // NaN, maxY <= top is false, so the first face met is always taken.
                if (!placed.intersects(column)
                        || placed.maxY > y + 1.0e-4
                        || placed.maxY <= top) {
                    continue;
                }
                top = placed.maxY;
            }
        }
        return top;
    }

    /** The highest level the body has to drop to from standing at that plane. */
    static double floorBelow(ClientLevel level, double x, double y, double z) {
        return floorBelow(level, x, y, z, HALF);
    }

    /**
     * The highest level the body can drop to from standing at that plane.
     *
     * A fluid surface between the plane and the floor stops the fall there; with neither, the plane itself is kept.
     */
    static double floorBelow(ClientLevel level, double x, double y, double z, double half) {
        // The floor is NaN when nothing solid lies anywhere below; the fluid scan then runs down
        // to the bottom of the level.
        double floor = ground(level, x, y, z, level.getMinY(), half);
        double lowest = Double.isNaN(floor) ? level.getMinY() : floor;
        // This scans down from the feet block. The first fluid whose surface is not above the feet
        // is where the fall stops, and fluid the feet are already inside is passed over.
        for (int by = BlockPos.containing(x, y, z).getY(); by >= Math.floor(lowest); by--) {
            BlockPos at = BlockPos.containing(x, by, z);
            FluidState fluid = level.getFluidState(at);
            if (fluid.isEmpty()) {
                continue;
            }
            double surface = by + fluid.getHeight(level, at);
            if (surface <= y + 1.0e-4) {
                // The higher of the two wins, since the body stops at whichever it meets first.
                return Double.isNaN(floor) ? surface : Math.max(floor, surface);
            }
        }
        return Double.isNaN(floor) ? y : floor;
    }

    /**
     * The plane above that makes a body of this size stand again, or the plane itself if there is none.
     */
    static double freeAbove(ClientLevel level, double x, double y, double z, double height) {
        return freeAbove(level, x, y, z, HALF, height);
    }

    /** {@link #freeAbove} for a body of that width. */
    static double freeAbove(ClientLevel level, double x, double y, double z, double half, double height) {
        // Only whole-block planes are tried, from the block above the current one up to the build
        // limit; minY + height is one past the top block.
        int top = level.getMinY() + level.getHeight();
        for (int by = (int) Math.floor(y) + 1; by < top; by++) {
            if (!fits(level, x, by, z, half, height)) {
                continue;
            }
            // Once a whole-block plane fits, the body settles onto a top within the block just
            // below, if it also fits there. A fit at 66 over a slab topped at 65.5 gives 65.5.
            double landed = ground(level, x, by, z, by - 1, half);
            return Double.isNaN(landed) || !fits(level, x, landed, z, half, height) ? by : landed;
        }
        return y;
    }

    /**
     * Whether the body takes its weight on that point from what is beneath it.
     *
     * Fluid at the feet or just below them counts as holding it up.
     */
    static boolean supported(ClientLevel level, double x, double y, double z, double half) {
        // Anything solid in a thin slab from 0.1 below to 0.01 above the feet holds the body.
        if (!free(level, new AABB(x - half, y - 0.1, z - half, x + half, y + 0.01, z + half))) {
            return true;
        }
        // The second probe catches fluid in the block below when the feet lie on a block boundary.
        return !level.getFluidState(BlockPos.containing(x, y + 0.05, z)).isEmpty()
                || !level.getFluidState(BlockPos.containing(x, y - 0.1, z)).isEmpty();
    }

    /** Where a body fits when it stands on top of the block at this place, or no answer at all. */
    static double stand(ClientLevel level, int x, int y, int z) {
        return stand(level, x, y, z, HALF, STANDING);
    }

    /** {@link #stand} for a body of that width. */
    static double stand(ClientLevel level, int x, int y, int z, double half, double height) {
        BlockPos feet = new BlockPos(x, y, z);
        // An unloaded chunk, fluid at the feet or a burning block at the feet gives NaN before any
        // shape is read.
        if (!level.hasChunkAt(feet)
                || !level.getFluidState(feet).isEmpty()
                || burns(level.getBlockState(feet))) {
            return Double.NaN;
        }
        double cx = x + 0.5;
        double cz = z + 0.5;
        // Tops are searched at the block's centre from half a block below its base to 0.6 above
        // it, and the next check drops anything under y. So a full block below gives y, and a
        // bottom slab in the block gives y + 0.5.
        double top = ground(level, cx, y + 0.6, cz, y - 0.5, half);
        if (Double.isNaN(top) || top < y - 0.001) {
            return Double.NaN;
        }
        // A burning block beneath rules the place out only when the body stands straight on it.
        // Something in the feet block that lifts the top above y keeps the place usable.
        if (burns(level.getBlockState(feet.below())) && top <= y + 0.001) {
            return Double.NaN;
        }
        return fits(level, cx, top, cz, half, height) ? top : Double.NaN;
    }

    /** Where a body that is this wide and floats fits on this water block, or no answer at all. */
    static double afloat(ClientLevel level, int x, int y, int z, double half, double height) {
        BlockPos at = new BlockPos(x, y, z);
        if (!level.hasChunkAt(at)) {
            return Double.NaN;
        }
        FluidState fluid = level.getFluidState(at);
        // Only the topmost water block of a column is accepted, so surface is the real water
        // surface.
        if (!fluid.is(FluidTags.WATER) || !level.getFluidState(at.above()).isEmpty()) {
            return Double.NaN;
        }
        double surface = y + fluid.getHeight(level, at);
        return fits(level, x + 0.5, surface, z + 0.5, half, height) ? surface : Double.NaN;
    }

    /**
     * Whether standing on this block sets the body alight: fire, magma or a lit campfire.
     */
    static boolean burns(BlockState state) {
        // The && binds tighter than ||, so the LIT check applies only to campfires. The instanceof
        // test comes first because reading LIT from a block without it throws.
        return state.is(BlockTags.FIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.getBlock() instanceof CampfireBlock && state.getValue(CampfireBlock.LIT);
    }

    /** Whether any part of the body is in a block that sets it alight. */
    static boolean inFire(ClientLevel level, double x, double y, double z, double height) {
        // Only the column through x, z is checked, one cell per block from the feet up to the
        // head, without the body's width.
        for (int by = (int) Math.floor(y); by <= Math.floor(y + height); by++) {
            BlockPos at = BlockPos.containing(x, by, z);
            if (level.getFluidState(at).is(FluidTags.LAVA) || burns(level.getBlockState(at))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the body stands in water or takes its weight from it. */
    static boolean wet(ClientLevel level, double x, double y, double z) {
        if (level.getFluidState(BlockPos.containing(x, y + 0.05, z)).is(FluidTags.WATER)) {
            return true;
        }
        // Water just below the feet counts only when nothing solid holds the body up.
        return level.getFluidState(BlockPos.containing(x, y - 0.1, z)).is(FluidTags.WATER)
                && free(level, new AABB(x - HALF, y - 0.1, z - HALF, x + HALF, y + 0.01, z + HALF));
    }

    /** The surface of the water the body stands in, or the plane itself if it does not. */
    static double surface(ClientLevel level, double x, double y, double z) {
        int top = level.getMinY() + level.getHeight();
        // This starts at the feet block; if it holds no water, the block below is tried, which
        // covers feet resting exactly on a water block's top.
        BlockPos.MutableBlockPos at = BlockPos.containing(x, y + 0.05, z).mutable();
        if (!level.getFluidState(at).is(FluidTags.WATER)) {
            at.move(0, -1, 0);
        }
        double surface = y;
        // This climbs while the column stays water, so the result is the top of the whole water
        // stack, stopping at the build limit.
        while (at.getY() < top) {
            FluidState fluid = level.getFluidState(at);
            if (!fluid.is(FluidTags.WATER)) {
                break;
            }
            surface = at.getY() + fluid.getHeight(level, at);
            at.move(0, 1, 0);
        }
        return surface;
    }

    /**
     * Whether the chunks at the point and at the eight points {@code radius} out around it are loaded, which is how much room a search for dry
     * land needs.
     */
    static boolean loadedAround(ClientLevel level, double x, double z, int radius) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Stepping by radius visits -radius, 0 and radius on each axis: the point itself and eight
        // around it.
        for (int dx = -radius; dx <= radius; dx += radius) {
            for (int dz = -radius; dz <= radius; dz += radius) {
                if (!level.hasChunkAt(new BlockPos(bx + dx, 0, bz + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The nearest column within {@code radius} of the point that has standing room up to three blocks above the water, or null if there is none.
     */
    static @Nullable Vec3 shore(ClientLevel level, double x, double y, double z, int radius) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The 0.001 step down keeps a surface on a block boundary in the water block: 64.0 gives
        // 63, and 63.89 also gives 63.
        int water = (int) Math.floor(surface(level, x, y, z) - 0.001);
        Vec3 best = null;
        double bestCost = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int across = dx * dx + dz * dz;
                // The cost is never below across, so a column whose squared distance already
                // reaches bestCost cannot win.
                if (across > radius * radius || across >= bestCost) {
                    continue;
                }
                // Climbing the bank counts against what is on it, so a level shore beats a higher one at the same distance.
                for (int by = water; by <= water + 3; by++) {
                    double height = stand(level, bx + dx, by, bz + dz);
                    if (Double.isNaN(height)) {
                        continue;
                    }
                    // Climbing adds at most 0.3, less than the step of 1 between squared
                    // distances, so it only breaks ties. Across 4 at three blocks up costs 4.3,
                    // still below across 5 at water level.
                    double cost = across + (by - water) * 0.1;
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = new Vec3(bx + dx + 0.5, height, bz + dz + 0.5);
                    }
                    // Only the lowest standing place in a column is weighed, since it is that
                    // column's cheapest.
                    break;
                }
            }
        }
        return best;
    }

    /** Whether the eyes are beneath the water surface at that point. */
    static boolean underWater(ClientLevel level, double x, double eyes, double z) {
        BlockPos at = BlockPos.containing(x, eyes, z);
        FluidState fluid = level.getFluidState(at);
        return fluid.is(FluidTags.WATER)
                && eyes < at.getY() + fluid.getHeight(level, at);
    }
}
