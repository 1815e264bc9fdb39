package net.caffeinemc.mods.sodium.api.config.structure;

import net.minecraft.resources.Identifier;

/** Stand-in for Sodium's on/off option builder. Not Sodium's code. */
public final class BooleanOptionBuilder extends StatefulOptionBuilder<Boolean, BooleanOptionBuilder> {
    BooleanOptionBuilder(Identifier id) {
        super(id);
    }

    @Override
    Boolean accept(Object value) {
        if (value instanceof Boolean on) return on;
        throw new IllegalArgumentException(id() + " takes true or false, not " + value);
    }

    @Override
    String show(Boolean value) {
        return value ? "On" : "Off";
    }
}
