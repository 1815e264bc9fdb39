/*
 * Draws a two-layer vertical light column from 4 to 260 units above a world point. It widens with
 * distance so it stays visible, and it is drawn closer and smaller when the point lies past the
 * far depth plane.
 */
package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.Sink;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

final class CalledBeam {

    private static final float FROM = 4f;
    private static final float HEIGHT = 256f;

    private static final double WIDTH = 1 / 150.0;
    private static final double NARROWEST = 0.3;

    private CalledBeam() {
    }

    static void submit(
            PoseStack stack, Vec3 camera, Sink collector, double x, double y, double z
    ) {
        double dx = x - camera.x, dy = y - camera.y, dz = z - camera.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Pull far beams inside the depth range, scaled down so they keep their apparent size
        double reach = DepthFar.of(Minecraft.getInstance()) * 0.95;
        // With reach 950 and a beam 1900 away, pull is 0.5, so the beam is drawn at half its
        // offset and half its size and covers the same angle on screen.
        float pull = distance > reach ? (float) (reach / distance) : 1f;

        // The core's half-width at 30 blocks is max(0.3, 0.2)/2 = 0.15, and at 300 blocks it is
        // 2/2 = 1, giving a glow of 2.2 per side.
        float core = (float) Math.max(NARROWEST, distance * WIDTH) / 2f;
        float glow = core * 2.2f;

        stack.pushPose();
        stack.translate((float) (dx * pull), (float) (dy * pull), (float) (dz * pull));
        stack.scale(pull, pull, pull);

        collector.draw(stack, Ufo.GLOW, (pose, out) -> {
            Ufo.box(pose, out, -core, FROM, -core, core, FROM + HEIGHT, core, 255, 255, 255, 210,
                    0xF000F0);
            Ufo.box(pose, out, -glow, FROM, -glow, glow, FROM + HEIGHT, glow, 200, 230, 255, 70,
                    0xF000F0);
        });

        stack.popPose();
    }
}
