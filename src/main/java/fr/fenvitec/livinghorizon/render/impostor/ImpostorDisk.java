package fr.fenvitec.livinghorizon.render.impostor;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.platform.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Keeps baked impostor sheets on disk, in a folder named after a fingerprint
 * of the game version, the selected resource packs and the mods, so a sheet
 * is read back instead of baked again while none of them changes.
 *
 * <p>Reading and writing the files happens on a single background thread.</p>
 */
public final class ImpostorDisk {

    /** Version of the file layout, written into every sheet and into the fingerprint. */
    private static final int FORMAT = 2;

    /** Marks the start of a sheet file. */
    private static final int MAGIC = 0x4C484953;

    /** How many sheet files the current folder keeps; the least recently used go first. */
    private static final int KEEP = 4096;

    /** A sheet read back from disk. */
    public record Stored(double worldSize, int scale, int[][] levels) {}

    /**
     * A single daemon thread runs every disk task in the order queued, so a read or forget queued
     * after a write sees it, and the thread never holds the game open on exit.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        var thread = new Thread(task, "Living Horizon impostors");
        thread.setDaemon(true);
        return thread;
    });

    /** The folder of the running build, or null while it still has to be resolved. */
    private @Nullable static Path folder;

    /** The keys of the sheets the folder holds. */
    private final static Set<ImpostorKey> SAVED = new HashSet<>();

    /** The size of {@link ImpostorKey#learnt()} whose mask file sits on disk. */
    private static int savedLearnt;

    private ImpostorDisk() {
    }

    /** Forgets the folder and what it holds, so they are resolved again on the next call. */
    public static void reset() {
        folder = null;
        SAVED.clear();
    }

    /** Deletes every saved sheet of the current folder. */
    public static void clear() {
        var old = folder();
        SAVED.clear();
        // The delete below also takes the mask file, so this makes the next write see a change and
        // write the mask file again.
        savedLearnt = ImpostorKey.learnt() - 1;
        // The folder is captured here because the task runs later, after it may be reset.
        IO.execute(() -> delete(old));
    }

    /** Whether a sheet is saved for the key, without waiting on the disk. */
    public static boolean has(ImpostorKey key) {
        // Called for its side effect: the first call lists the folder into SAVED.
        folder();
        return SAVED.contains(key);
    }

    /** Reads the saved sheet of a key. Null when it was never saved, or could not be read. */
    public static CompletableFuture<@Nullable Stored> read(ImpostorKey key) {
        // The folder and SAVED are only touched on the calling thread; the disk task only gets the
        // resolved path.
        var file = file(folder(), key);
        return CompletableFuture.supplyAsync(() -> {
            try (var in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
                var stored = decode(in);
                if (stored != null) {
                    // Refreshes the time that tidy sorts by, so sheets still in use are the last
                    // to be dropped.
                    file.toFile().setLastModified(System.currentTimeMillis());
                }
                return stored;
            } catch (IOException | RuntimeException e) {
                LivingHorizonClient.LOGGER.warn("Could not read the impostor {}, baking it again", file, e);
                return null;
            }
        }, IO);
    }

    /** Takes a saved sheet off disk. */
    public static void forget(ImpostorKey key) {
        // Removed at once so has() answers false before the delete lands.
        SAVED.remove(key);
        var file = file(folder(), key);
        IO.execute(() -> {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
        });
    }

    /** Saves a freshly baked sheet, and the mask file if the learnt masks changed since it was last written. */
    public static void write(ImpostorKey key, double worldSize, int scale, int[][] levels) {
        var root = folder();
        var file = file(root, key);
        // Marked saved before the file exists; a read queued after this still finds the file,
        // since the same thread writes it first.
        SAVED.add(key);
        Map<String, Map<Integer, Long>> restless = null;
        // The masks are copied on the calling thread, and only when their count changed since the
        // last mask file.
        if (ImpostorKey.learnt() != savedLearnt) {
            savedLearnt = ImpostorKey.learnt();
            restless = ImpostorKey.restless();
        }
        var learnt = restless;
        IO.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                // Written beside the sheet, then moved over it, so a reader never sees a half-written file.
                var part = file.resolveSibling(file.getFileName() + ".part");
                try (var out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(part))))) {
                    encode(out, worldSize, scale, levels);
                }
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
                if (learnt != null) {
                    writeRestless(root, learnt);
                }
            } catch (IOException e) {
                LivingHorizonClient.LOGGER.warn("Could not save the impostor {}", file, e);
            }
        });
    }

    /**
     * The layout decode expects: magic, format, world size, scale, level count, then each level's
     * length and pixels, all big-endian.
     */
    static void encode(DataOutputStream out, double worldSize, int scale, int[][] levels) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(FORMAT);
        out.writeDouble(worldSize);
        out.writeInt(scale);
        out.writeInt(levels.length);
        for (var level : levels) {
            out.writeInt(level.length);
            for (var pixel : level) {
                out.writeInt(pixel);
            }
        }
    }

    /**
     * Returns null when the file does not start with the magic number and the
     * current format; throws when its contents do not match the expected sizes.
     */
    static @Nullable Stored decode(DataInputStream in) throws IOException {
        // If the magic does not match, the format is never read.
        if (in.readInt() != MAGIC || in.readInt() != FORMAT) {
            return null;
        }
        var worldSize = in.readDouble();
        var scale = in.readInt();
        // Only a scale of 1 is accepted.
        if (scale != 1) {
            throw new IOException("tiles " + scale + " times larger");
        }
        var count = in.readInt();
        if (count != 4) {
            throw new IOException(count + " levels, not 4");
        }
        var levels = new int[count][];
        for (var level = 0; level < count; level++) {
            // Each level halves the tile side: with scale 1, 64, 32, 16, then 8.
            var tile = (64 * scale) >> level;
            // Eight views side by side: level 0 holds 64 * 8 * 64 = 32768 pixels, level 3 holds 8
            // * 8 * 8 = 512.
            var expected = tile * 8 * tile;
            var length = in.readInt();
            if (length != expected) {
                throw new IOException("level " + level + " of " + length + " pixels, not " + expected);
            }
            var pixels = new int[length];
            for (var i = 0; i < length; i++) {
                pixels[i] = in.readInt();
            }
            levels[level] = pixels;
        }
        return new Stored(worldSize, scale, levels);
    }

    private static Path folder() {
        if (folder != null) {
            return folder;
        }
        var base = Platform.configDir().resolve("livinghorizon").resolve("impostors");
        var current = base.resolve(fingerprint());
        // Set before listing, so a failed listing still leaves a folder to write into.
        folder = current;
        SAVED.clear();
        try (var kinds = Files.isDirectory(current) ? Files.list(current) : Stream.<Path>empty()) {
            for (var kind : kinds.filter(Files::isDirectory).toList()) {
                // Undoes the character swap of file().
                var type = kind.getFileName().toString().replace('+', ':').replace('~', '/');
                try (var sheets = Files.list(kind)) {
                    for (var sheet : sheets.toList()) {
                        var name = sheet.getFileName().toString();
                        if (!name.endsWith(".bin")) {
                            continue;
                        }
                        try {
                            // Drops ".bin". Parsed as unsigned because Long.toHexString writes
                            // negative appearances that way; names that do not parse are skipped.
                            SAVED.add(new ImpostorKey(type, Long.parseUnsignedLong(name.substring(0, name.length() - 4), 16)));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not list the saved impostors in {}", current, e);
        }
        ImpostorKey.restore(readRestless(current));
        // Matches what is on disk, so writes leave the mask file alone until new masks are learnt.
        savedLearnt = ImpostorKey.learnt();
        IO.execute(() -> tidy(base, current));
        return current;
    }

    /** The sheet file of a key: one folder per type, one file per appearance in hex. */
    private static Path file(Path root, ImpostorKey key) {
        // Keeps a namespaced type such as "a:b/c" to a single folder name.
        var type = key.type().replace(':', '+').replace('/', '~');
        return root.resolve(type).resolve(Long.toHexString(key.appearance()) + ".bin");
    }

    /** A short hash of the format, the game version, the selected packs and the mods, naming the folder. */
    private static String fingerprint() {
        var minecraft = Minecraft.getInstance();
        var text = new StringBuilder();
        // The tile size, view count and level count that decode checks, so changing them moves to
        // a fresh folder.
        text.append("format ").append(FORMAT).append(" tile ").append(64)
                .append(" views ").append(8).append(" mips ").append(4).append('\n');
        text.append("game ").append(minecraft.getLaunchedVersion()).append('\n');

        // Packs from the resourcepacks folder also add their size and time.
        var packs = new File(minecraft.gameDirectory, "resourcepacks");
        for (var pack : minecraft.getResourcePackRepository().getSelectedIds()) {
            text.append("pack ").append(pack);
            // Only packs from the resourcepacks folder map to a file; their size and time change
            // the hash when a pack is edited under the same name.
            if (pack.startsWith("file/")) {
                stamp(text, new File(packs, pack.substring("file/".length())));
            }
            text.append('\n');
        }

        // Every jar in the mods folder, sorted by name, with its size and time.
        var mods = new File(minecraft.gameDirectory, "mods").listFiles();
        // Null when the mods folder is missing or cannot be listed.
        if (mods != null) {
            var sorted = new ArrayList<>(List.of(mods));
            // Sorted so the hash does not depend on listing order.
            sorted.sort(Comparator.comparing(File::getName));
            for (var mod : sorted) {
                if (!mod.getName().endsWith(".jar")) {
                    continue;
                }
                text.append("mod ").append(mod.getName());
                stamp(text, mod);
                text.append('\n');
            }
        }

        try {
            var digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // The first 8 bytes of the digest, giving 16 hex characters.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            return Integer.toHexString(text.toString().hashCode());
        }
    }

    private static void stamp(StringBuilder text, File file) {
        text.append(' ').append(file.length()).append(' ').append(file.lastModified());
    }

    /** Drops the folders of the other builds, and caps this one. */
    private static void tidy(Path base, Path current) {
        try (var folders = Files.isDirectory(base) ? Files.list(base) : Stream.<Path>empty()) {
            for (var other : folders.toList()) {
                // Every folder with another fingerprint is deleted.
                if (other.equals(current) || !Files.isDirectory(other)) {
                    continue;
                }
                delete(other);
            }
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not tidy the saved impostors in {}", base, e);
        }
        if (!Files.isDirectory(current)) {
            return;
        }
        try (var files = Files.walk(current)) {
            // Walks into the type folders; ".part" files are not counted.
            var sheets = new ArrayList<>(files.filter(path -> path.toString().endsWith(".bin")).toList());
            if (sheets.size() <= KEEP) {
                return;
            }
            // Oldest first: with 4100 sheets, the 4 least recently used are deleted.
            sheets.sort(Comparator.comparingLong(path -> path.toFile().lastModified()));
            for (var old : sheets.subList(0, sheets.size() - KEEP)) {
                Files.deleteIfExists(old);
            }
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not tidy the saved impostors in {}", current, e);
        }
    }

    private static void delete(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (var paths = Files.walk(root)) {
            // Reverse order puts children before their parent, so each folder is empty when its
            // turn comes.
            for (var path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not delete the saved impostors in {}", root, e);
        }
    }

    /** Reads the file that keeps the learnt masks, one line of type, id and hex mask each. */
    private static Map<String, Map<Integer, Long>> readRestless(Path root) {
        var read = new HashMap<String, Map<Integer, Long>>();
        var file = root.resolve("restless.txt");
        if (!Files.exists(file)) {
            return read;
        }
        try {
            for (var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                var parts = line.trim().split(" ");
                // Lines that do not hold exactly three words are skipped.
                if (parts.length != 3) {
                    continue;
                }
                read.computeIfAbsent(parts[0], type -> new HashMap<>())
                        .put(Integer.parseInt(parts[1]), Long.parseUnsignedLong(parts[2], 16));
            }
        } catch (IOException | NumberFormatException e) {
            LivingHorizonClient.LOGGER.warn("Could not read {}", file, e);
        }
        return read;
    }

    private static void writeRestless(Path root, Map<String, Map<Integer, Long>> restless) throws IOException {
        var lines = new ArrayList<String>();
        restless.forEach((type, masks) -> masks.forEach((id, mask) ->
                lines.add(type + " " + id + " " + Long.toHexString(mask))));
        Files.createDirectories(root);
        // Replaces the whole file with the full set each time.
        Files.write(root.resolve("restless.txt"), lines, StandardCharsets.UTF_8);
    }
}
