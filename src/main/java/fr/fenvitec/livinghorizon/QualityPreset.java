package fr.fenvitec.livinghorizon;

import java.util.List;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/** The quality tiers: each sets the distances and counts of the settings to its own values. */
public enum QualityPreset {
    LOW("low", 128, 1000, 25, 100, 512, 128, 500, 50),
    NORMAL("normal", 256, 2000, 100, 300, 1024, 512, 1000, 100),
    HIGH("high", 512, 3000, 250, 600, 2048, 1024, 2000, 150),
    ULTRA("ultra", 1000, 4000, 1000, 1000, 4000, 2000, 3000, 200);

    /** A quality setting of {@link FarConfig}. */
    private record Setting(ToIntFunction<FarConfig> get, ObjIntConsumer<FarConfig> set) {}

    /** The settings a tier sets, in the order of its values. */
    private static final List<Setting> SETTINGS = List.of(
            new Setting(c -> c.impostorDistance, (c, v) -> c.impostorDistance = v),
            new Setting(c -> c.playerMaxDistance, (c, v) -> c.playerMaxDistance = v),
            new Setting(c -> c.maxOfflinePlayers, (c, v) -> c.maxOfflinePlayers = v),
            new Setting(c -> c.maxDistantMobs, (c, v) -> c.maxDistantMobs = v),
            new Setting(c -> c.mobMaxDistance, (c, v) -> c.mobMaxDistance = v),
            new Setting(c -> c.animationMaxDistance, (c, v) -> c.animationMaxDistance = v),
            new Setting(c -> c.birdMaxDistance, (c, v) -> c.birdMaxDistance = v),
            new Setting(c -> c.birdDensity, (c, v) -> c.birdDensity = v));

    private final String id;
    private final int[] values;

    QualityPreset(String id, int... values) {
        this.id = id;
        this.values = values;
    }

    public String id() {
        return id;
    }

    /** Sets the quality settings to this tier's values. */
    public void apply(FarConfig config) {
        for (int i = 0; i < SETTINGS.size(); i++) SETTINGS.get(i).set().accept(config, values[i]);
    }

    /** The tier whose values the settings hold, or null when they match none. */
    public static @Nullable QualityPreset of(FarConfig config) {
        for (QualityPreset preset : values()) {
            boolean same = true;
            for (int i = 0; i < SETTINGS.size() && same; i++)
                same = SETTINGS.get(i).get().applyAsInt(config) == preset.values[i];
            if (same) return preset;
        }
        return null;
    }
}
