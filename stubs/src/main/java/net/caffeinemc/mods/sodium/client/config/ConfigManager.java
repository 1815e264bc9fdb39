package net.caffeinemc.mods.sodium.client.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.caffeinemc.mods.sodium.api.config.structure.BooleanOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.ModOptionsBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.StatefulOptionBuilder;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Sodium's config manager: holds the options the mods registered and does with them what Sodium's
 * settings screen does: shows their values, edits them, tells which are enabled, and applies the edits.
 * Options are named by their id as text, e.g. {@code "livinghorizon:impostordistance"}. Not Sodium's code.
 */
public final class ConfigManager implements ConfigState {
    /** The run's options, once {@link #registerConfigsLate()} has run. */
    public static @Nullable ConfigManager CONFIG;

    private final List<ModOptionsBuilder> mods;
    private final Map<String, OptionBuilder> options = new LinkedHashMap<>();

    private ConfigManager(List<ModOptionsBuilder> mods) {
        this.mods = List.copyOf(mods);
        for (OptionPageBuilder page : pages()) {
            for (OptionBuilder option : page.options()) {
                if (options.putIfAbsent(option.id().toString(), option) != null) {
                    throw new IllegalStateException("Two options have the id " + option.id());
                }
            }
        }
        for (OptionBuilder option : options.values()) {
            for (Identifier dependency : option.dependencies()) {
                if (!dependency.equals(UPDATE_ON_REBUILD) && !options.containsKey(dependency.toString())) {
                    throw new IllegalStateException(option.id() + " depends on the unknown option " + dependency);
                }
            }
        }
        resetAllOptionsFromBindings();
    }

    /** Run by the loader after the client entrypoints: each "sodium:config_api_user" entrypoint registers its options. */
    public static void registerConfigsLate() {
        ConfigBuilder builder = new ConfigBuilder();
        for (ConfigEntryPoint user : FabricLoader.getInstance().getEntrypoints("sodium:config_api_user", ConfigEntryPoint.class)) {
            user.registerConfigLate(builder);
        }
        CONFIG = new ConfigManager(builder.mods());
    }

    public List<ModOptionsBuilder> mods() {
        return mods;
    }

    /** Every registered mod's pages, in registration order. */
    public List<OptionPageBuilder> pages() {
        List<OptionPageBuilder> pages = new ArrayList<>();
        for (ModOptionsBuilder mod : mods) pages.addAll(mod.pages());
        return pages;
    }

    public OptionBuilder option(String id) {
        OptionBuilder option = options.get(id);
        if (option == null) throw new IllegalArgumentException("No option " + id);
        return option;
    }

    /** The text the option shows: its value through its formatter or element names, "On"/"Off", "" for a button. */
    public String shown(String id) {
        return option(id).shown();
    }

    /** The option's current value, a pending edit included. */
    public @Nullable Object value(String id) {
        return stateful(id).value();
    }

    /** Its enabled provider evaluated over the current values, pending edits included. */
    public boolean enabled(String id) {
        return option(id).enabled(this);
    }

    /** Edits the value as its control would (a slider keeps it in its range); a disabled option refuses. */
    public void set(String id, Object value) {
        StatefulOptionBuilder<?, ?> option = stateful(id);
        if (!option.enabled(this)) throw new IllegalStateException(id + " is disabled");
        option.set(value);
    }

    /**
     * Writes every edited value through its binding, then runs each distinct storage handler of the edited options
     * once, then reads all values back from the bindings.
     */
    public void apply() {
        Set<StorageEventHandler> handlers = new LinkedHashSet<>();
        for (OptionBuilder option : options.values()) {
            if (option instanceof StatefulOptionBuilder<?, ?> edited && edited.changed()) {
                edited.writeBinding();
                if (edited.storageHandler() != null) handlers.add(edited.storageHandler());
            }
        }
        handlers.forEach(StorageEventHandler::afterSave);
        resetAllOptionsFromBindings();
    }

    /** Reads every option's value from its binding again, dropping pending edits. */
    public void resetAllOptionsFromBindings() {
        for (OptionBuilder option : options.values()) {
            if (option instanceof StatefulOptionBuilder<?, ?> stateful) stateful.readBinding();
        }
    }

    @Override
    public boolean readBooleanOption(Identifier id) {
        if (options.get(id.toString()) instanceof BooleanOptionBuilder option && option.value() != null) {
            return option.value();
        }
        throw new IllegalArgumentException("No boolean option " + id);
    }

    private StatefulOptionBuilder<?, ?> stateful(String id) {
        if (option(id) instanceof StatefulOptionBuilder<?, ?> stateful) return stateful;
        throw new IllegalArgumentException(id + " holds no value");
    }
}
