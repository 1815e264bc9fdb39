package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Sodium's option builder, the part every option shares: id, name, tooltip and the enabled
 * provider with its dependencies. The builder is also the option a run reads back. Not Sodium's code.
 */
public abstract class OptionBuilder {
    private final Identifier id;
    @Nullable Component name;
    @Nullable Component tooltip;
    private @Nullable Function<ConfigState, Boolean> enabledProvider;
    private List<Identifier> dependencies = List.of();

    OptionBuilder(Identifier id) {
        this.id = Objects.requireNonNull(id);
    }

    /** The provider is evaluated over the current state; the dependencies name the options it reads. */
    public OptionBuilder setEnabledProvider(Function<ConfigState, Boolean> provider, Identifier... dependencies) {
        this.enabledProvider = Objects.requireNonNull(provider);
        this.dependencies = List.of(dependencies);
        return this;
    }

    public Identifier id() {
        return id;
    }

    public @Nullable Component name() {
        return name;
    }

    public @Nullable Component tooltip() {
        return tooltip;
    }

    public List<Identifier> dependencies() {
        return dependencies;
    }

    /** Whether the option can be used: its enabled provider over {@code state}, true when it has none. */
    public boolean enabled(ConfigState state) {
        return enabledProvider == null || Boolean.TRUE.equals(enabledProvider.apply(state));
    }

    /** The text shown beside the option's name: its current value, or "" for a button. */
    public abstract String shown();
}
