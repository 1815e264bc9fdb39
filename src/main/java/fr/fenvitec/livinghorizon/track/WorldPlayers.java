package fr.fenvitec.livinghorizon.track;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The players who played a world, read from its {@code playerdata/} folder: one
 * {@code <uuid>.dat} per player, whose last-modified time is taken as when they were last seen.
 * Only players whose uuid has a name in a {@code usercache.json} are returned.
 */
final class WorldPlayers {
    private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

    /** {@code GameType.SPECTATOR}'s id. */
    private static final int SPECTATOR = 3;

    private WorldPlayers() {}

    /** The players who played this world, per the level's own {@code playerdata/} folder. */
    static List<PositionsMessage.Player> read(MinecraftServer server, boolean leaveOutSpectators) {
        return read(
                server.getWorldPath(LevelResource.PLAYER_DATA_DIR),
                server.getWorldPath(LevelResource.ROOT),
                leaveOutSpectators);
    }

    /** Reads the players with spectators kept. */
    static List<PositionsMessage.Player> read(Path playerData, Path levelRoot) {
        return read(playerData, levelRoot, false);
    }

    /**
     * @param leaveOutSpectators whether players saved in spectator mode are skipped
     */
    static List<PositionsMessage.Player> read(
            Path playerData, Path levelRoot, boolean leaveOutSpectators) {
        if (!Files.isDirectory(playerData)) return List.of();

        Map<UUID, String> names = names(levelRoot);
        // Only players with a cached name are returned, so with no names there is nothing to list.
        if (names.isEmpty()) return List.of();

        List<Path> files;
        try (Stream<Path> listed = Files.list(playerData)) {
            files = new ArrayList<>(
                    listed.filter(path -> path.getFileName().toString().endsWith(".dat")).toList());
        } catch (IOException e) {
            LOGGER.warn("Could not list the players of this world", e);
            return List.of();
        }

        // Newest first.
        files.sort(Comparator.comparingLong(WorldPlayers::modified).reversed());

        List<PositionsMessage.Player> players = new ArrayList<>();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            String name;
            try {
                // The file name less ".dat" must be a uuid; any other name throws and that file is
                // skipped.
                name = names.get(UUID.fromString(fileName.substring(0, fileName.length() - ".dat".length())));
            } catch (IllegalArgumentException e) {
                continue;
            }
            // A uuid without a cached name is skipped.
            if (name == null) continue;

            try {
                CompoundTag tag = readTag(file);
                // A missing game type reads as -1, so such a player is never taken for a
                // spectator.
                if (leaveOutSpectators && number(tag, "playerGameType") == SPECTATOR) continue;
                PositionsMessage.Player player = player(name, tag, modified(file));
                if (player != null) players.add(player);
            } catch (IOException | RuntimeException e) {
                LOGGER.debug("Could not read the saved player {}", file, e);
            }
        }
        return players;
    }

    /** A saved player at their stored position, or null when the file has no position. */
    private static PositionsMessage.@Nullable Player player(
            String name, CompoundTag tag, long lastSeen) {
        ListTag pos = list(tag, "Pos", Tag.TAG_DOUBLE);
        // Fewer than three coordinates leaves no position, and the player is left out.
        if (pos.size() < 3) return null;

        ListTag rotation = list(tag, "Rotation", Tag.TAG_FLOAT);
        // The first rotation entry is the yaw; with no rotation it is 0.
        float yaw = rotation.isEmpty() ? 0f : floatAt(rotation, 0);

        return new PositionsMessage.Player(
                name,
                doubleAt(pos, 0),
                doubleAt(pos, 1),
                doubleAt(pos, 2),
                yaw,
                dimension(text(tag, "Dimension")),
                false,
                false,
                null,
                null,
                // The saved gear.
                new PositionsMessage.Look(null, null, gear(tag)),
                lastSeen,
                false);
    }

    /**
     * The six gear slots, drawn from the inventory (the selected hotbar slot, the offhand at slot
     * -106, the armour at 100 to 103) and then from the {@code equipment} compound when there is one.
     */
    private static List<String> gear(CompoundTag tag) {
        String[] gear = {"", "", "", "", "", ""}; // Hand, offhand, boots, legs, chest, head.

        int selected = number(tag, "SelectedItemSlot");
        ListTag inventory = list(tag, "Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < inventory.size(); i++) {
            CompoundTag item = compoundAt(inventory, i);
            if (item == null) continue;
            int slot = slotOf(item);
            // The selected slot is checked first. Armour slots map in order, e.g. 102 gives 2 + 2
            // = 4, the chest.
            int index = slot == selected
                    ? 0
                    : slot == -106 ? 1 : slot >= 100 && slot <= 103 ? 2 + (slot - 100) : -1;
            // Where two items land on the same index, the later one in the list wins.
            if (index >= 0) gear[index] = itemText(item);
        }

        // Worn pieces kept under the slots' names take the place of the inventory ones.
        CompoundTag equipment = compound(tag, "equipment");
        if (equipment != null) {
            // Index 0, the hand, has no equipment key, so the loop starts at 1.
            String[] keys = {null, "offhand", "feet", "legs", "chest", "head"};
            for (int i = 1; i < keys.length; i++) {
                CompoundTag item = compound(equipment, keys[i]);
                if (item != null) gear[i] = itemText(item);
            }
        }
        return List.of(gear);
    }

    /** An item's NBT as text without its slot, or empty when the text is too long. */
    private static String itemText(CompoundTag item) {
        // Removing the slot from a copy leaves the parsed tag as it was.
        CompoundTag copy = item.copy();
        copy.remove("Slot");
        String text = copy.toString();
        // An item whose text passes Gear.MAX_ITEM characters is sent as an empty slot.
        return text.length() > Gear.MAX_ITEM ? "" : text;
    }

    /** The dimension's key, defaulting to the overworld. */
    private static String dimension(String key) {
        return key.isEmpty() ? "minecraft:overworld" : key;
    }

    private static Map<UUID, String> names(Path levelRoot) {
        Map<UUID, String> names = new HashMap<>();
        // The folder holding the world, and the one above it.
        Path parent = levelRoot.toAbsolutePath().normalize().getParent();
        List<Path> places = new ArrayList<>();
        if (parent != null) {
            places.add(parent.resolve("usercache.json"));
            if (parent.getParent() != null) {
                places.add(parent.getParent().resolve("usercache.json"));
            }
        }
        // The working directory.
        places.add(Path.of("usercache.json").toAbsolutePath());

        for (Path place : places) {
            if (!Files.isRegularFile(place)) continue;
            try (Reader reader = Files.newBufferedReader(place)) {
                JsonElement root = JsonParser.parseReader(reader);
                // A cache whose root is not an array adds no names.
                if (!root.isJsonArray()) continue;
                JsonArray entries = root.getAsJsonArray();
                for (JsonElement entry : entries) {
                    if (!entry.isJsonObject()) continue;
                    JsonObject profile = entry.getAsJsonObject();
                    if (!profile.has("name") || !profile.has("uuid")) continue;
                    try {
                        // Places are read in order, so for a uuid listed in several caches the
                        // first name found is kept.
                        names.putIfAbsent(
                                UUID.fromString(profile.get("uuid").getAsString()),
                                profile.get("name").getAsString());
                    } catch (IllegalArgumentException ignored) {
                        // An entry whose uuid is malformed is skipped.
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The other caches are still read.
                LOGGER.debug("Could not read {}", place, e);
            }
        }
        return names;
    }

    private static long modified(Path file) {
        try {
            // On failure this gives 0, which both sorts the file last and becomes its last-seen
            // time.
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    private static CompoundTag readTag(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            // Player files are gzip-compressed NBT; reading places no cap on their size.
            return NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
    }

    // Reads with defaults for missing or mistyped entries.
    private static ListTag list(CompoundTag tag, String key, int type) {
        // A missing entry gives an empty list.
        return tag.getListOrEmpty(key);
    }

    private static @Nullable CompoundTag compound(CompoundTag tag, String key) {
        return tag.getCompound(key).orElse(null);
    }

    private static @Nullable CompoundTag compoundAt(ListTag list, int i) {
        return list.getCompound(i).orElse(null);
    }

    private static double doubleAt(ListTag list, int i) {
        return list.getDoubleOr(i, 0.0);
    }

    private static float floatAt(ListTag list, int i) {
        return list.getFloatOr(i, 0f);
    }

    private static String text(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    private static int number(CompoundTag tag, String key) {
        // A missing or mistyped entry reads as -1, which is never the spectator id 3.
        return tag.getIntOr(key, -1);
    }

    private static int slotOf(CompoundTag item) {
        // An item without a slot reads as -1, which is neither the offhand nor an armour slot.
        return item.getByteOr("Slot", (byte) -1);
    }
}
