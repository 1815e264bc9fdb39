package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Stand-in for Sodium's option page builder: records the page's name and option groups. Not Sodium's code. */
public final class OptionPageBuilder {
    private final List<OptionGroupBuilder> groups = new ArrayList<>();
    private @Nullable Component name;

    OptionPageBuilder() {
    }

    public OptionPageBuilder setName(Component name) {
        this.name = Objects.requireNonNull(name);
        return this;
    }

    public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) {
        groups.add(Objects.requireNonNull(group));
        return this;
    }

    public @Nullable Component name() {
        return name;
    }

    public List<OptionGroupBuilder> groups() {
        return List.copyOf(groups);
    }

    /** Every option of the page, group after group. */
    public List<OptionBuilder> options() {
        List<OptionBuilder> all = new ArrayList<>();
        for (OptionGroupBuilder group : groups) all.addAll(group.options());
        return all;
    }
}
