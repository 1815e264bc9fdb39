package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.GhostRenderer;
import fr.fenvitec.livinghorizon.render.Sink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The blocky waver. It appears standing on a dry, visible column far from the player, turns to face them,
 * rises after {@value #STAND} ticks, and vanishes once looked at, approached, out of patience, or no longer
 * within drawn range. A called waver lingers longer and is marked by a beam. Everything client-side; nothing
 * in the world changes.
 */
public final class Waver {
    /** Minimum height of an auto-summoned waver's column above the player's feet and above sea level. */
    private static final double ABOVE_PLAYER = 12, ABOVE_SEA = 20;
    private static final int STAND = 30, PATIENCE = 600, CALLED_PATIENCE = 1800, SEARCH = 400;
    private static final double MIN = 60, MAX = 400, NEAR = 24;
    private static final BoxFigure.Shape SHAPE = new BoxFigure.Shape(0.75f, 0.25f, 0.75f, 0.50f, 0.25f, 0.72f,
            0.25f, 0.50f, 0.0f, 0x16161A, 0x16161A);

    private final EggCalendar calendar;
    private final RandomSource random = RandomSource.create();
    private final AtomicInteger generation = new AtomicInteger();
    private boolean searching, active, called;
    private double x, y, z;
    private float yaw, yawO;
    private int age, idle, searchAge;

    Waver(EggCalendar calendar) {
        this.calendar = calendar;
    }

    /** Searching for a spot or standing. */
    public boolean busy() {
        return searching || active;
    }

    public @Nullable Vec3 position() {
        return active ? new Vec3(x, y, z) : null;
    }

    /**
     * Waver into the far reaches. An auto-summon stands down if one is already out; a deliberate call replaces
     * whatever stands. The search samples rings of columns between {@value #MIN} blocks and the reach (a full
     * circle, or a narrow fan ahead when called) through the async sampler, keeps the dry ones visible in one
     * {@link Sight} batch, and picks one among the highest quarter.
     */
    public boolean summon(ClientLevel level, LocalPlayer player, boolean called) {
        if (!FarConfig.get().easterEggs || level.dimension() != Level.OVERWORLD) {
            return false;
        }
        if (busy() && !called) {
            return true; // keep what already stands
        }
        clear();
        double max = Math.min(MAX, Sight.reach());
        // With the reach at or under MIN there is no band left to search.
        if (max <= MIN) {
            if (called) EggLog.nowhere(5);
            return false;
        }
        int fans = called ? 11 : 32, rings = 10;
        double facing = Math.toRadians(player.getYRot());
        double[] px = new double[fans * rings], pz = new double[px.length];
        for (int i = 0, f = 0; f < fans; f++) {
            // A called fan spreads 11 rays 0.09 rad apart centred on the facing, about ±0.45 rad;
            // an auto-summon takes one random ray in each of 32 equal sectors.
            double angle = called ? facing + (f - (fans - 1) / 2.0) * 0.09
                    : (f + random.nextDouble()) * Math.PI * 2 / fans;
            for (int r = 0; r < rings; r++, i++) {
                // Ring r samples a random distance in its own band, e.g. with max 400 ring 0 lies
                // in 60 to 94 blocks.
                double d = MIN + (r + random.nextDouble()) * (max - MIN) / rings;
                // Minus sine and plus cosine follow the yaw convention where yaw 0 faces +Z;
                // flooring then adding 0.5 centres the sample on a block.
                px[i] = Mth.floor(player.getX() - Math.sin(angle) * d) + 0.5;
                pz[i] = Mth.floor(player.getZ() + Math.cos(angle) * d) + 0.5;
            }
        }
        // Set before the async stages, because begin() reads it to log and to pick the calendar
        // entry.
        this.called = called;
        searching = true;
        searchAge = 0;
        // Results from an earlier search are told apart by this generation, since clear() bumps it
        // on every new summon, timeout or disallowed tick.
        int mine = generation.get();
        double feetY = player.getY();
        var game = Minecraft.getInstance();
        Vec3 eye = player.getEyePosition();
        // Both stages continue on the client thread through the Minecraft executor, so the fields
        // here are only touched on that thread.
        Columns.read(level, px, pz).thenAcceptAsync(columns -> {
            // Drops columns from a search that has since been cleared or replaced.
            if (generation.get() != mine) return;
            List<Columns.Column> standing = new ArrayList<>();
            for (var column : columns) {
                if (column.dry() && (called || column.y() >= feetY + ABOVE_PLAYER && column.y() >= level.getSeaLevel() + ABOVE_SEA)) {
                    standing.add(column);
                }
            }
            double[] hx = new double[standing.size()], hy = new double[standing.size()], hz = new double[standing.size()];
            for (int i = 0; i < standing.size(); i++) {
                hx[i] = standing.get(i).x();
                // Sight is tested at head height above the column top, not at the feet.
                hy[i] = standing.get(i).y() + 1.6;
                hz[i] = standing.get(i).z();
            }
            Sight.of(level, player, eye, hx, hy, hz).thenAcceptAsync(seen -> {
                // The sight check can also finish after the search was superseded; its result is
                // then ignored.
                if (generation.get() != mine) return;
                searching = false;
                List<Columns.Column> seenTops = new ArrayList<>();
                for (int i = 0; i < seen.length; i++) {
                    if (seen[i]) seenTops.add(standing.get(i));
                }
                seenTops.sort((a, b) -> Double.compare(b.y(), a.y()));
                // Rounds the quarter up, so 5 visible tops keep the highest 2 and a single top is
                // still kept; no tops gives an empty sublist.
                var top = Sight.any(seenTops.subList(0, (seenTops.size() + 3) / 4), random);
                if (top != null) {
                    begin(top, player);
                } else if (called) {
                    EggLog.nowhere(5);
                }
            }, game);
        }, game);
        return true;
    }

    private void begin(Columns.Column top, LocalPlayer player) {
        EggLog.came(5, top.x(), top.y(), top.z(), player, called);
        // Only auto-summons are recorded in the calendar.
        if (!called) calendar.shown(5);
        x = top.x();
        y = top.y();
        z = top.z();
        yaw = yawO = facing(player);
        age = 0;
        active = true;
    }

    private void clear() {
        generation.incrementAndGet();
        searching = false;
        active = false;
    }

    public void tick(ClientLevel level, LocalPlayer player, boolean allowed, boolean calm) {
        if (!allowed) {
            if (busy()) clear();
            return;
        }
        if (!active && !searching) {
            // After 6000 quiet ticks each calm, bright tick has a 1 in 144000 chance; idle only
            // resets when this fires.
            if (++idle > 6000 && calm && level.isBrightOutside() && random.nextInt(144000) == 0) {
                idle = 0;
                summon(level, player, false);
            }
            return;
        }
        if (searching) {
            if (++searchAge > SEARCH) clear();
            return;
        }
        age++;
        yawO = yaw;
        yaw = facing(player);
        // Being looked at only counts once standing time is over.
        boolean looked = age > STAND && Herobrine.lookedAt(level, player, new Vec3(x, y + 1.2, z));
        if (looked || age > (called ? CALLED_PATIENCE : PATIENCE) || Math.hypot(player.getX() - x, player.getZ() - z) < NEAR
                || !Columns.drawn(level, player, x, z)) {
            clear();
        }
    }

    private float facing(LocalPlayer player) {
        return (float) Math.toDegrees(Math.atan2(-(player.getX() - x), player.getZ() - z));
    }

    public void submit(PoseStack pose, Vec3 camera, Sink collector, float partial) {
        if (!active) {
            return;
        }
        double px = x - camera.x, py = y - camera.y, pz = z - camera.z;
        double dist = Math.sqrt(px * px + py * py + pz * pz);
        // Past present depth the figure pulls in toward the camera and shrinks to match - never past the rim.
        GhostRenderer.noteDistance(dist + 5);
        double limit = DepthFar.of(Minecraft.getInstance()) * 0.95;
        // E.g. limit 300 at distance 600 gives 0.5, halving both offset and scale so the apparent
        // size stays the same.
        float pull = dist > limit ? (float) (limit / dist) : 1f;
        float t = age + partial;
        float bob = 0;
        if (t > STAND) {
            // Eases the rise in over the 8 ticks after STAND.
            float f = Math.min(1f, (t - STAND) / 8f);
            bob = -(150f + 22f * (float) Math.sin((t - STAND) * 0.55)) * f;
        }
        pose.pushPose();
        pose.translate((float) (px * pull), (float) (py * pull), (float) (pz * pull));
        pose.scale(pull, pull, pull);
        pose.rotate(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, yawO, yaw)));
        BoxFigure.draw(pose, collector, SHAPE, 0, bob, 0, Ufo.LIT);
        pose.popPose();
        if (called) {
            CalledBeam.submit(pose, camera, collector, px + camera.x, py + camera.y, pz + camera.z);
        }
    }
}
