/*
 * Keeps a per-server day count and the spacing rules for numbered appearances and a separate
 * watcher, stored as pretty-printed JSON in the config directory. open loads or creates the state.
 * tick counts each dark-to-bright change in the Overworld as a new day, and the gate methods
 * compare days against scheduled thresholds. Every change is written at once; after close the file
 * is null, so later changes stay in memory.
 */
package fr.fenvitec.livinghorizon.ambient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.platform.Platform;
import fr.fenvitec.livinghorizon.track.RestingPlayers;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class EggCalendar {

    /**
     * Earliest day for each appearance number, indexed by number; any number outside 0 to 7
     * throws.
     */
    private static final int[] FIRST = {0, 3, 5, 10, 0, 4, 6, 8};

    private static final class State {

        int days;

        @SerializedName("next")
        int quietUntil;

        @SerializedName("next4")
        int watcherFrom = -1;

        @SerializedName("last4")
        int watcherNight = -1;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final RandomSource random = RandomSource.create();
    private State state = new State();
    private @Nullable Path file;
    private boolean bright;
    private boolean known;

    public int days() {
        return state.days;
    }

    public void open(String server) {
        // Saving and resetting first means a failed or empty read below leaves a fresh state, not
        // the previous server's.
        close();
        file = Platform.configDir().resolve("livinghorizon").resolve("calendar")
                .resolve(RestingPlayers.safe(server) + ".json");

        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                State read = GSON.fromJson(reader, State.class);

                if (read != null) {
                    state = read;
                }
            } catch (IOException | RuntimeException e) {
                LivingHorizonClient.LOGGER.warn("Could not read {}", file, e);
            }
        }
        if (state.watcherFrom < 0) {
            state.watcherFrom = 2 + random.nextInt(2);
            save();
        }
    }

    public void close() {
        save();
        state = new State();
        file = null;
        known = false;
    }

    void tick(ClientLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            known = false;
            return;
        }
        boolean now = level.isBrightOutside();

        // known stays false until one Overworld tick has recorded brightness, so entering the
        // Overworld in daylight does not count as a dawn.
        if (known && now && !bright) {
            state.days++;
            save();
        }
        bright = now;
        known = true;
    }

    boolean allows(int number) {
        // Number 3, for example, needs day 10 and the end of the shared quiet gap.
        return state.days >= FIRST[number] && state.days >= state.quietUntil;
    }

    void shown(int number) {
        // On day 5 the next appearance of any number is held until day 7, 8 or 9.
        state.quietUntil = state.days + 2 + random.nextInt(3);
        save();
    }

    boolean watcherTonight() {
        // watcherNight blocks a second watcher on the same day, and watcherSeen pushes the next
        // one 2 to 4 days out.
        return state.watcherFrom >= 0 && state.days >= state.watcherFrom
                && state.watcherNight != state.days;
    }

    void watcherCame() {
        state.watcherNight = state.days;
        save();
    }

    void watcherSeen() {
        state.watcherFrom = state.days + 2 + random.nextInt(3);
        save();
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());

            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(state, writer);
            }
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Could not write {}", file, e);
        }
    }
}
