package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for Sodium's option group builder: records the group's options in order. Not Sodium's code. */
public final class OptionGroupBuilder {
    private final List<OptionBuilder> options = new ArrayList<>();

    OptionGroupBuilder() {
    }

    public OptionGroupBuilder addOption(OptionBuilder option) {
        options.add(Objects.requireNonNull(option));
        return this;
    }

    public List<OptionBuilder> options() {
        return List.copyOf(options);
    }
}
