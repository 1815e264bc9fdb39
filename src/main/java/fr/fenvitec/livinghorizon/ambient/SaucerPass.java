package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.GhostRenderer;
import fr.fenvitec.livinghorizon.render.Sink;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Draws (and moves) the one flying saucer at a time. */
public final class SaucerPass {

    private static final double CRUISE = 3.5, AWAY_GAIN = 0.03, AWAY_SPEED = 4.0; // cruise speed, away acceleration, away top speed
    private static final int AWAY_LONGEST = 6000; // ticks of flying away before it is dropped
    private static final double HALF = 650.0;  // distance between the start of the run and the spot ahead

    private final EggCalendar calendar;
    SaucerPass(EggCalendar calendar) { this.calendar = calendar; }

    private enum Phase { CRUISE, HOVER, AWAY }

    private final RandomSource random = RandomSource.create();
    private boolean active;
    private boolean called;
    private Phase phase = Phase.CRUISE;
    private int age, timer, idle;
    private double x, y, z, xo, yo, zo, hoverY, dirX, dirZ, awayX, awayY, awayZ, stopAt, travelled, speed;
    private float heading, tilt, tiltO, spin, spinO;

    public boolean busy() { return active; }

    // The saucer spawns far out to one side and flies across to a spot ahead of you; when called,
    // that spot is in the direction you look and the beam is drawn with it.
    public boolean summon(ClientLevel level, LocalPlayer p, boolean called) {
        if (!FarConfig.get().easterEggs || level.dimension() != Level.OVERWORLD) return false;
        if (active) return true;

        double toward = called ? Math.toRadians(p.getYRot()) + random.nextGaussian() * 0.15
                               : random.nextDouble() * (Math.PI * 2);
        double fx = -Math.sin(toward), fz = Math.cos(toward);
        double ahead = 200.0 + random.nextDouble() * 200.0;

        // fly sideways across the view, from the left or from the right
        double cross = random.nextBoolean() ? 1 : -1;
        dirX = -fz * cross; dirZ = fx * cross;
        x = xo = p.getX() + fx * ahead - dirX * HALF;
        z = zo = p.getZ() + fz * ahead - dirZ * HALF;
        // hovering well above whatever the horizon shows here — you look up to see it
        y = yo = Math.max(p.getY(), level.getSeaLevel()) + 110.0 + random.nextDouble() * 70.0;
        stopAt = HALF + random.nextGaussian() * 60.0;  // stops roughly at the spot ahead of you
        EggLog.came(2, x + dirX * stopAt, y, z + dirZ * stopAt, p, called);
        travelled = 0.0; heading = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
        tilt = tiltO = 14f; phase = Phase.CRUISE; timer = age = 0;
        this.called = called;
        return active = true;
    }

    public void tick(ClientLevel level, LocalPlayer p, boolean eggs, boolean quiet) {
        if (!eggs) { active = false; return; }

        if (!active) {
            int odds = level.isBrightOutside() ? 432000 : 144000;  // rarer by day than by night
            if (++idle > 2400 && quiet && random.nextInt(odds) == 0) {
                idle = 0;
                if (summon(level, p, false)) calendar.shown(2);
            }
            return;
        }

        age++;
        xo = x; yo = y; zo = z; spinO = spin; tiltO = tilt; spin += 9f;

        switch (phase) {
            case CRUISE -> {
                // ease to a stop at the hover spot
                double step = Math.min(CRUISE, Math.max(0.1, (stopAt - travelled) * 0.12));
                travelled += step; x += dirX * step; z += dirZ * step;
                tilt = (float) (14 * step / CRUISE);
                if (stopAt - travelled < 0.5) { phase = Phase.HOVER; timer = 40 + random.nextInt(40); hoverY = y; }
            }
            case HOVER -> {
                y = hoverY + 0.6 * Math.sin(age * 0.2); tilt = 0f;
                if (--timer <= 0) {       // turn and fly off on a rising line
                    double turn = (random.nextBoolean() ? 1 : -1) * (0.4 + random.nextDouble() * 0.8);
                    double rx = dirX * Math.cos(turn) - dirZ * Math.sin(turn);
                    double rz = dirX * Math.sin(turn) + dirZ * Math.cos(turn);
                    double up = 0.08 + random.nextDouble() * 0.12;
                    double len = Math.sqrt(1 + up * up);
                    awayX = rx / len; awayY = up / len; awayZ = rz / len;
                    heading = (float) Math.toDegrees(Math.atan2(-rx, rz));
                    speed = 0.2; timer = 0; phase = Phase.AWAY;
                }
            }
            case AWAY -> {            // accelerating away, climbing; gone once too small or after too long
                speed = Math.min(AWAY_SPEED, speed + AWAY_GAIN);
                x += awayX * speed; y += awayY * speed; z += awayZ * speed;
                tilt = Math.min(20f, tilt + 0.5f);
                if (Ufo.tiny(p.getEyePosition().distanceTo(new Vec3(x, y, z))) || ++timer > AWAY_LONGEST) active = false;
            }
        }
    }

    public void submit(PoseStack pose, Vec3 cam, Sink collector, float partialTick) {
        if (!active) return;
        double rx = Mth.lerp(partialTick, xo, x) - cam.x;
        double ry = Mth.lerp(partialTick, yo, y) - cam.y;
        double rz = Mth.lerp(partialTick, zo, z) - cam.z;
        double distance = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // let the ghost renderer know how far out something is drawn
        GhostRenderer.noteDistance(distance + 20);

        // Shrink what sails past the draw distance back onto it; closer than that it stays true-size.
        double beyond = DepthFar.of(Minecraft.getInstance()) * 0.95;
        float shrink = distance > beyond ? (float) (beyond / distance) : 1f;

        // move and scale by the same factor, so it looks the same from the camera
        pose.pushPose();
        pose.translate((float) (rx * shrink), (float) (ry * shrink), (float) (rz * shrink));
        pose.scale(shrink, shrink, shrink);
        Ufo.saucer(pose, collector, heading, Mth.lerp(partialTick, tiltO, tilt),
                Mth.lerp(partialTick, spinO, spin), age / 5 % 3);
        pose.popPose();
        if (called) CalledBeam.submit(pose, cam, collector, rx + cam.x, ry + cam.y, rz + cam.z);
    }
}
