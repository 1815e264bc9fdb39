package fr.fenvitec.livinghorizon.ambient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.render.DepthFar;
import fr.fenvitec.livinghorizon.render.GhostRenderer;
import fr.fenvitec.livinghorizon.render.Sink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A tall figure that walks a short straight line through a forest in sight of the player.
 * It turns its head to the player on the way and leaves once it has been out of sight for
 * a moment. When called, it is drawn under a beam.
 */
public final class Bigfoot {
  private static final BoxFigure.Shape SHAPE = new BoxFigure.Shape(
      1.0F, 0.36F, 1.0F, 0.95F, 0.6F, 1.25F, 0.3F, 0.55F, 0.1F, 0x5E4329, 0x8C7058);

  private static final double PACE = 0.075;
  private static final double NEAR = 18.0;      // too close, it vanishes instead of standing there
  private static final double MIN = 80.0;       // most probes start at least this far away
  private static final double MAX = 400.0;      // farthest a probe starts from the player
  private static final double CLOSE = 30.0;     // nearest a probe starts from the player
  private static final int WAYS = 64;           // forest probes tried per summon
  private static final int ALONG = 6;           // spaced points along each probe
  private static final int IN_SIGHT = 2;        // points along a probe the player must see
  private static final int LOOK = 40;           // ticks it keeps looking towards the player
  private static final int SEEN = 40;           // ticks seen before it may leave
  private static final int HIDDEN = 4;          // ticks out of sight before it leaves
  private static final int LONGER = 400;        // extra ticks allowed past the walk
  private static final int SEARCH = 400;        // ticks allowed for the search

  private final EggCalendar calendar;
  private final RandomSource random = RandomSource.create();
  private final AtomicInteger generation = new AtomicInteger();

  private @Nullable ClientLevel level;
  private boolean searching;
  private boolean active;
  private boolean called;
  private double x;
  private double y;
  private double z;
  private double xo;
  private double yo;
  private double zo;
  private double dirX;
  private double dirZ;
  private double walked;
  private double length;
  private double[] heights = new double[0];
  private boolean[] inSight = new boolean[0];
  private float yaw;
  private float headYaw;
  private float headYawO;
  private int age;
  private int steps;
  private int lookAt;
  private int light;
  private int idle;
  private int seen;
  private int hidden;
  private int searchAge;

  Bigfoot(EggCalendar calendar) {
    this.calendar = calendar;
  }

  public boolean busy() {
    return searching || active;
  }

  public @Nullable Vec3 position() {
    return active ? new Vec3(x, y, z) : null;
  }

  /**
   * Looks for a dry forest line in sight of the player and starts the figure walking along it.
   * Returns false when nothing can be looked for.
   */
  public boolean summon(ClientLevel current, LocalPlayer self, boolean called) {
    if (!FarConfig.get().easterEggs || current.dimension() != Level.OVERWORLD) return false;
    // A summon already under way is kept unless this one is called, which starts over.
    if (busy() && !called) return true;
    clear();

    double reach = Sight.reach();
    // A probe needs at least CLOSE blocks of reach to start in.
    if (reach <= CLOSE) {
      if (called) EggLog.nowhere(6);
      return false;
    }
    double look = Math.toRadians(self.getYRot());
    // Eleven to sixteen seconds of walking.
    int walk = 220 + random.nextInt(100);
    // PACE is blocks per tick, so 220 to 319 ticks give 16.5 to about 23.9 blocks of line.
    double way = walk * PACE;
    // Seven points per probe, one column read for all of them.
    double[] xs = new double[WAYS * (ALONG + 1)];
    double[] zs = new double[xs.length];
    double[] dirs = new double[WAYS * 2];
    double[] distances = new double[WAYS];
    for (int w = 0; w < WAYS; w++) {
      // When called, every other probe aims near where the player faces, spread by about 0.5
      // radians.
      double bearing = called && w % 2 == 0 ? look + random.nextGaussian() * 0.5
          : random.nextDouble() * Math.PI * 2.0;
      // The first 48 probes start 80 to min(400, reach) blocks away, and the other 16 start 30 to
      // min(80, reach) blocks away.
      boolean far = w < WAYS * 3 / 4 && reach > MIN;
      double distance = far ? MIN + random.nextDouble() * (Math.min(MAX, reach) - MIN)
          : CLOSE + random.nextDouble() * (Math.min(MIN, reach) - CLOSE);
      distances[w] = distance;
      double side = random.nextBoolean() ? 1.0 : -1.0;
      // The walk direction (cos, sin) is at right angles to the bearing (-sin, cos), so the line
      // crosses the view sideways. It starts 8 blocks before the point at that distance.
      double ax = Math.cos(bearing) * side;
      double az = Math.sin(bearing) * side;
      double sx = self.getX() - Math.sin(bearing) * distance - ax * 8.0;
      double sz = self.getZ() + Math.cos(bearing) * distance - az * 8.0;
      dirs[2 * w] = ax;
      dirs[2 * w + 1] = az;
      for (int k = 0; k <= ALONG; k++) {
        xs[w * (ALONG + 1) + k] = sx + ax * way * k / ALONG;
        zs[w * (ALONG + 1) + k] = sz + az * way * k / ALONG;
      }
    }

    this.called = called;
    this.level = current;
    searching = true;
    searchAge = 0;
    // clear() bumps the generation, so the callbacks of an older or cleared search return without
    // acting.
    int mine = generation.get();
    Executor game = Minecraft.getInstance();
    Vec3 eye = self.getEyePosition();
    // Both callbacks run on the game thread through the Minecraft executor.
    Columns.read(current, xs, zs).thenAcceptAsync(columns -> {
      if (generation.get() != mine) return;
      // A line over water or with steps higher than four blocks does not count,
      // and most of its points must lie in a forest.
      List<Integer> forest = new ArrayList<>();
      for (int w = 0; w < WAYS; w++) {
        boolean ok = true;
        int trees = 0;
        for (int k = 0; k <= ALONG && ok; k++) {
          Columns.Column column = columns[w * (ALONG + 1) + k];
          ok = column.dry() && (k == 0 || Math.abs(column.y() - columns[w * (ALONG + 1) + k - 1].y()) <= 4);
          if (forest(column.biome())) trees++;
        }
        // With ALONG = 6, more than half means at least 4 of the 7 points must be in a forest.
        if (ok && trees * 2 > ALONG) forest.add(w);
      }

      int points = forest.size() * (ALONG + 1);
      double[] hx = new double[points];
      double[] hy = new double[points];
      double[] hz = new double[points];
      for (int i = 0; i < forest.size(); i++) {
        for (int k = 0; k <= ALONG; k++) {
          Columns.Column column = columns[forest.get(i) * (ALONG + 1) + k];
          hx[i * (ALONG + 1) + k] = column.x();
          // Points are tested 2.3 blocks above the ground, the same head height that visible()
          // tests.
          hy[i * (ALONG + 1) + k] = column.y() + 2.3;
          hz[i * (ALONG + 1) + k] = column.z();
        }
      }
      Sight.of(current, self, eye, hx, hy, hz).thenAcceptAsync(sight -> {
        if (generation.get() != mine) return;
        searching = false;
        List<Integer> ways = new ArrayList<>();
        int bestRank = -1;
        for (int i = 0; i < forest.size(); i++) {
          int along = 0;
          // The start point does not count here. At least 2 of the 6 later points must be seen.
          for (int k = 1; k <= ALONG; k++) if (sight[i * (ALONG + 1) + k]) along++;
          if (along < IN_SIGHT) continue;
          // Far lines rank first, then lines whose start is out of sight.
          int rank = (distances[forest.get(i)] >= MIN ? 2 : 0) + (sight[i * (ALONG + 1)] ? 0 : 1);
          if (rank > bestRank) ways.clear();
          if (rank >= bestRank) {
            ways.add(i);
            bestRank = rank;
          }
        }
        // Null when no line qualified.
        Integer chosen = Sight.any(ways, random);
        if (chosen == null) {
          if (called) EggLog.nowhere(6);
          return;
        }
        int best = chosen;
        int w = forest.get(best);
        double[] ys = new double[ALONG + 1];
        boolean[] seenAt = new boolean[ALONG + 1];
        for (int k = 0; k <= ALONG; k++) {
          ys[k] = columns[w * (ALONG + 1) + k].y();
          seenAt[k] = sight[best * (ALONG + 1) + k];
        }
        begin(current, xs[w * (ALONG + 1)], zs[w * (ALONG + 1)], dirs[2 * w], dirs[2 * w + 1], ys, seenAt, way, walk);
        EggLog.came(6, x, y, z, self, called);
      }, game);
    }, game);
    return true;
  }

  private void begin(ClientLevel current, double sx, double sz, double ax, double az,
      double[] ys, boolean[] seenAt, double way, int walk) {
    // Only appearances that came on their own are noted in the calendar.
    if (!called) calendar.shown(6);
    dirX = ax;
    dirZ = az;
    xo = x = sx;
    zo = z = sz;
    heights = ys;
    inSight = seenAt;
    double ground = ground(current, x, z);
    // Where the column is not loaded, the probe height is used.
    yo = y = Double.isNaN(ground) ? ys[0] : ground;
    // Facing the way it walks.
    yaw = (float) Math.toDegrees(Math.atan2(-dirX, dirZ));
    headYaw = headYawO = 0.0F;
    length = way;
    steps = walk;
    // With a walk of 250, it looks from tick 100 to tick 140.
    lookAt = walk * 2 / 5;
    age = 0;
    walked = 0.0;
    seen = hidden = 0;
    light = BoxFigure.light(current, x, y, z);
    active = true;
  }

  public void tick(ClientLevel current, LocalPlayer self, boolean enabled, boolean quiet) {
    if (busy() && !enabled || busy() && current != level) clear();
    if (!enabled) return;

    if (searching) {
      // A search is given up after 400 ticks, which is 20 seconds.
      if (++searchAge > SEARCH) clear();
      return;
    }
    if (!active) {
      // Now and then, when things are quiet, it comes on its own.
      if (++idle > 6000 && quiet && random.nextInt(108000) == 0) {
        idle = 0;
        summon(current, self, false);
      }
      return;
    }
    age++;
    xo = x;
    yo = y;
    zo = z;
    headYawO = headYaw;
    x += dirX * PACE;
    z += dirZ * PACE;
    walked += PACE;
    double ground = ground(current, x, z);
    if (Double.isNaN(ground)) ground = alongWay();
    // Moves 30% of the way to the ground each tick, which smooths out steps.
    y += (ground - y) * 0.3;

    float toPlayer = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-(self.getX() - x), self.getZ() - z)) - yaw);
    // Looks at the player for a while, two fifths of the way along.
    float wanted = age > lookAt && age < lookAt + LOOK ? Mth.clamp(toPlayer, -100.0F, 100.0F) : 0.0F;
    // The head turns at most 8 degrees per tick, towards at most 100 degrees to either side.
    headYaw += Mth.clamp(wanted - headYaw, -8.0F, 8.0F);
    light = BoxFigure.light(current, x, y, z);

    if (visible(current, self)) {
      seen++;
      hidden = 0;
    } else hidden++;
    // It leaves once out of sight, after being seen long enough or finishing its walk.
    boolean gone = hidden >= HIDDEN && (seen >= SEEN || age > steps);
    // It also leaves 400 ticks after its walk, when the player is within 18 blocks horizontally,
    // or when its spot is no longer drawn.
    if (gone || age > steps + LONGER || Math.hypot(self.getX() - x, self.getZ() - z) < NEAR
        || !Columns.drawn(current, self, x, z)) clear();
  }

  private void clear() {
    generation.incrementAndGet();
    active = false;
    searching = false;
    level = null;
  }

  private double alongWay() {
    // Capping i at 5 keeps i + 1 within the 7 heights. At half the way, f = 3 and heights[3] is
    // returned.
    double f = Mth.clamp(walked / length, 0.0, 1.0) * ALONG;
    int i = Math.min(ALONG - 1, (int) f);
    return Mth.lerp(f - i, heights[i], heights[i + 1]);
  }

  private boolean visible(ClientLevel level, LocalPlayer self) {
    // Where the column is not loaded, it falls back on the sight result for the nearest probe
    // point.
    if (!Columns.loaded(level, x, z)) return inSight[(int) Math.round(Mth.clamp(walked / length, 0.0, 1.0) * ALONG)];
    Vec3 eye = self.getEyePosition();
    // Both the head height (2.3) and the body height (1.4) are tested.
    return Ghosts.inSight(level, self, eye, x, y + 2.3, z) || Ghosts.inSight(level, self, eye, x, y + 1.4, z);
  }

  private static boolean forest(String biome) {
    String id = biome.toLowerCase(Locale.ROOT);
    return id.contains("forest") || id.contains("taiga") || id.contains("jungle")
        || id.contains("wood") || id.contains("grove") || id.contains("pale_garden");
  }

  private static double ground(ClientLevel level, double x, double z) {
    if (!Columns.loaded(level, x, z)) return Double.NaN;
    int bx = Mth.floor(x);
    int bz = Mth.floor(z);
    BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(bx,
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz) - 1, bz);
    // The heightmap can stop on a trunk, go down through logs and bamboo to the ground.
    for (int i = 0; i < 32; i++) {
      BlockState state = level.getBlockState(at);
      if (!state.is(BlockTags.LOGS) && !state.is(Blocks.BAMBOO)) break;
      at.move(0, -1, 0);
    }
    return at.getY() + 1;
  }

  public void submit(PoseStack pose, Vec3 camera, Sink collector, float partial) {
    if (!active) return;
    double px = Mth.lerp(partial, xo, x) - camera.x;
    double py = Mth.lerp(partial, yo, y) - camera.y;
    double pz = Mth.lerp(partial, zo, z) - camera.z;
    double distance = Math.sqrt(px * px + py * py + pz * pz);
    GhostRenderer.noteDistance(distance + 5.0);
    double reach = DepthFar.of(Minecraft.getInstance()) * 0.95;
    // Beyond 95% of the far depth, both position and size are scaled by reach / distance. With a
    // reach of 500 and a distance of 1000, it is drawn at 500 blocks at half size, so it looks the
    // same.
    float pull = distance > reach ? (float) (reach / distance) : 1.0F;
    // The legs swing with the distance walked, by up to 28 degrees.
    float swing = (float) Math.sin((walked + PACE * partial) * 2.2) * 28.0F;
    pose.pushPose();
    pose.translate((float) (px * pull), (float) (py * pull), (float) (pz * pull));
    pose.scale(pull, pull, pull);
    pose.rotate(Axis.YP.rotationDegrees(-yaw));
    BoxFigure.draw(pose, collector, SHAPE, swing, 0.0F, -Mth.lerp(partial, headYawO, headYaw), light);
    pose.popPose();
    // The beam is placed at the interpolated world position, not the pulled one.
    if (called) CalledBeam.submit(pose, camera, collector, px + camera.x, py + camera.y, pz + camera.z);
  }
}
