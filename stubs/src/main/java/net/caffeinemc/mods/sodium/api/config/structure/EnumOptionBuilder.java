package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Stand-in for Sodium's dropdown option builder over an enum's constants. Not Sodium's code. */
public final class EnumOptionBuilder<E extends Enum<E>> extends StatefulOptionBuilder<E, EnumOptionBuilder<E>> {
    private final Class<E> type;
    private @Nullable Function<E, Component> elementName;

    EnumOptionBuilder(Identifier id, Class<E> type) {
        super(id);
        this.type = Objects.requireNonNull(type);
    }

    public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> provider) {
        this.elementName = Objects.requireNonNull(provider);
        return this;
    }

    @Override
    E accept(Object value) {
        if (type.isInstance(value)) return type.cast(value);
        throw new IllegalArgumentException(id() + " takes a " + type.getSimpleName() + ", not " + value);
    }

    @Override
    String show(E value) {
        return elementName == null ? value.name() : elementName.apply(value).getString();
    }
}
