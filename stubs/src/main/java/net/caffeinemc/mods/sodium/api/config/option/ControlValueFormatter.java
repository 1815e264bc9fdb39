package net.caffeinemc.mods.sodium.api.config.option;

import net.minecraft.network.chat.Component;

/** Stand-in for Sodium's slider value formatter: the text an integer option shows for a value. Not Sodium's code. */
@FunctionalInterface
public interface ControlValueFormatter {
    Component format(int value);
}
