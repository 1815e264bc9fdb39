/*
 * Samples ground columns at horizontal points and returns each one's height, water flag, biome id
 * and leaves flag. Points well inside the client render distance are read straight from the loaded
 * level. Points well beyond it, but within Sight.farClear(), are queried asynchronously through
 * LodWorld. Everything else, including a 32-block band around the render edge, comes back unknown.
 * Results keep the input order, so callers can group neighbouring points by index.
 */
package fr.fenvitec.livinghorizon.ambient;

import fr.fenvitec.livinghorizon.compat.LodWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

final class Columns {

    /**
     * y is NaN for an unknown column, and canopy, a leaves surface, is only ever set for far
     * reads.
     */
    record Column(double x, double z, double y, boolean water, String biome, boolean canopy) {

        boolean known() {
            return !Double.isNaN(y);
        }

        boolean dry() {
            return known() && !water && !canopy;
        }
    }

    private Columns() {
    }

    static boolean drawn(ClientLevel level, LocalPlayer self, double x, double z) {
        double across = Math.hypot(x - self.getX(), z - self.getZ());
        double edge = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;

        // With a 12-chunk render distance the edge is 192. A point 170 blocks away must be in a
        // loaded chunk, one at 200 is rejected, and one at 220 passes if it lies within the far
        // clear-sight range.
        if (across <= edge - 16) {
            return loaded(level, x, z);
        }
        if (across >= edge + 16) {
            return across <= Sight.farClear();
        }
        return false;
    }

    static boolean loaded(ClientLevel level, double x, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);

        // A WORLD_SURFACE height at the minimum Y means the column holds no blocks yet, so a
        // present but empty chunk counts as not loaded.
        return level.hasChunk(bx >> 4, bz >> 4)
                && level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) > level.getMinY();
    }

    static CompletableFuture<Column[]> read(ClientLevel level, double[] xs, double[] zs) {
        Column[] found = new Column[xs.length];
        List<Integer> far = new ArrayList<>();
        LocalPlayer self = Minecraft.getInstance().player;
        double edge = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16;

        for (int i = 0; i < xs.length; i++) {
            int bx = Mth.floor(xs[i]), bz = Mth.floor(zs[i]);

            if (self == null || !drawn(level, self, xs[i], zs[i])) {
                found[i] = new Column(xs[i], zs[i], Double.NaN, false, "", false);
            } else if (Math.hypot(xs[i] - self.getX(), zs[i] - self.getZ()) > edge) {
                far.add(i);
            } else {
                // The heightmap gives the first free position above the top blocking block,
                // ignoring leaves, so under is that top block and its fluid decides water.
                int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                BlockPos under = new BlockPos(bx, top - 1, bz);
                String biome = level.getBiome(under).unwrapKey()
                        .map(key -> key.identifier().toString()).orElse("");

                found[i] = new Column(xs[i], zs[i], top, !level.getFluidState(under).isEmpty(),
                        biome, false);
            }
        }
        if (far.isEmpty()) {
            return CompletableFuture.completedFuture(found);
        }
        int bottom = level.getMinY();
        int[] fx = new int[far.size()], fz = new int[far.size()];

        for (int k = 0; k < far.size(); k++) {
            fx[k] = Mth.floor(xs[far.get(k)]);
            fz[k] = Mth.floor(zs[far.get(k)]);
        }
        // handle runs on failure too: a null array, a null entry or a surface at or below the
        // minimum Y leaves that column unknown, so the future never completes with the error.
        return LodWorld.surfaces(fx, fz).handle((surfaces, error) -> {
            for (int k = 0; k < far.size(); k++) {
                int i = far.get(k);
                LodWorld.Surface surface = surfaces == null ? null : surfaces[k];
                found[i] = surface != null && surface.y() > bottom
                        ? new Column(xs[i], zs[i], surface.y() + 1, surface.water(), surface.biome(),
                        surface.block() != null && surface.block().is(BlockTags.LEAVES))
                        : new Column(xs[i], zs[i], Double.NaN, false, "", false);
            }
            return found;
        });
    }
}
