package fr.fenvitec.livinghorizon.track;

import com.mojang.authlib.properties.Property;

import fr.fenvitec.livinghorizon.Profile;
import fr.fenvitec.livinghorizon.ServerConfig;
import fr.fenvitec.livinghorizon.platform.Network;
import fr.fenvitec.livinghorizon.platform.Platform;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Publishes the positions of the players and of the tracked mobs to the clients that have the mod. */
public final class PositionPublisher {
	public static final int PERIOD = 4;

	/** Runs between two full digests (looks, offline players and mobs). */
	private static final int FULL_EVERY = 25;
	/** Runs between two readings of a player's look. */
	private static final int LOOK_EVERY = 5;

	/** Radius in blocks of the mobs sent around each player. */
	private static final double MOB_RANGE = 2048;
	/** Most mobs remembered; the least recently seen go first. */
	private static final int MAX_MOBS = 4000;
	/** How many of the nearest players are sent with their look to each viewer. */
	private static final int MAX_LOOKS = 64;
	/** Runs before the NBT of a mob is read again. */
	private static final int MOB_READ_EVERY = 150;
	/** Longest extra NBT text kept for a mob; beyond, it is left out. */
	private static final int MAX_EXTRA = 4_000;
	/** NBT keys kept from a mob, without the rest of the entity. */
	private static final List<String> EXTRA_KEYS = List.of(
			"equipment", "ArmorItems", "HandItems", "body_armor_item", "SaddleItem",
			"Saddle", "ArmorItem", "DecorItem", "ChestedHorse", "Sheared");

	/** Runs between two saves of the positions file. */
	private static final int SAVE_EVERY = 300;
	static final String FILE = "livinghorizon-positions.dat";
	private static final Map<String, Integer> KINDS = new HashMap<>();

	static {
		// Kinds are numbered from 1, so 0 is never a tracked kind.
		for (int i = 0; i < MobKinds.TYPES.size(); i++) KINDS.put(MobKinds.TYPES.get(i), i + 1);
	}
	private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

	/**
	 * Keyed weakly by server, so a stopped server and its publisher can be collected. Both
	 * accessors are synchronized because the map itself is not.
	 */
	private static final Map<MinecraftServer, PositionPublisher> PUBLISHERS = new WeakHashMap<>();

	public static synchronized PositionPublisher of(MinecraftServer server) {
		return PUBLISHERS.computeIfAbsent(server, PositionPublisher::new);
	}

	public static synchronized @Nullable PositionPublisher existing(MinecraftServer server) {
		return PUBLISHERS.get(server);
	}

	/**
	 * Held weakly, so that this value does not keep its own key in {@link #PUBLISHERS}. It is
	 * there whenever this runs: on the server's tick or its stop.
	 */
	private final WeakReference<MinecraftServer> server;

	/** The known players of this world, online or not, by name. */
	private final Map<String, PositionsMessage.Player> players = new LinkedHashMap<>();

	/** The last read look of each online player. */
	private final Map<String, PositionsMessage.Look> looks = new HashMap<>();

	/** The mount of each riding player. */
	private final Map<String, PositionsMessage.Mount> riding = new HashMap<>();

	/** Of each player, the identifier of the entity whose NBT is in {@link #riding}. */
	private final Map<String, UUID> ridden = new HashMap<>();

	/** The last known position of each tracked mob, in the order they were last seen. */
	private final LinkedHashMap<UUID, PositionsMessage.Mob> mobs = new LinkedHashMap<>();

	/** The last NBT reading of each mob, so that it is not redone on every refresh. */
	private final Map<UUID, Read> reads = new HashMap<>();

	/**
	 * at is the value of runs when the NBT was read. A failed read is recorded too, so it is not
	 * retried before the interval.
	 */
	private record Read(int variant, @Nullable String extra, int at) {}

	/** Test players shown during this session: they are never saved. */
	private Map<String, PositionsMessage.Player> tests = Map.of();

	/** Test players handed over by {@link #offerTestPlayers}; taken by the following run. */
	private volatile @Nullable List<PositionsMessage.Player> offered;

	/** The server settings, refreshed on full runs. */
	private final ServerConfig.Watched settings;

	/** Online players whose position is not shared right now (spectators or invisible, per the settings). */
	private final Set<String> hidden = new HashSet<>();

	/** Who has received the full digest since the settings or the test players last changed. */
	private Set<UUID> greeted = new HashSet<>();
	/**
	 * loaded is set once the file and world data are read; dirty means there are changes not yet
	 * saved; told means the sharing message was logged.
	 */
	private boolean loaded, dirty, told;
	private int runs;

	private PositionPublisher(MinecraftServer server) {
		this.server = new WeakReference<>(server);
		this.settings = new ServerConfig.Watched(Platform.configDir().resolve(ServerConfig.FILE));
	}

	public void run() {
		long started = Profile.begin(Profile.Section.PUBLISH);
		// This is an array so that publish can add to it. The finally block then reports the bytes
		// sent even when publish returns early or throws.
		long[] sentBytes = { 0 };
		try {
			publish(sentBytes);
		} finally {
			Profile.end(Profile.Section.PUBLISH, started, sentBytes[0]);
		}
	}

	private void publish(long[] sentBytes) {
		if (!server.get().isRunning()) return;
		// The count starts at 0, so the first run is always full. It goes up only at the end of a
		// run, so a run that returns early does not move the schedule.
		boolean full = runs % FULL_EVERY == 0;
		if (full && settings.refresh())
			/* The settings changed: everyone gets the full digest again. */
			greeted = new HashSet<>();
		ServerConfig config = settings.get();
		// Loads only once per publisher, on the first run while the server is running.
		if (!loaded) load(config);
		tell();

		List<PositionsMessage.Player> placed = offered;
		if (placed != null) {
			offered = null;
			testPlayers(placed);
		}

		ShareRules rules = new ShareRules(config, this::teamOf);
		List<ServerPlayer> online = server.get().getPlayerList().getPlayers();
		update(online, config);
		/* The mobs are also refreshed when a player is about to get his first digest. */
		boolean joined = false;
		for (ServerPlayer player : online)
			joined |= !greeted.contains(player.getUUID()) && Network.canSend(player);
		if (full || joined) refreshMobs();
		Set<UUID> sent = new HashSet<>();
		/* The online players, filtered for each viewer below. */
		List<PositionsMessage.Player> shown = onlinePlayers();
		// Encoded at most once per run and shared by every viewer when the rules give everyone the
		// same list.
		byte[] plain = null;

		for (ServerPlayer player : online) {
			if (!Network.canSend(player)) continue;
			sent.add(player.getUUID());
			ShareRules.Viewer viewer = viewer(player);
			/* Between full digests, only the online players are sent, without their looks. */
			if (!full && greeted.contains(player.getUUID())) {
				if (rules.sameForAll()) {
					if (plain == null) plain = PositionsMessage.players(rules.online(shown, null));
					sentBytes[0] += plain.length;
					Network.send(player, plain);
				} else {
					byte[] own = PositionsMessage.players(rules.online(shown, viewer));
					sentBytes[0] += own.length;
					Network.send(player, own);
				}
				continue;
			}

			/* Full digest: online and offline players, with looks for the nearest, then the mobs around. */
			byte[] everyone = PositionsMessage.players(withLooks(rules.online(shown, viewer), player));
			List<byte[]> offline = PositionsMessage.offline(
					withLooks(rules.offline(offlinePlayers(), viewer), player));
			byte[] around = PositionsMessage.mobs(
					rules.mobs(viewer.dimension()) ? mobsAround(player) : noMobs(player));
			sentBytes[0] += everyone.length + around.length;
			Network.send(player, everyone);
			for (byte[] part : offline) {
				sentBytes[0] += part.length;
				Network.send(player, part);
			}
			Network.send(player, around);
		}
		/* Players not sent to this time get the full digest again once they can receive. */
		greeted = sent;
		// The save happens every 300 runs, and only when something changed since the last save.
		if (++runs % SAVE_EVERY == 0 && dirty) save();
	}

	/**
	 * Test players to show to the connected ones without ever saving them; taken by the following run.
	 */
	public void offerTestPlayers(List<PositionsMessage.Player> placed) {
		offered = List.copyOf(placed);
	}

	private void testPlayers(List<PositionsMessage.Player> placed) {
		Map<String, PositionsMessage.Player> now = new LinkedHashMap<>();
		for (PositionsMessage.Player player : placed)
			/* A known player who is online keeps his real position. */
			if (!players.containsKey(player.name()) || !players.get(player.name()).online())
				now.put(player.name(), player);
		/* Changed test players: everyone gets the full digest again. */
		if (!now.equals(tests)) greeted = new HashSet<>();
		tests = now;
	}

	/**
	 * Logs once, and only on a dedicated or LAN-published server. In an unpublished world it
	 * checks again on every run.
	 */
	private void tell() {
		if (told) return;
		if (server.get().isDedicatedServer()) {
			LOGGER.info("Living Horizon: sharing the positions of this server with the players who have the mod");
			told = true;
		} else if (server.get().isPublished()) {
			LOGGER.info("Living Horizon: sharing the positions of this LAN world with the players who join with the mod");
			told = true;
		}
	}

	/** Records the online players and marks those who left as logged off. */
	private void update(List<ServerPlayer> online, ServerConfig config) {
		Set<String> names = new HashSet<>();
		// Rebuilt every run, so a player who stops being a spectator or invisible shows again
		// right away.
		hidden.clear();
		for (ServerPlayer player : online) {
			String name = player.getScoreboardName();
			names.add(name);
			// && binds before ||: a player is hidden when he is a hidden spectator, or when he is
			// hidden invisible. His last entry stays online but is not moved.
			if (config.hideSpectators && player.isSpectator()
					|| config.hideInvisible && player.isInvisible()) {
				hidden.add(name);
				continue;
			}
			Entity vehicle = player.getVehicle();
			// mountOf can return null even with a vehicle, when the mount is shared or unreadable.
			// The stored mount is then dropped.
			PositionsMessage.Mount mount = vehicle != null ? mountOf(player, name) : null;
			if (mount != null) riding.put(name, mount);
			else {
				riding.remove(name);
				ridden.remove(name);
			}
			/* Looks are read every LOOK_EVERY runs, and right away for a newcomer. */
			if (runs % LOOK_EVERY == 0 || !looks.containsKey(name)) looks.put(name, lookOf(player));
			// Points to the vehicle only when its type is a tracked mob, so the client can match
			// it with a sent mob.
			UUID published = vehicle != null
					&& KINDS.containsKey(EntityType.getKey(vehicle.getType()).toString())
					? vehicle.getUUID() : null;
			players.put(name, new PositionsMessage.Player(name,
					player.getX(), player.getY(), player.getZ(), player.getYRot(),
					SharedPositions.dimensionId(player.level().dimension()), true, vehicle != null,
					published));
			dirty = true;
		}
		// setValue keeps the player in his place in the LinkedHashMap.
		for (Map.Entry<String, PositionsMessage.Player> entry : players.entrySet()) {
			PositionsMessage.Player player = entry.getValue();
			if (player.online() && !names.contains(entry.getKey()))
				entry.setValue(loggedOff(player));
		}
	}

	/** A player who leaves stays where he was, with his mount and his look; his mount is no longer
	 * tracked as a mob. */
	private PositionsMessage.Player loggedOff(PositionsMessage.Player player) {
		PositionsMessage.Mount mount = riding.remove(player.name());
		UUID taken = ridden.remove(player.name());
		// The mount is dropped from the mobs only when its id was recorded, so it is not shown
		// twice: as a mob and as the ghost's mount.
		if (mount != null && taken != null && mobs.remove(taken) != null) reads.remove(taken);
		PositionsMessage.Look look = looks.remove(player.name());
		return new PositionsMessage.Player(player.name(), player.x(), player.y(), player.z(),
				player.yaw(), player.dimension(), false, mount != null, null, mount, look,
				System.currentTimeMillis(), false);
	}

	/** The look of the player: his skin textures and his gear. */
	private static PositionsMessage.Look lookOf(ServerPlayer player) {
		Property skin = null;
		// Only the first textures property is used.
		for (Property texture : Profiles.properties(player.getGameProfile()).get("textures")) {
			skin = texture;
			break;
		}
		return new PositionsMessage.Look(skin == null ? null : Profiles.value(skin),
				skin == null ? null : Profiles.signature(skin), Gear.of(player, player.level().registryAccess()));
	}

	/** The mount of the player with his seat on it, or {@code null} when it is shared or cannot be read. */
	private PositionsMessage.@Nullable Mount mountOf(ServerPlayer player, String name) {
		Entity root = player.getRootVehicle();
		/* A mount carrying another player is not sent. */
		for (Entity passenger : root.getIndirectPassengers())
			if (passenger instanceof Player other && other != player) return null;

		/* The NBT is only saved again for another mount or on full runs. */
		PositionsMessage.Mount last = riding.get(name);
		String nbt;
		// The cached NBT is reused only for the same root vehicle, and never on a full run.
		if (last != null && root.getUUID().equals(ridden.get(name)) && runs % FULL_EVERY != 0)
			nbt = last.nbt();
		else {
			try {
				nbt = EntityNbt.save(root, root.level()).toString();
			} catch (RuntimeException unknown) {
				return null;
			}
			/* Oversized NBT is not sent. */
			if (nbt.getBytes(StandardCharsets.UTF_8).length > PositionsMessage.Mount.MAX_NBT) return null;
			ridden.put(name, root.getUUID());
		}
		/* The seat, relative to the facing of the mount. */
		Vec3 seat = player.position().subtract(root.position())
				.yRot((float) Math.toRadians(root.getYRot()));
		return new PositionsMessage.Mount(EntityType.getKey(root.getType()).toString(), nbt,
				seat.x, seat.y, seat.z, root.getYRot(), player.yBodyRot - root.getYRot());
	}

	/** The shown players online; each viewer gets them filtered by the share rules. */
	private List<PositionsMessage.Player> onlinePlayers() {
		List<PositionsMessage.Player> now = new ArrayList<>();
		for (PositionsMessage.Player player : players.values())
			if (player.online() && !hidden.contains(player.name())) now.add(player);
		return now;
	}

	/** Who the player is for the share rules: his name, dimension, position and team. */
	private ShareRules.Viewer viewer(ServerPlayer player) {
		String name = player.getScoreboardName();
		return new ShareRules.Viewer(name, SharedPositions.dimensionId(player.level().dimension()),
				player.getX(), player.getZ(), teamOf(name));
	}

	private @Nullable String teamOf(String name) {
		PlayerTeam team = server.get().getScoreboard().getPlayersTeam(name);
		return team == null ? null : team.getName();
	}

	/** The ghosts to show: last known position, for those who are not connected to the server. */
	private List<PositionsMessage.Player> offlinePlayers() {
		List<PositionsMessage.Player> gone = new ArrayList<>();
		for (PositionsMessage.Player player : players.values())
			if (!player.online() && !tests.containsKey(player.name()) && !hidden.contains(player.name()))
				gone.add(player);
		/* The test players come after the real ones. */
		gone.addAll(tests.values());
		return gone;
	}

	/**
	 * Gives their mount and look to the players nearest to this viewer; the others are sent plain.
	 */
	private List<PositionsMessage.Player> withLooks(List<PositionsMessage.Player> list, ServerPlayer to) {
		// Up to 64, in the viewer's dimension. Offline ones already carry the mount and look they
		// had when leaving, so they are sent as they are.
		List<PositionsMessage.Player> nearest = PlayerLists.nearest(list,
				SharedPositions.dimensionId(to.level().dimension()), to.getX(), to.getZ(), MAX_LOOKS);
		Set<String> dressed = new HashSet<>();
		List<PositionsMessage.Player> sent = new ArrayList<>(list.size());
		for (PositionsMessage.Player player : nearest) {
			dressed.add(player.name());
			sent.add(player.online()
					? player.full(riding.get(player.name()), looks.get(player.name())) : player);
		}
		// The players who are not among the nearest keep the order of the list.
		for (PositionsMessage.Player player : list)
			if (!dressed.contains(player.name())) sent.add(player.plain());
		return sent;
	}

	private void refreshMobs() {
		Set<UUID> seen = new HashSet<>();
		for (ServerLevel level : server.get().getAllLevels()) {
			String dimension = SharedPositions.dimensionId(level.dimension());
			for (Entity entity : level.getAllEntities()) {
				if (entity.isRemoved()) continue;
				String type = EntityType.getKey(entity.getType()).toString();
				Integer kind = KINDS.get(type);
				if (kind == null) continue;
				UUID id = entity.getUUID();
				/* The NBT is read again only after a while, spread out per mob. */
				Read read = reads.get(id);
				if (read == null
						|| runs - read.at() >= MOB_READ_EVERY + (id.hashCode() & 63))
					reads.put(id, read = read(entity, level, type));
				seen.add(id);
				// Removing before putting moves the mob to the end, so the first entry is always
				// the least recently seen.
				mobs.remove(id);
				mobs.put(id, new PositionsMessage.Mob(id, entity.getX(), entity.getY(), entity.getZ(),
						kind, dimension, entity instanceof LivingEntity living && living.isBaby(),
						read.variant(), read.extra()));
				dirty = true;
			}
			// A mob that was not seen is dropped only when its chunk is loaded. Mobs in unloaded
			// chunks keep their last position.
			mobs.values().removeIf(mob -> mob.dimension().equals(dimension)
					&& !seen.contains(mob.id())
					&& level.areEntitiesLoaded(chunk(mob.x(), mob.z())));
		}
		while (mobs.size() > MAX_MOBS) mobs.remove(mobs.keySet().iterator().next());
		reads.keySet().retainAll(mobs.keySet());
	}

	/** Reads the variant of a mob and the extra NBT kept for it. */
	private Read read(Entity entity, ServerLevel level, String type) {
		CompoundTag tag;
		try {
			tag = EntityNbt.save(entity, level);
		} catch (RuntimeException e) {
			/* The entity could not be saved: no variant and no extra. */
			return new Read(0, null, runs);
		}
		String field = MobKinds.variantField(type);
		// Keeps the low 11 bits, 0 to 2047. For example, -1 becomes 2047.
		int variant = field != null ? number(tag, field) & 0x7FF : 0;
		CompoundTag kept = new CompoundTag();
		for (String key : EXTRA_KEYS) {
			Tag value = tag.get(key);
			if (value != null) kept.put(key, value.copy());
		}
		String extra = kept.isEmpty() ? null : kept.toString();
		// MAX_EXTRA counts chars, not bytes.
		return new Read(variant, extra != null && extra.length() <= MAX_EXTRA ? extra : null, runs);
	}

	private PositionsMessage.Mobs mobsAround(ServerPlayer player) {
		String dimension = SharedPositions.dimensionId(player.level().dimension());
		PositionsMessage.Mobs around = new PositionsMessage.Mobs(new ArrayList<>(), dimension,
				player.getX(), player.getZ(), MOB_RANGE);
		for (PositionsMessage.Mob mob : mobs.values())
			if (around.covers(mob.dimension(), mob.x(), mob.z())) around.mobs().add(mob);
		return around;
	}

	/** A mobs message with no mobs and a negative range. */
	private static PositionsMessage.Mobs noMobs(ServerPlayer player) {
		return new PositionsMessage.Mobs(List.of(),
				SharedPositions.dimensionId(player.level().dimension()),
				player.getX(), player.getZ(), -1);
	}

	private Path file() {
		return server.get().getWorldPath(LevelResource.ROOT).resolve(FILE);
	}

	private void load(ServerConfig config) {
		// Set first, so a failing load is not retried on every run.
		loaded = true;
		/* The file first: its positions win over those read from the player data of the world. */
		readFile();
		int found = 0;
		for (PositionsMessage.Player player : WorldPlayers.read(server.get(), config.hideSpectators))
			if (players.putIfAbsent(player.name(), player) == null) found++;
		if (found > 0) {
			dirty = true;
			LOGGER.info("Living Horizon: {} players of this world shown where they logged off", found);
		}
	}

	private void readFile() {
		Path file = file();
		if (!Files.isRegularFile(file)) return;
		try {
			byte[] data = Files.readAllBytes(file);
			/* An unreadable file is set aside, so that the next save does not overwrite it. */
			PositionsMessage.Saved saved = PositionsMessage.readSaved(data);
			if (saved == null) {
				// REPLACE_EXISTING: an older .bad file is overwritten by the newest unreadable
				// one.
				Path bad = file.resolveSibling(FILE + ".bad");
				Files.move(file, bad, StandardCopyOption.REPLACE_EXISTING);
				PositionsMessage.Format format = PositionsMessage.format(data);
				LOGGER.warn("Living Horizon: could not read the shared positions of this world ({}), kept the file as {}",
						format != null && !format.readableBy(PositionsMessage.FILE_VERSION)
								? "version " + format.version() + ", this one reads " + PositionsMessage.FILE_VERSION : "damaged",
						bad.getFileName());
				return;
			}
			/* A file written by a newer version is copied aside before it gets overwritten. */
			PositionsMessage.Format format = PositionsMessage.format(data);
			// Files from a newer version are still read, but a copy is kept before the next save
			// overwrites them.
			if (format != null && format.version() > PositionsMessage.FILE_VERSION) {
				Path copy = file.resolveSibling(FILE + ".v" + format.version());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				LOGGER.warn("Living Horizon: the shared positions of this world were saved by a newer version of the mod, kept a copy as {}",
						copy.getFileName());
			}
			/* The saved players are loaded as offline. */
			for (PositionsMessage.Player player : saved.players())
				players.put(player.name(), new PositionsMessage.Player(player.name(),
						player.x(), player.y(), player.z(), player.yaw(), player.dimension(), false,
						player.mount() != null, null, player.mount(), player.look(), player.lastSeen(),
						false));
			for (PositionsMessage.Mob mob : saved.mobs())
				mobs.put(mob.id(), mob);
		} catch (IOException e) {
			LOGGER.warn("Could not read the shared positions of this world", e);
		}
	}

	public void save() {
		if (!loaded || !dirty) return;
		// Cleared before writing: a failed write is not retried until something changes again.
		dirty = false;
		Path file = file();
		long started = Profile.begin(Profile.Section.SAVE_POSITIONS);
		long bytes = -1L;
		try {
			// Writing to a .tmp file and then moving it means the positions file is never left
			// half written.
			Path written = file.resolveSibling(FILE + ".tmp");
			/* Online players are saved with their mount, their look and the current time. */
			List<PositionsMessage.Player> kept = new ArrayList<>();
			for (PositionsMessage.Player player : players.values())
				kept.add(player.online()
						? new PositionsMessage.Player(player.name(), player.x(), player.y(), player.z(),
								player.yaw(), player.dimension(), true, riding.containsKey(player.name()),
								null, riding.get(player.name()), looks.get(player.name()),
								System.currentTimeMillis(), false) : player);
			byte[] saved = PositionsMessage.saved(kept, new ArrayList<>(mobs.values()));
			bytes = saved.length;
			Files.write(written, saved);
			Files.move(written, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOGGER.warn("Could not save the shared positions of this world", e);
		} finally {
			Profile.end(Profile.Section.SAVE_POSITIONS, started, bytes);
		}
	}

	/** The packed position of the chunk holding the given block column. */
	private static long chunk(double x, double z) {
		// Flooring before the shift keeps negative coordinates right. For example, x = -0.5 floors
		// to -1, which gives chunk -1, while a plain cast would give 0.
		return ChunkPos.pack((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
	}

	/** An int of the tag, 0 when absent. */
	private static int number(CompoundTag tag, String key) {
		return tag.getIntOr(key, 0);
	}
}
