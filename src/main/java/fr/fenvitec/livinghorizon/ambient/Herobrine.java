/*
 * Places a distant player-shaped watcher that stands facing the player and leaves soon after being
 * looked at. summon scatters 48 candidate columns and starts an async Columns.read, whose result
 * lands in an AtomicReference. tick then polls search, which tests sight to loaded candidates
 * directly and asks LodWorld.blocked about unloaded ones before placing a RemotePlayer puppet.
 * tick also keeps the nightly countdown, updates the puppet's pose, and removes it on distance,
 * daylight, level change or after it is seen. submit draws only its glowing eyes, pulled within
 * depth range. A generation counter invalidates late async results.
 */
package fr.fenvitec.livinghorizon.ambient;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.compat.LodWorld;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.Sink;
import fr.fenvitec.livinghorizon.track.Puppets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class Herobrine {
    static final UUID STEVE = new UUID(0, 15);

    /**
     * The figure is removed when its horizontal distance is under NEAR or over LOST.
     */
    private static final double NEAR = 24;
    private static final double LOST = 600;
    /**
     * Candidates lie between MIN, or CALLED on request, and the smaller of MAX and Sight.reach().
     */
    private static final double MIN = 60;
    private static final double MAX = 400;
    private static final double CALLED = 80;
    private static final int SEARCH = 400;

    /**
     * Ticks a called figure waits to be looked at before leaving; uncalled figures have no such
     * limit.
     */
    private static final int PATIENCE = 1800;

    private static final RenderType EYES = RenderTypes.eyes(Ufo.SHEET);

    private static final float PIXEL = 0.05859375f;
    private static final float NECK = 24.016f;

    /**
     * Candidates already known to be in sight, and candidates in unloaded chunks awaiting a LOD
     * visibility check.
     */
    private record Search(List<Vec3> clear, List<Vec3> far) {
    }

    private final EggCalendar calendar;

    private final RandomSource random = RandomSource.create();
    /**
     * Hand-off slots filled by async callbacks and emptied by search with getAndSet, so each
     * result is consumed once.
     */
    private final AtomicReference<Columns.Column @Nullable []> found = new AtomicReference<>();
    private final AtomicReference<boolean @Nullable []> farSight = new AtomicReference<>();
    private final AtomicInteger generation = new AtomicInteger();
    private @Nullable Search search;
    private @Nullable RemotePlayer figure;
    private boolean searching, called;
    /**
     * wait is -1 in daylight; leaveIn is -1 until the figure is first looked at.
     */
    private int wait = -1, age, leaveIn, searchAge;

    Herobrine(EggCalendar calendar) {
        this.calendar = calendar;
    }

    public boolean busy() {
        return searching || figure != null;
    }

    public @Nullable RemotePlayer figure() {
        return figure;
    }

    /**
     * Returns true when a search starts, or when one is already running for an uncalled request. A
     * called request drops any current figure and restarts.
     */
    public boolean summon(ClientLevel level, LocalPlayer self, boolean called) {
        if (!FarConfig.get().easterEggs || level.dimension() != Level.OVERWORLD) return false;
        if (busy() && !called) return true;
        figure = null;

        double near = called ? CALLED : MIN;
        double far = Math.min(MAX, Sight.reach());
        if (far <= near) {
            if (called) EggLog.nowhere(4);
            return false;
        }

        int count = 48;
        double yaw = Math.toRadians(self.getYRot());
        double[] xs = new double[count];
        double[] zs = new double[count];
        for (int i = 0; i < count; i++) {
            double bearing = called
                    ? yaw + (random.nextDouble() * 2 - 1) * 0.5
                    : random.nextDouble() * Math.PI * 2;
            double distance = near + random.nextDouble() * (far - near);
            // Candidates are snapped to block centres. For a called summon the bearing stays
            // within half a radian of the player's yaw.
            xs[i] = Mth.floor(self.getX() - Math.sin(bearing) * distance) + 0.5;
            zs[i] = Mth.floor(self.getZ() + Math.cos(bearing) * distance) + 0.5;
        }

        this.called = called;
        found.set(null);
        farSight.set(null);
        search = null;
        // Incrementing here invalidates callbacks from any previous search.
        int mine = generation.incrementAndGet();
        Columns.read(level, xs, zs).thenAccept(columns -> {
            // The result is only stored here; tick picks it up through search.
            if (generation.get() == mine) found.set(columns);
        });
        searching = true;
        searchAge = 0;
        return true;
    }

    public void tick(ClientLevel level, LocalPlayer self, boolean enabled, boolean free) {
        RemotePlayer him = figure;
        if (!enabled) {
            figure = null;
            searching = false;
            return;
        }
        if (him != null && him.level() != level) {
            him = null;
            figure = null;
        }
        if (him != null && !Columns.drawn(level, self, him.getX(), him.getZ())) {
            him = null;
            figure = null;
        }

        boolean night = !level.isBrightOutside();
        // The first night tick sets a delay of 600 to 1799 ticks before the first attempt, and any
        // daylight tick resets it.
        if (!night) wait = -1;
        else if (wait < 0) wait = 600 + random.nextInt(1200);

        if (searching) {
            if (++searchAge > SEARCH) {
                generation.incrementAndGet();
                searching = false;
                search = null;
                return;
            }
            search(level, self);
            return;
        }

        if (him == null) {
            // The countdown only runs while the calendar allows a watcher tonight, and each
            // attempt schedules the next one 200 ticks later.
            if (night && free && calendar.watcherTonight() && --wait <= 0) {
                wait = 200;
                summon(level, self, false);
            }
            return;
        }

        age++;
        // Old pose fields take last tick's values before face updates the rotation, so submit
        // interpolates the head turn between ticks.
        him.setOldPosAndRot();
        him.yBodyRotO = him.yBodyRot;
        him.yHeadRotO = him.yHeadRot;
        face(him, self);
        Puppets.walk(him, 0, 0.4f, 1);
        him.tickCount++;

        Vec3 head = new Vec3(him.getX(), him.getY() + 1.6, him.getZ());
        double across = Math.hypot(head.x - self.getX(), head.z - self.getZ());
        // Uncalled figures also leave when the sky brightens.
        if (across < NEAR || across > LOST || !(called || night)) {
            figure = null;
            return;
        }

        // The first look starts a countdown of 60 to 100 ticks to leaving.
        if (leaveIn < 0 && lookedAt(level, self, head)) {
            leaveIn = 60 + random.nextInt(41);
            if (!called) calendar.watcherSeen();
        }
        // Once counting, the figure leaves when leaveIn reaches 0. Before that, only a called
        // figure leaves, after PATIENCE ticks.
        if (leaveIn >= 0 ? --leaveIn <= 0 : called && age > PATIENCE) figure = null;
    }

    /**
     * Runs in two passes across ticks. The first consumes the column result and sorts the dry
     * candidates, and if any lie in unloaded chunks it requests a LOD check and returns. A later
     * tick consumes that answer. Each pass returns early while its result is still missing.
     */
    private void search(ClientLevel level, LocalPlayer self) {
        Search current = search;
        if (current == null) {
            Columns.Column[] columns = found.getAndSet(null);
            if (columns == null) return;
            Vec3 eye = self.getEyePosition();
            List<Vec3> clear = new ArrayList<>();
            List<Vec3> far = new ArrayList<>();
            for (Columns.Column column : columns) {
                if (!column.dry()) continue;
                Vec3 head = new Vec3(column.x(), column.y() + 1.6, column.z());
                // Loaded candidates need clear sight to both head height and one block lower.
                if (!level.hasChunk(Mth.floor(column.x()) >> 4, Mth.floor(column.z()) >> 4)) far.add(head);
                else if (Ghosts.inSight(level, self, eye, head.x, head.y, head.z)
                        && Ghosts.inSight(level, self, eye, head.x, head.y - 1, head.z)) clear.add(head);
            }
            search = current = new Search(clear, far);

            if (!far.isEmpty()) {
                double[] xs = new double[far.size()];
                double[] ys = new double[far.size()];
                double[] zs = new double[far.size()];
                for (int i = 0; i < far.size(); i++) {
                    xs[i] = far.get(i).x;
                    ys[i] = far.get(i).y;
                    zs[i] = far.get(i).z;
                }
                int mine = generation.get();
                LodWorld.blocked(eye, xs, ys, zs, 1).thenAccept(blocked -> {
                    // A null answer becomes an empty array so the second pass still finishes, with
                    // no far candidate accepted.
                    if (generation.get() == mine) farSight.set(blocked == null ? new boolean[0] : blocked);
                });
                return;
            }
        } else {
            boolean[] blocked = farSight.getAndSet(null);
            if (blocked == null) return;
            // Bounded by both lengths in case the answer's size differs from far.
            for (int i = 0; i < blocked.length && i < current.far().size(); i++) {
                if (!blocked[i]) current.clear().add(current.far().get(i));
            }
        }

        searching = false;
        search = null;
        Vec3 head = Sight.any(current.clear(), random);
        if (head == null) {
            if (called) EggLog.nowhere(4);
            return;
        }
        // The puppet's feet stand 1.6 below the chosen head point, and its old pose is synced so
        // the first frame does not interpolate from defaults.
        RemotePlayer made = Puppets.player(level, new GameProfile(STEVE, ""));
        made.setPos(head.x, head.y - 1.6, head.z);
        face(made, self);
        made.yBodyRotO = made.yBodyRot;
        made.yHeadRotO = made.yHeadRot;
        made.setOldPosAndRot();
        figure = made;
        EggLog.came(4, made.getX(), made.getY(), made.getZ(), self, called);
        age = 0;
        leaveIn = -1;
        if (!called) calendar.watcherCame();
    }

    static boolean lookedAt(ClientLevel level, LocalPlayer self, Vec3 point) {
        Vec3 eye = self.getEyePosition();
        Vec3 to = point.subtract(eye);
        // The cone is the angle 3 blocks subtend at the point's distance, with a 1-degree minimum.
        // At 100 blocks it is about 1.7 degrees, and beyond about 172 blocks it stays at 1 degree.
        double cone = Math.max(Math.toRadians(1), Math.atan2(3, to.length()));
        return self.getViewVector(1).dot(to.normalize()) > Math.cos(cone)
                && inSight(level, self, eye, point);
    }

    private static boolean inSight(ClientLevel level, LocalPlayer self, Vec3 eye, Vec3 head) {
        // Points in unloaded chunks count as visible without a ray test.
        if (!level.hasChunk(Mth.floor(head.x) >> 4, Mth.floor(head.z) >> 4)) return true;
        return Ghosts.inSight(level, self, eye, head.x, head.y, head.z);
    }

    private static void face(RemotePlayer him, LocalPlayer self) {
        // Yaw pointing from the figure to the player, in the same -sin, cos convention used for
        // candidate placement.
        float yaw = (float) Math.toDegrees(Math.atan2(-(self.getX() - him.getX()), self.getZ() - him.getZ()));
        him.setYRot(yaw);
        him.setXRot(0);
        him.yBodyRot = yaw;
        him.yHeadRot = yaw;
    }

    public void submit(PoseStack pose, Vec3 camera, Sink collector, float partial) {
        RemotePlayer him = figure;
        if (him == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        double px = Mth.lerp(partial, him.xo, him.getX()) - camera.x;
        double py = Mth.lerp(partial, him.yo, him.getY()) - camera.y;
        double pz = Mth.lerp(partial, him.zo, him.getZ()) - camera.z;
        double distance = Math.sqrt(px * px + py * py + pz * pz);
        double reach = DepthFar.of(minecraft) * 0.95;
        // As for the ghost, beyond 95% of the far depth the figure is drawn nearer and smaller by
        // the same ratio.
        float pull = distance > reach ? (float) (reach / distance) : 1;

        pose.pushPose();
        pose.translate((float) (px * pull), (float) (py * pull), (float) (pz * pull));
        pose.scale(pull, pull, pull);
        pose.rotate(Axis.YP.rotationDegrees(-Mth.rotLerp(partial, him.yHeadRotO, him.yHeadRot)));
        // Only the eyes are drawn, with the eyes render type.
        collector.draw(pose, EYES, Herobrine::eyes);
        pose.popPose();
        if (called) CalledBeam.submit(pose, camera, collector, px + camera.x, py + camera.y, pz + camera.z);
    }

    /**
     * Two full-bright white eyes on the front of the head.
     */
    private static void eyes(PoseStack.Pose at, VertexConsumer out) {
        float middle = 1.6122657f;
        float half = PIXEL * 0.5f;
        float near = 0.2373047f;
        float far = 0.24902344f;
        for (int side = -1; side <= 1; side += 2) {
            // Each eye is 2 PIXEL wide and 1 PIXEL tall, centred 2 PIXEL left or right of the
            // head's centre line and spanning near to far in depth.
            float centre = side * 2 * PIXEL;
            Ufo.box(at, out, centre - PIXEL, middle - half, near, centre + PIXEL,
                    middle + half, far, 255, 255, 255, 15728880);
        }
    }
}
