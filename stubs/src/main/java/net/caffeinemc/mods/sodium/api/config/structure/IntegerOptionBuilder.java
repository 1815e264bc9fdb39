package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Objects;

import net.caffeinemc.mods.sodium.api.config.option.ControlValueFormatter;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Stand-in for Sodium's slider option builder: a range with a step and a value formatter. Not Sodium's code. */
public final class IntegerOptionBuilder extends StatefulOptionBuilder<Integer, IntegerOptionBuilder> {
    private int min = Integer.MIN_VALUE;
    private int max = Integer.MAX_VALUE;
    private int step = 1;
    private @Nullable ControlValueFormatter formatter;

    IntegerOptionBuilder(Identifier id) {
        super(id);
    }

    public IntegerOptionBuilder setRange(int min, int max, int step) {
        if (min > max || step <= 0) throw new IllegalArgumentException("bad range " + min + ".." + max + " step " + step);
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(ControlValueFormatter formatter) {
        this.formatter = Objects.requireNonNull(formatter);
        return this;
    }

    public int min() {
        return min;
    }

    public int max() {
        return max;
    }

    public int step() {
        return step;
    }

    /** Like a slider: kept inside the range and moved to the nearest step from the minimum. */
    @Override
    Integer accept(Object value) {
        if (!(value instanceof Integer v)) throw new IllegalArgumentException(id() + " takes an integer, not " + value);
        long steps = Math.round((Math.clamp((long) v, min, max) - (long) min) / (double) step);
        return (int) Math.min(max, min + steps * step);
    }

    @Override
    String show(Integer value) {
        return formatter == null ? String.valueOf(value) : formatter.format(value).getString();
    }
}
