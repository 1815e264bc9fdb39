package fr.fenvitec.livinghorizon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shared settings, saved on the server. */
public final class ServerConfig {
  /** File name, each setting can be changed here without restarting. */
  public static final String FILE = "livinghorizon-server.json";

  /**
   * Pretty printing keeps the file readable to edit by hand, and without HTML escaping, characters
   * such as < > & in names are written as they are.
   */
  private static final Gson GSON = new GsonBuilder()
      .setPrettyPrinting()
      .disableHtmlEscaping()
      .create();
  private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

  /** Share players at all. */
  public boolean sharePlayers = true;
  /** Show only players within this many blocks, no limit when 0. */
  public int playerRange = 0;
  /** Show only the members of the same team. */
  public boolean teamsOnly = false;
  /** Keep spectators hidden. */
  public boolean hideSpectators = true;
  /** Keep invisible players hidden. */
  public boolean hideInvisible = true;
  /** Names never shared. */
  public List<String> hiddenPlayers = new ArrayList<>();
  /** Worlds where nothing is shared. */
  public List<String> hiddenDimensions = new ArrayList<>();

  /** Share players that are offline. */
  public boolean shareOfflinePlayers = true;
  /** Share mobs. */
  public boolean shareMobs = true;

  /** Hidden names in the form checked against, lower case. */
  public Set<String> hiddenNames() {
    // A new set is built on each call. Locale.ROOT keeps the lower casing the same whatever the
    // default locale is.
    Set<String> names = new HashSet<>();
    for (String name : hiddenPlayers) names.add(name.toLowerCase(Locale.ROOT));
    return names;
  }

  /** Hidden worlds in the form checked against, lower case. */
  public Set<String> hiddenDimensionIds() {
    Set<String> ids = new HashSet<>();
    for (String id : hiddenDimensions) ids.add(id.toLowerCase(Locale.ROOT));
    return ids;
  }

  /**
   * Blank and null entries are removed before trimming, so an entry of only spaces is dropped
   * rather than kept as an empty name. A negative range becomes 0, which means no limit.
   */
  private void tidy() {
    if (playerRange < 0) playerRange = 0;
    if (hiddenPlayers == null) hiddenPlayers = new ArrayList<>();
    if (hiddenDimensions == null) hiddenDimensions = new ArrayList<>();
    hiddenPlayers.removeIf(name -> name == null || name.isBlank());
    hiddenDimensions.removeIf(id -> id == null || id.isBlank());
    hiddenPlayers.replaceAll(String::trim);
    hiddenDimensions.replaceAll(String::trim);
  }

  private JsonElement tree() {
    return GSON.toJsonTree(this);
  }

  /** Reads the settings again when the file changes, writes them back tidied up. */
  public static final class Watched {
    private final Path path;
    private ServerConfig current = new ServerConfig();
    /**
     * Long.MIN_VALUE is also what modified() returns for a missing file. The loaded flag makes
     * sure the first refresh still reads, and writes the defaults.
     */
    private long seen = Long.MIN_VALUE;
    private boolean loaded;

    public Watched(Path path) {
      this.path = path;
    }

    /** The settings in force. */
    public ServerConfig get() {
      return current;
    }

    /** Reads the settings again when the file changed, returns true when they did. */
    public boolean refresh() {
      long modified = modified();
      if (loaded && modified == seen) return false;
      boolean first = !loaded;
      loaded = true;
      // Values are compared as JSON trees, so a reread that gives the same values reports no
      // change.
      JsonElement before = current.tree();
      ServerConfig read = read(first);
      if (read != null) current = read;
      // The time is read again because read() may have just rewritten the file. Otherwise the next
      // refresh would take that write for an outside edit.
      seen = modified();
      boolean changed = !current.tree().equals(before);
      if (changed && !first) LOGGER.info("Living Horizon: read the server settings again from {}", path);
      return changed;
    }

    /**
     * Returns null only when a later read fails, so the settings in force stay as they were. On
     * the first read, a broken file goes to JsonStore.keepBad and is then replaced by defaults.
     */
    private @Nullable ServerConfig read(boolean first) {
      if (!Files.isRegularFile(path)) {
        ServerConfig defaults = new ServerConfig();
        if (write(defaults)) LOGGER.info("Living Horizon: wrote the server settings to {}", path);
        return defaults;
      }
      JsonElement root;
      ServerConfig read;
      try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
        root = JsonStore.parse(reader);
        read = GSON.fromJson(root, ServerConfig.class);
      } catch (IOException | RuntimeException e) {
        if (!first) {
          LOGGER.warn("Living Horizon: could not read {}, the server settings stay as they were", path, e);
          return null;
        }
        JsonStore.keepBad(path, e);
        ServerConfig defaults = new ServerConfig();
        write(defaults);
        return defaults;
      }
      // A file holding only JSON null gives null here.
      if (read == null) read = new ServerConfig();
      read.tidy();
      if (root.isJsonObject()) {
        JsonObject known = read.tree().getAsJsonObject();
        for (String key : root.getAsJsonObject().keySet())
          if (!known.has(key))
            LOGGER.warn("Living Horizon: {} has no setting \"{}\", left out", path, key);
      }
      // Rewrites the file when it differs from the tidied settings, for example after unknown keys
      // or blank entries are dropped or missing settings are filled in.
      if (!read.tree().equals(root)) write(read);
      return read;
    }

    /** Writes the settings to the file. Returns false when that failed. */
    private boolean write(ServerConfig config) {
      try {
        JsonStore.write(path, writer -> GSON.toJson(config, writer));
        return true;
      } catch (IOException e) {
        LOGGER.warn("Living Horizon: could not write {}", path, e);
        return false;
      }
    }

    /**
     * A missing or unreadable file gives Long.MIN_VALUE.
     */
    private long modified() {
      try {
        return Files.isRegularFile(path) ? Files.getLastModifiedTime(path).toMillis() : Long.MIN_VALUE;
      } catch (IOException e) {
        return Long.MIN_VALUE;
      }
    }
  }
}
