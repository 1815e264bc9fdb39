package fr.fenvitec.livinghorizon.ambient;

import fr.fenvitec.livinghorizon.compat.LodWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Line-of-sight and reach helpers for the ambient ghosts. */
final class Sight {

    private Sight() {}

    static double reach() {
        Minecraft mc = Minecraft.getInstance();
        return Math.max(mc.options.getEffectiveRenderDistance() * 16 - 16, farClear());
    }

    /** Clear distance reported by LodWorld, refreshed at most once a second. */
    private static double farClear;
    private static long farClearAt = Long.MIN_VALUE;

    static double farClear() {
        long now = System.nanoTime();
        if (farClearAt == Long.MIN_VALUE || now - farClearAt > 1_000_000_000L) {
            farClear = LodWorld.clearDistance();
            farClearAt = now;
        }
        return farClear;
    }

    /** A random pick from the list, or null if it is empty. */
    static <T> @Nullable T any(List<T> spots, RandomSource random) {
        return spots.isEmpty() ? null : spots.get(random.nextInt(spots.size()));
    }

    /** Which of these world spots have a clear line from the eye.
     *
     *  Columns whose chunk is loaded are tested against blocks here; the rest are asked of
     *  LodWorld. Spots it gives no answer for stay unseen. */
    static CompletableFuture<boolean[]> of(ClientLevel level, LocalPlayer p,
            Vec3 eye, double[] xs, double[] ys, double[] zs) {
        boolean[] out = new boolean[xs.length];
        List<Integer> unloaded = new ArrayList<>();
        for (int i = 0; i < xs.length; i++) {
            if (level.hasChunk(Mth.floor(xs[i]) >> 4, Mth.floor(zs[i]) >> 4)) {
                out[i] = Ghosts.inSight(level, p, eye, xs[i], ys[i], zs[i]);
            } else {
                unloaded.add(i);
            }
        }
        if (unloaded.isEmpty()) return CompletableFuture.completedFuture(out);

        double[] fx = new double[unloaded.size()], fy = new double[fx.length], fz = new double[fx.length];
        for (int k = 0; k < fx.length; k++) {
            fx[k] = xs[unloaded.get(k)];
            fy[k] = ys[unloaded.get(k)];
            fz[k] = zs[unloaded.get(k)];
        }
        return LodWorld.blocked(eye, fx, fy, fz, 1.0).handle((blocked, unused) -> {
            if (blocked != null) for (int k = 0; k < unloaded.size() && k < blocked.length; k++) out[unloaded.get(k)] = !blocked[k];
            return out;
        });
    }
}
