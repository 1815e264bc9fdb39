package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Stand-in for Sodium's button option builder: a button handing the current screen to a consumer. Not Sodium's code. */
public final class ExternalButtonOptionBuilder extends OptionBuilder {
    private @Nullable Consumer<Screen> screenConsumer;

    ExternalButtonOptionBuilder(Identifier id) {
        super(id);
    }

    public ExternalButtonOptionBuilder setName(Component name) {
        this.name = Objects.requireNonNull(name);
        return this;
    }

    public ExternalButtonOptionBuilder setTooltip(Component tooltip) {
        this.tooltip = Objects.requireNonNull(tooltip);
        return this;
    }

    @Override
    public ExternalButtonOptionBuilder setEnabledProvider(Function<ConfigState, Boolean> provider, Identifier... dependencies) {
        super.setEnabledProvider(provider, dependencies);
        return this;
    }

    public ExternalButtonOptionBuilder setScreenConsumer(Consumer<Screen> consumer) {
        this.screenConsumer = Objects.requireNonNull(consumer);
        return this;
    }

    /** Presses the button: its screen consumer gets {@code current}, the screen the button is on. */
    public void press(Screen current) {
        if (screenConsumer == null) throw new IllegalStateException(id() + " has no screen consumer");
        screenConsumer.accept(current);
    }

    @Override
    public String shown() {
        return "";
    }
}
