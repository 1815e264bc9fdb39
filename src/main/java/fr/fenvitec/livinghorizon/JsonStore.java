package fr.fenvitec.livinghorizon;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Plumbing for the JSON save files. */
public final class JsonStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

    /** An envelope read off disk: the payload, and the version it was written at. */
    public record Versioned(JsonElement data, int version) {
    }

    /** Writes one store's contents. */
    public interface Content {
        void write(Writer writer) throws IOException;
    }

    private JsonStore() {
    }

    /** The file's JSON, or null when it does not exist or cannot be read. */
    public static @Nullable JsonElement read(Path file) {
        // A missing file returns null without being moved aside; only an existing file that fails
        // to read goes to keepBad.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parse(reader);
        } catch (IOException | RuntimeException e) {
            // Try-with-resources has already closed the reader by now, so the file is no longer
            // open when keepBad moves it. Parse errors from Gson are runtime exceptions, which is
            // why RuntimeException is caught too.
            keepBad(file, e);
            return null;
        }
    }

    /** The JSON in the reader. */
    public static JsonElement parse(Reader reader) {
        return JsonParser.parseReader(reader);
    }

    /**
     * Pulls the payload out of its version envelope. An array at the root, with no envelope, is
     * read as that payload at version 0, and a JSON null as an empty one. Null when the content
     * is not recognisable.
     */
    public static @Nullable Versioned unwrap(JsonElement root, String field) {
        // A JSON null root becomes an empty array at version 0, the same shape as an unwrapped
        // array payload.
        if (root.isJsonNull()) {
            return new Versioned(new JsonArray(), 0);
        }
        if (root.isJsonArray()) {
            return new Versioned(root, 0);
        }
        if (!root.isJsonObject()) {
            return null;
        }
        JsonObject object = root.getAsJsonObject();
        JsonElement data = object.get(field);
        JsonElement version = object.get("version");
        // The version must be a JSON number; a string such as "1" or a missing payload field makes
        // the whole file unrecognised.
        if (data == null || version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        return new Versioned(data, version.getAsInt());
    }

    /**
     * Writes the contents atomically: into a sibling, then moves it over the file, so a game killed
     * mid-save never leaves the file torn.
     */
    public static void write(Path file, Content content) throws IOException {
        Path directory = file.toAbsolutePath().getParent();
        if (directory != null) {
            Files.createDirectories(directory);
        }
        // The temporary file sits in the same directory, so the move stays on one file system, as
        // ATOMIC_MOVE needs. Its name is fixed, so a leftover from a killed save is truncated and
        // rewritten by the next one.
        Path written = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(written, StandardCharsets.UTF_8)) {
            // The writer is closed at the end of this block, flushing every byte before the move
            // makes the file visible.
            content.write(writer);
        }
        try {
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where the file system cannot rename atomically, this is a plain replace and gives up
            // the guarantee against torn files.
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes data and version into one object, with the version first. */
    public static void writeVersioned(Writer writer, Gson gson, int version, String field, Object data)
            throws IOException {
        JsonWriter json = gson.newJsonWriter(writer);
        json.beginObject();
        json.name("version").value(version);
        json.name(field);
        // The runtime class is passed so Gson writes the data's real type, not the declared
        // Object.
        gson.toJson(data, data.getClass(), json);
        json.endObject();
        json.flush();
    }

    /** Keeps a file that failed to read out of the way, rather than let the next save bury it. */
    public static void keepBad(Path file, Throwable why) {
        Path aside = file.resolveSibling(file.getFileName() + ".bad");
        try {
            // REPLACE_EXISTING means only the latest bad copy is kept.
            Files.move(file, aside, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Living Horizon: could not read {}, kept it as {} and started from an empty one",
                    file, aside.getFileName(), why);
        } catch (IOException e) {
            LOGGER.warn("Living Horizon: could not read {}, nor keep it aside", file, why);
        }
    }

    /**
     * A file written by a newer version of the mod was read by this one. Keeps a copy of it next to
     * it, named after the version it was written at.
     */
    public static void keepNewer(Path file, int version) {
        Path copy = file.resolveSibling(file.getFileName() + ".v" + version);
        try {
            // This copies rather than moves, so the original stays in place to be read and later
            // overwritten.
            Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.warn("Living Horizon: {} was written by a newer version of the mod, kept a copy as {}",
                    file, copy.getFileName());
        } catch (IOException e) {
            LOGGER.warn("Living Horizon: {} was written by a newer version of the mod", file, e);
        }
    }
}
