/*
 * Writes info log lines about appearances, but only when the JVM runs with the system property
 * lh.ee set to true. Coordinates are floored, and the distance is horizontal and rounded to whole
 * blocks.
 */
package fr.fenvitec.livinghorizon.ambient;

import fr.fenvitec.livinghorizon.LivingHorizonClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

public final class EggLog {

    public static final boolean ON = Boolean.getBoolean("lh.ee");

    private EggLog() {
    }

    static void came(int n, double x, double y, double z, LocalPlayer self, boolean asked) {
        if (!ON) {
            return;
        }
        LivingHorizonClient.LOGGER.info("ee{} at {} {} {}, {} blocks away, {}", n, Mth.floor(x),
                Mth.floor(y), Mth.floor(z), Math.round(Math.hypot(x - self.getX(), z - self.getZ())),
                asked ? "called" : "by chance");
    }

    static void nowhere(int n) {
        if (ON) {
            LivingHorizonClient.LOGGER.info("ee{} found no place", n);
        }
    }
}
