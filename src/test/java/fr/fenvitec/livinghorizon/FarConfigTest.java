package fr.fenvitec.livinghorizon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fenvitec.livinghorizon.platform.Network;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.PositionsMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client settings: their file, the quality presets and the hidden kinds. Runs in a JVM of its own. */
class FarConfigTest {
    @TempDir
    static Path dir;

    @Test
    void anUnreadableFileIsKeptAsideAndTheDefaultsLoad() throws IOException {
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config").resolve(FarConfig.FILE);
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"impostorDistance\": 500, \"enabled\": ");

        assertEquals(new FarConfig().impostorDistance, FarConfig.get().impostorDistance);
        assertTrue(Files.isRegularFile(file.resolveSibling(FarConfig.FILE + ".bad")));

        // The presets are read from the settings in force: the defaults are the Normal tier.
        FarConfig config = FarConfig.get();
        assertEquals(QualityPreset.NORMAL, QualityPreset.of(config));
        config.birdDensity++;
        assertNull(QualityPreset.of(config));
        QualityPreset.HIGH.apply(config);
        assertEquals(QualityPreset.HIGH, QualityPreset.of(config));

        // A hidden kind is left out of the mobs kept.
        config.hiddenMobs.add("minecraft:pig");
        Network.receive(PositionsMessage.mobs(new PositionsMessage.Mobs(List.of(
                new PositionsMessage.Mob(new UUID(0, 1), 1, 64, 1, 1, "minecraft:overworld", false, 0),
                new PositionsMessage.Mob(new UUID(0, 2), 2, 64, 2, 2, "minecraft:overworld", false, 0)),
                "minecraft:overworld", 0, 0, 100)));
        assertEquals(List.of(new UUID(0, 1)),
                FarPlayerTracker.get().mobs().mobs().stream().map(PositionsMessage.Mob::id).toList());
    }
}
