package fr.fenvitec.livinghorizon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import fr.fenvitec.livinghorizon.platform.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client settings, saved in the config folder. */
public final class FarConfig {
    /** File name in the config folder. */
    public static final String FILE = "livinghorizon.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOGGER = LoggerFactory.getLogger("Living Horizon");

    private static FarConfig current;

    public boolean easterEggs = true;

    public boolean impostors = true;
    public boolean impostorPlayers = true;
    public int impostorDistance = 256;
    public int impostorPixels = 12;
    public int impostorMobMemory = 256;
    public int impostorPlayerMemory = 128;

    public boolean enabled = true;
    public boolean showVehicles = true;
    public int playerMaxDistance = 2000;
    public boolean offlinePlayers = true;
    public int maxOfflinePlayers = 100;
    public boolean offlineLife = true;
    public int offlineRoam = 24;
    public boolean offlineNames = true;

    public boolean distantMobs = true;
    public int maxDistantMobs = 300;
    public int mobMaxDistance = 1024;
    public boolean rememberNamedMobs = true;
    public int animationMinPixels = 4;
    public int animationMaxDistance = 512;
    /** Radius in chunks of a mob scan. */
    public int scanRadius = 32;
    /** Mob kinds left out, by entity id. */
    public List<String> hiddenMobs = new ArrayList<>();

    public boolean skyBirds = true;
    public int birdDensity = 100;
    public int birdMaxDistance = 1000;
    public int birdMinHeight = 40;
    public int birdSize = 2;
    /** "3d" or "2d". */
    public String birdStyle = "3d";
    /** Bird kinds left out, by entity id. */
    public List<String> hiddenBirds = new ArrayList<>();

    /** Cap the game's fog at the range Voxy's fog covers. */
    public boolean optVoxyFog = true;

    /** The settings in force, read from the file the first time. */
    public static synchronized FarConfig get() {
        if (current == null) current = read();
        return current;
    }

    /** Writes the settings in force to the file. */
    public static synchronized void save() {
        FarConfig config = get();
        try {
            JsonStore.write(file(), writer -> GSON.toJson(config, writer));
        } catch (IOException e) {
            LOGGER.warn("Living Horizon: could not write {}", file(), e);
        }
    }

    /** Back to the defaults, saved. */
    public static synchronized void reset() {
        current = new FarConfig();
        save();
    }

    /** Whether a distant renderer draws beyond the game's own distance. */
    public boolean anyDistant() {
        return Platform.isModLoaded("voxy") || Platform.isModLoaded("distanthorizons");
    }

    private static Path file() {
        return Platform.configDir().resolve(FILE);
    }

    /**
     * The file's settings, the defaults for those it lacks; an unreadable file is kept aside and the
     * defaults are used.
     */
    private static FarConfig read() {
        JsonElement root = JsonStore.read(file());
        FarConfig read = null;
        try {
            if (root != null) read = GSON.fromJson(root, FarConfig.class);
        } catch (RuntimeException e) {
            JsonStore.keepBad(file(), e);
        }
        if (read == null) read = new FarConfig();
        if (read.hiddenMobs == null) read.hiddenMobs = new ArrayList<>();
        if (read.hiddenBirds == null) read.hiddenBirds = new ArrayList<>();
        if (read.birdStyle == null) read.birdStyle = "3d";
        return read;
    }
}
