package fr.fenvitec.livinghorizon.track;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A resting player's mount puppet: how it moves around its home rest on its own.
 * <p>
 * Near, it walks, swims or glides by its {@link Kind}; far, it plays a {@link RestingLoop} of waypoints
 * planned around its home.
 */
final class RestingMount {

    /** Walking pace, blocks per tick. */
    private static final double WALK = 0.13;

    /** Swimming pace, blocks per tick. */
    private static final double ROW = 0.10;

    /** Gliding pace, blocks per tick. */
    private static final double DRIFT = 0.06;

    /** Largest half-width used for footing tests, except for flyers. */
    private static final double MAX_HALF = 0.45;

    /** Room kept above the seat for the rider. */
    private static final double RIDER = 1.5;

    /**
     * The largest glide radius around home, in blocks.
     */
    private static final int AIR_REACH = 24;
    /**
     * The least glide distance from home, and the height spread either side of it.
     */
    private static final int AIR_RISE = 4;

    /** Most spots one survey may cover. */
    private static final int BUDGET = 6000;
    /**
     * The spots a survey may grow per tick.
     */
    private static final int GROW = 250;

    /** Per-tick yaw turn limit, degrees. */
    private static final float TURN = 10.0F;

    /** How a mount moves on its own. */
    enum Kind { GROUND, WATER, AIR, STILL }

    /** The boat type used by {@link #boat}. */
    private static final EntityType<?> BOAT = EntityTypes.OAK_BOAT;

    /** How far the boat sits below the water surface. */
    private static final double DRAFT = 0.10;

    /** The rider's seat height in the boat. */
    private static final double SEAT = -0.41;

    final Entity entity;
    final Kind kind;

    /** Where the rider sits, in the mount's own frame. */
    private final Vec3 seat;

    /** The rider's yaw relative to the mount's body. */
    private final float riderYaw;

    /**
     * The body's rest position, derived from the saved rider position.
     */
    private final Vec3 home;
    private final float homeYaw;

    /** Half the mount's footprint and its height: the footing clearances. */
    private final double half;
    private final double height;

    private final Walkway walkway;
    private final Random random;
    private final long seed;
    private final ClientLevel level;

    private boolean away;
    @Nullable
    private RestingLoop loop;

    /** How deep a swimmer sits in the water, measured once placed; NaN until then. */
    private double draft = Double.NaN;

    private float yaw;
    /**
     * Ticks left before the next survey or glide.
     */
    private int timer;
    /**
     * Whether the mount has been settled since it was last reset, unloaded or brought back from
     * its loop.
     */
    private boolean placed;
    /**
     * The eased fall speed carried between ticks.
     */
    private double fall;
    /**
     * Distance moved this tick, which drives the walk animation.
     */
    private double moved;
    private Walkway.@Nullable Survey survey;
    private @Nullable List<Walkway.Step> path;
    private int pathIndex;

    /** The current glide target, if any. */
    private @Nullable Vec3 flight;

    private RestingMount(ClientLevel level, Entity entity, RestingPlayers.Mount mount, Vec3 rider, Random random, long seed) {
        this.entity = entity;
        this.level = level;
        this.seed = seed;
        this.kind = kindOf(entity);
        this.seat = new Vec3(mount.seatX(), mount.seatY(), mount.seatZ());
        this.riderYaw = mount.riderYaw();
        this.random = random;
        this.homeYaw = mount.yaw();
        // The body's rest: the saved position is the rider's, less the seat offset.
        this.home = rider.subtract(seatAt(mount.yaw()));

        double width = entity.getBbWidth() / 2.0F;
        // Flyers keep their full half-width; others are capped, so a body 1.4 wide tests as 0.9.
        this.half = kind == Kind.AIR ? width : Math.min(width, MAX_HALF);
        // Tall enough for the rider above the seat.
        this.height = Math.max(entity.getBbHeight(), seat.y + RIDER);

        // Swimmers path over water, lowered by their draft; the rest over standing ground.
        this.walkway = new Walkway(kind == Kind.WATER
                ? (x, y, z) -> Footing.afloat(level, x, y, z, half, height) - draft()
                : (x, y, z) -> Footing.stand(level, x, y, z, half, height));
        // This runs last: reset needs home, homeYaw and random already set.
        reset();
    }

    /**
     * A mount puppet for the spot's saved mount, or null when there is none or its data no longer loads.
     */
    static @Nullable RestingMount of(ClientLevel level, RestingPlayers.Spot spot, Random random) {
        RestingPlayers.Mount mount = spot.mount();
        Entity entity = mount == null ? null : copy(level, mount);
        if (entity == null) {
            return null;
        }
        // The name is lowercased first, so names differing only in case share a seed, and with it
        // the same loop and routes. The int hash is widened to long before the multiply, so the
        // product wraps in 64 bits.
        long seed = spot.name().toLowerCase(Locale.ROOT).hashCode() * -4658895280553007687L;
        return new RestingMount(level, entity, mount, new Vec3(spot.x(), spot.y(), spot.z()), random, seed);
    }

    /**
     * A saved mount rebuilt as a puppet body from its type, NBT and synched data. Null when the type no
     * longer exists or the data does not load.
     */
    static @Nullable Entity copy(ClientLevel level, RestingPlayers.Mount mount) {
        try {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.tryParse(mount.type())).orElse(null);
            Entity entity = type == null ? null : Puppets.create(type, level);
            if (entity == null) {
                return null;
            }
            // NBT loads first, then the synched data, so where both set a value the stored data
            // wins.
            CompoundTag tag = TagParser.parseCompoundFully(mount.nbt());
            EntityNbt.load(entity, level, tag);
            applyData(entity, mount.data());
            if (entity instanceof LivingEntity body) {
                // A saved hurt or death animation is cleared so the puppet never replays it.
                body.hurtTime = 0;
                body.hurtDuration = 0;
                body.deathTime = 0;
            }
            return entity;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A boat puppet for a rester at the given water surface, or null when the boat cannot be created.
     */
    static @Nullable RestingMount boat(ClientLevel level, RestingPlayers.Spot spot, double surface, Random random) {
        Entity entity = Puppets.create(BOAT, level);
        if (entity == null) {
            return null;
        }
        // The rider sits DRAFT below the surface, plus the seat offset.
        RestingPlayers.Mount mount = new RestingPlayers.Mount(EntityType.getKey(BOAT).toString(), "{}", null, 0.0, SEAT, 0.0, spot.yaw(), 0.0F);
        // Must match the seed formula in of(), so a boat and a mount for the same name plan alike.
        long seed = spot.name().toLowerCase(Locale.ROOT).hashCode() * -4658895280553007687L;
        return new RestingMount(level, entity, mount,
            new Vec3(spot.x(), surface - DRAFT + SEAT, spot.z()), random, seed);
    }

    /**
     * The entity's non-default synched data as {@code id:type:value;...}, limited to byte, boolean, int
     * and float values. Null when there is none.
     */
    static @Nullable String dataOf(Entity entity) {
        List<SynchedEntityData.DataValue<?>> changed;
        try {
            changed = entity.getEntityData().getNonDefaultValues();
        } catch (RuntimeException e) {
            return null;
        }
        if (changed == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (SynchedEntityData.DataValue<?> entry : changed) {
            if (entry.id() == 0) {
                continue; // shared entity flags
            }
            String type;
            if (entry.serializer() == EntityDataSerializers.BYTE) {
                type = "b";
            } else if (entry.serializer() == EntityDataSerializers.BOOLEAN) {
                type = "z";
            } else if (entry.serializer() == EntityDataSerializers.INT) {
                type = "i";
            } else if (entry.serializer() == EntityDataSerializers.FLOAT) {
                type = "f";
            } else {
                continue; // other value types are not stored
            }
            if (!out.isEmpty()) {
                out.append(';');
            }
            // This yields entries such as 17:b:4;18:z:true, which applyData reads back.
            out.append(entry.id()).append(':').append(type).append(':').append(entry.value());
        }
        return out.isEmpty() ? null : out.toString();
    }

    /**
     * Replays {@link #dataOf} onto a fresh puppet. Entries that do not parse or do not apply are skipped.
     */
    static void applyData(Entity entity, @Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String part : raw.split(";")) {
            // The limit of 3 keeps any further colons inside the value field.
            String[] fields = part.split(":", 3);
            if (fields.length != 3) {
                continue;
            }
            try {
                int id = Integer.parseInt(fields[0]);
                SynchedEntityData.DataValue<?> value = switch (fields[1]) {
                    case "i" -> SynchedEntityData.DataValue.create(new EntityDataAccessor<>(id, EntityDataSerializers.INT), Integer.parseInt(fields[2]));
                    case "f" -> SynchedEntityData.DataValue.create(new EntityDataAccessor<>(id, EntityDataSerializers.FLOAT), Float.parseFloat(fields[2]));
                    case "b" -> SynchedEntityData.DataValue.create(new EntityDataAccessor<>(id, EntityDataSerializers.BYTE), Byte.parseByte(fields[2]));
                    // parseBoolean never throws: anything but "true", ignoring case, reads false.
                    case "z" -> SynchedEntityData.DataValue.create(new EntityDataAccessor<>(id, EntityDataSerializers.BOOLEAN), Boolean.parseBoolean(fields[2]));
                    default -> null;
                };
                if (value != null) {
                    // Entries are assigned one by one, so a failing entry leaves the others
                    // applied.
                    entity.getEntityData().assignValues(List.of(value));
                }
            } catch (RuntimeException e) {
                // A malformed or unregistered entry: left at its default.
            }
        }
    }

    /**
     * How the mount moves: living mobs without gravity, or the happy ghast, fly; aquatic living mobs stay
     * still; other living mobs walk. Non-living mounts swim when {@link MobMemory} remembers them, and
     * otherwise stay still.
     */
    static Kind kindOf(Entity entity) {
        if (entity instanceof LivingEntity body) {
            // Only the path is compared, so a happy_ghast id in any namespace flies.
            if (body.isNoGravity() || EntityType.getKey(entity.getType()).getPath().equals("happy_ghast")) {
                return Kind.AIR;
            }
            MobCategory category = entity.getType().getCategory();
            if (category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT
                    || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.AXOLOTLS) {
                return Kind.STILL;
            }
            return Kind.GROUND;
        }
        return MobMemory.rememberable(entity) ? Kind.WATER : Kind.STILL;
    }

    /** Puts the mount back at its home rest, facing its saved yaw. */
    void reset() {
        stop();
        away = false;
        yaw = homeYaw;
        placed = false;
        fall = 0.0;
        face();
        entity.setPos(home.x, home.y, home.z);
        entity.setOldPosAndRot();
        // The first survey or glide comes after 60 to 259 ticks.
        timer = 60 + random.nextInt(200);
    }

    private void stop() {
        survey = null;
        path = null;
        flight = null;
    }

    /** The rider's position: the seat at the mount's current position and facing. */
    Vec3 rider() {
        return entity.position().add(seatAt(yaw));
    }

    float riderYaw() {
        return yaw + riderYaw;
    }

    /** Whether the mount is playing its far loop. */
    boolean away() {
        return away;
    }

    /** Whether the mount is following a path or a glide. */
    boolean moving() {
        return path != null || flight != null;
    }

    /** The seat offset rotated by the given body yaw. */
    private Vec3 seatAt(float facing) {
        // The angle is negated so the seat turns with the body's yaw. At yaw 90, a seat at (0, 0,
        // 1) becomes (-1, 0, 0), the same side yawTowards calls 90.
        return seat.yRot((float) -Math.toRadians(facing));
    }

    /**
     * Moves the mount one tick. Far and lively, it plays its loop; otherwise it moves by its kind where it
     * stands, its surveys budgeted through {@code work[0]}, the caller's per-tick spot pool.
     */
    void tick(ClientLevel level, boolean far, boolean nearby, int reach, int[] work) {
        entity.setOldPosAndRot();
        if (entity instanceof LivingEntity body) {
            body.yBodyRotO = body.yBodyRot;
            body.yHeadRotO = body.yHeadRot;
        }
        entity.tickCount++;
        moved = 0.0;

        if (far && !nearby) {
            playLoop();
            animate();
            return;
        }
        // This is the first near tick after the loop: drop the loop's plans and force a fresh
        // placement.
        if (away) {
            away = false;
            placed = false;
            stop();
            // The mount waits 40 to 139 ticks before roaming again.
            timer = 40 + random.nextInt(100);
        }
        // With the chunk unloaded, placed is cleared so the next loaded tick snaps the mount back
        // onto its footing.
        if (!level.hasChunkAt(entity.blockPosition())) {
            placed = false;
            stop();
            animate();
            return;
        }
        boolean unplaced = !placed;
        placed = true;

        // When the argument far is false, the mount never roams; it only keeps its footing.
        if (!far) {
            stop();
            // Snapped into place on the first placed tick, otherwise falling.
            settle(level, unplaced);
            animate();
            return;
        }
        if (unplaced) {
            settle(level, true);
        }
        // The draft is measured once, after the placement settle above, and kept from then on.
        if (kind == Kind.WATER && Double.isNaN(draft)) {
            draft = measureDraft(level);
        }
        switch (kind) {
            case GROUND, WATER -> roam(level, reach, work);
            case AIR -> drift(level, reach);
            default -> {
                // STILL: nothing to plan
            }
        }
        if (!moving()) {
            // Re-seated every resting tick: terrain can change under a stationary mount.
            settle(level, false);
        }
        animate();
    }

    /** Follows the far loop, starting it from the current position when first away. */
    private void playLoop() {
        RestingLoop shape = loop();
        if (!away) {
            away = true;
            stop();
            // The loop starts from where the mount stands and faces, so leaving causes no jump.
            shape.from(entity.getX(), entity.getY(), entity.getZ(), yaw);
        }
        moved = shape.tick((int) level.getGameTime(), kind == Kind.AIR || kind == Kind.WATER);
        entity.setPos(shape.x, shape.y, shape.z);
        yaw = shape.body;
    }

    private RestingLoop loop() {
        if (loop == null) {
            double speed = kind == Kind.WATER ? ROW : kind == Kind.AIR ? DRIFT : WALK;
            loop = new RestingLoop(seed, home.x, home.y, home.z, homeYaw, speed, this::plan);
        }
        return loop;
    }

    /** Plans one far-loop route around home, by the mount's kind. */
    private CompletableFuture<MobPaths.Choice> plan() {
        return switch (kind) {
            // Only ground routes are planned off the tick; the other kinds answer at once.
            case GROUND -> MobPaths.plan(level, home.x, home.y, home.z, entity.getBbWidth(), seed);
            case WATER -> CompletableFuture.completedFuture(water());
            case AIR -> CompletableFuture.completedFuture(MobPaths.free(home.x, home.y, home.z, seed));
            case STILL -> CompletableFuture.completedFuture(MobPaths.stand(home.x, home.y, home.z));
        };
    }

    /** Open water within 8 blocks, a level either side of the rest: the swimmers' plan radius. */
    private MobPaths.Choice water() {
        int hx = Mth.floor(home.x), hy = Mth.floor(home.y), hz = Mth.floor(home.z);
        double[][] heights = new double[17][17];
        boolean settled = true;
        for (int dx = 0; dx < 17; dx++) {
            for (int dz = 0; dz < 17; dz++) {
                int x = hx + dx - 8;
                int z = hz + dz - 8;
                heights[dx][dz] = Double.NaN;
                // A missing chunk leaves that column NaN and marks the whole grid unsettled.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    settled = false;
                    continue;
                }
                for (int dy : new int[]{0, -1, 1}) {
                    double surface = Footing.afloat(level, x, hy + dy, z, half, height);
                    if (!Double.isNaN(surface)) {
                        // Any water cell within a level is recorded at the home height, so the
                        // grid is flat.
                        heights[dx][dz] = home.y;
                        break;
                    }
                }
            }
        }
        return MobPaths.choose(new MobPaths.Ground(heights, home.x, home.y, home.z, settled), entity.getBbWidth(), seed);
    }

    /**
     * Ground and water kinds: walk the current path, or grow a survey, or wait out the timer and start a
     * new survey.
     */
    private void roam(ClientLevel level, int reach, int[] work) {
        if (path != null) {
            if (step(level)) {
                path = null;
                timer = 100 + random.nextInt(300);
            }
            return;
        }
        Walkway.Survey active = survey;
        if (active != null) {
            // work[0] is shared by every mount this tick: each takes at most GROW spots. Once the
            // pool is empty, surveys wait for the next tick.
            int spend = Math.min(work[0], GROW);
            work[0] -= spend;
            // A finished survey is cleared before choose, which may set a path.
            if (spend > 0 && active.grow(spend)) {
                survey = null;
                choose(active);
            }
            return;
        }
        if (--timer > 0) {
            return;
        }
        // The walkway's earlier findings are dropped, so each survey reads the current terrain.
        walkway.forget();
        BlockPos feet = feet();
        BlockPos home = BlockPos.containing(this.home);
        survey = walkway.survey(feet.getX(), feet.getY(), feet.getZ(), home.getX(), home.getZ(), reach,
            Math.min(BUDGET, (int) (Math.PI * reach * reach * 1.6 + 200.0)));
        if (survey == null) {
            timer = 200 + random.nextInt(200);
        }
    }

    /** Picks a surveyed spot at random, at least four blocks away, and takes the way there. */
    private void choose(Walkway.Survey map) {
        BlockPos at = feet();
        List<Walkway.Step> spots = map.spots();
        for (int attempt = 0; attempt < 12 && !spots.isEmpty(); attempt++) {
            Walkway.Step destination = spots.get(random.nextInt(spots.size()));
            // 16 is four blocks squared, measured across only.
            if (destination.distanceSqr(at.getX(), at.getZ()) < 16.0) {
                continue;
            }
            List<Walkway.Step> way = map.pathTo(destination);
            if (!way.isEmpty()) {
                path = way;
                pathIndex = 0;
                return;
            }
        }
        timer = 100 + random.nextInt(200);
    }

    /**
     * One move toward the path's current node; true when the path is done or lost. The mount climbs
     * toward the node's height on the way rather than snapping up on arrival.
     */
    private boolean step(ClientLevel level) {
        List<Walkway.Step> way = path;
        if (way == null || pathIndex >= way.size()) {
            return true;
        }
        Walkway.Step next = way.get(pathIndex);
        double speed = kind == Kind.WATER ? ROW : WALK;
        double tx = next.x() + 0.5;
        double tz = next.z() + 0.5;
        double ty = next.height();
        double dx = tx - entity.getX();
        double dz = tz - entity.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // On arrival the height is re-read from the live footing rather than the recorded one, so
        // terrain changes since the survey are caught.
        if (distance <= speed) {
            double there = kind == Kind.WATER
                ? Footing.afloat(level, next.x(), next.y(), next.z(), half, height) - draft()
                : Footing.stand(level, next.x(), next.y(), next.z(), half, height);
            if (Double.isNaN(there)) {
                return true; // the node is no longer usable: drop the route
            }
            entity.setPos(tx, there, tz);
            pathIndex++;
            moved = distance;
        } else {
            // Climb toward the node's recorded height; step down only once close to the node.
            double y = entity.getY();
            // The mount climbs at most 0.3 per tick and steps down at most 0.4, only within 0.6 of
            // the node.
            if (ty > y) {
                y = Math.min(ty, y + 0.3);
            } else if (ty < y && distance < 0.6) {
                y = Math.max(ty, y - 0.4);
            }
            // distance > speed here, so the division is never by zero.
            entity.setPos(entity.getX() + dx / distance * speed, y, entity.getZ() + dz / distance * speed);
            moved = speed;
        }
        // This skips atan2 on a near-zero offset, which would give an arbitrary heading.
        if (distance > 1.0E-3) {
            turnTo(yawTowards(dx, dz));
        }
        return pathIndex >= way.size();
    }

    /** The measured draft, 0 until measured. */
    private double draft() {
        return Double.isNaN(draft) ? 0.0 : draft;
    }

    /**
     * How far the water surface sits above the mount's base, clamped to 0..0.6; 0 when no water is found
     * at or just above it.
     */
    private double measureDraft(ClientLevel level) {
        // Unlike feet(), this has no small lift, so the probe starts at the base's own block.
        BlockPos feet = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        for (BlockPos probe : new BlockPos[]{feet, feet.above()}) {
            double surface = Footing.afloat(level, probe.getX(), probe.getY(), probe.getZ(), half, height);
            if (!Double.isNaN(surface)) {
                return Math.clamp(surface - entity.getY(), 0.0, 0.6);
            }
        }
        return 0.0;
    }

    /**
     * Flyers: glide toward the current target at capped speed, then rest a while and pick another one.
     */
    private void drift(ClientLevel level, int reach) {
        Vec3 target = flight;
        if (target != null) {
            Vec3 from = entity.position();
            Vec3 toward = target.subtract(from);
            double distance = toward.length();
            // A step within DRIFT lands exactly on the target; otherwise distance > DRIFT, so the
            // scale never divides by zero.
            Vec3 next = distance <= DRIFT ? target : from.add(toward.scale(DRIFT / distance));
            if (!open(level, next)) {
                flight = null; // the way is blocked now: pick again later
                timer = 100 + random.nextInt(200);
                return;
            }
            entity.setPos(next.x, next.y, next.z);
            moved = Math.min(distance, DRIFT);
            // A purely vertical move keeps the current heading.
            if (Math.abs(toward.x) + Math.abs(toward.z) > 1.0E-3) {
                turnTo(yawTowards(toward.x, toward.z));
            }
            if (distance <= DRIFT) {
                flight = null;
                timer = 160 + random.nextInt(400);
            }
            return;
        }
        if (--timer > 0) {
            return;
        }
        // Glides never reach farther than AIR_REACH, whatever the caller allows.
        flight = flightFrom(level, Math.min(reach, AIR_REACH));
        if (flight == null) {
            timer = 100 + random.nextInt(100);
        }
    }

    /** A glide target around home, at least four blocks from the mount and reachable in a clear line. */
    private @Nullable Vec3 flightFrom(ClientLevel level, int reach) {
        // Targets lie AIR_RISE to reach blocks from home, so a smaller reach leaves no range.
        if (reach < AIR_RISE) {
            return null;
        }
        Vec3 from = entity.position();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The height varies by up to AIR_RISE above or below home.
            double distance = AIR_RISE + random.nextDouble() * (reach - AIR_RISE);
            Vec3 target = new Vec3(home.x + Math.cos(angle) * distance, home.y + (random.nextDouble() * 2.0 - 1.0) * AIR_RISE,
                home.z + Math.sin(angle) * distance);
            if (target.distanceToSqr(from) < 16.0) {
                continue;
            }
            if (clearLine(level, from, target)) {
                return target;
            }
        }
        return null;
    }

    /** Whether every sample along the line, about a block apart, is {@link #open}. */
    private boolean clearLine(ClientLevel level, Vec3 from, Vec3 to) {
        double length = from.distanceTo(to);
        // Samples are about a block apart, ending exactly at the target; the start is not tested.
        // A 5.2 block line takes 6 samples. A zero-length line has none and counts as clear.
        int samples = (int) Math.ceil(length);
        for (int i = 1; i <= samples; i++) {
            if (!open(level, from.lerp(to, (double) i / samples))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the body fits at the point, in a loaded chunk. */
    private boolean open(ClientLevel level, Vec3 at) {
        return level.hasChunkAt(BlockPos.containing(at)) && Footing.fits(level, at.x, at.y, at.z, half, height);
    }

    /**
     * Moves the mount out of blocks it is stuck in, or, unless it flies, down to the floor below. Rising
     * and forced moves are immediate; falls are eased tick by tick.
     */
    private void settle(ClientLevel level, boolean forced) {
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        double floor;
        if (!Footing.fits(level, x, y, z, half, height)) {
            floor = Footing.freeAbove(level, x, y, z, half, height);
        } else if (kind != Kind.AIR && !Footing.supported(level, x, y, z, half)) {
            floor = Footing.floorBelow(level, x, y, z, half);
        } else {
            floor = y;
        }
        // The exact match means neither test moved the floor.
        if (floor == y) {
            fall = 0.0;
            return;
        }
        // Rising out of a block is never eased, so the body never renders inside terrain.
        if (forced || floor > y) {
            fall = 0.0;
            entity.setPos(x, floor, z);
            if (forced) {
                // A forced move also resets the previous position, so rendering does not slide
                // from the old spot.
                entity.setOldPosAndRot();
            }
            return;
        }
        RestingPuppet.Motion motion = RestingPuppet.Motion.step(y, fall, floor);
        fall = motion.fall();
        entity.setPos(x, motion.y(), z);
    }

    private void animate() {
        face();
        if (entity instanceof LivingEntity body) {
            // Four times the blocks moved, capped at 1: a walking tick of 0.13 gives 0.52, and
            // 0.25 or more plays full stride.
            Puppets.walk(body, (float) Math.min(moved * 4.0, 1.0), 0.4f, body.isBaby() ? 3.0f : 1.0f);
        }
    }

    private void face() {
        entity.setYRot(yaw);
        entity.setXRot(0.0F);
        if (entity instanceof LivingEntity body) {
            body.yBodyRot = yaw;
            body.yHeadRot = yaw;
        }
    }

    private BlockPos feet() {
        return BlockPos.containing(entity.getX(), entity.getY() + 0.01, entity.getZ());
    }

    private void turnTo(float target) {
        // Java's % keeps the sign, so d starts in (-360, 360) and is folded into [-180, 180). With
        // yaw 350 and target 10, d is -340, then 20, capped to TURN.
        float d = (target - yaw) % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        yaw += Math.max(-TURN, Math.min(TURN, d));
    }

    private static float yawTowards(double dx, double dz) {
        // Yaw 0 faces +z and 90 faces -x: (dx, dz) = (-1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * A one-line status for display.
     */
    String state() {
        if (away && loop != null) {
            return kind.name().toLowerCase(Locale.ROOT) + " mount away: " + loop.state();
        }
        String doing = path != null || flight != null ? "on its way" : survey != null ? "looking where to go" : "resting";
        return kind.name().toLowerCase(Locale.ROOT) + " mount " + doing;
    }
}
