package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's CycleButton: shows "name: value" and steps to the next of its values when
 * pressed, telling its listener. An on/off switch is one with the values true and false. Not the
 * game's code.
 */
public class CycleButton<T> extends AbstractWidget {
    /** Told the new value after a press. */
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueName;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(Component name, List<T> values, int index, Function<T, Component> valueName,
            OnValueChange<T> onValueChange) {
        super(0, 0, 150, 20, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.valueName = valueName;
        this.onValueChange = onValueChange;
        updateMessage();
    }

    /** A builder for an on/off switch starting at {@code initial}. */
    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF"))
                .withValues(true, false).withInitialValue(initial);
    }

    /** A builder whose values are shown with {@code valueName}. */
    public static <T> Builder<T> builder(Function<T, Component> valueName) {
        return new Builder<>(valueName);
    }

    public T getValue() {
        return values.get(index);
    }

    /** Steps to the next value and tells the listener. */
    public void onPress() {
        index = (index + 1) % values.size();
        updateMessage();
        onValueChange.onValueChange(this, getValue());
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    private void updateMessage() {
        setMessage(Component.literal(name.getString() + ": " + valueName.apply(getValue()).getString()));
    }

    /** Collects the values and the first one shown. */
    public static class Builder<T> {
        private final Function<T, Component> valueName;
        private List<T> values = List.of();
        private T initial;

        Builder(Function<T, Component> valueName) {
            this.valueName = valueName;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        /** The button, 150 by 20 at the origin, to be placed by its list or screen. */
        public CycleButton<T> create(Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("a cycle button needs values");
            }
            int at = initial == null ? 0 : values.indexOf(initial);
            if (at < 0) {
                throw new IllegalArgumentException("initial value not among the values: " + initial);
            }
            return new CycleButton<>(name, values, at, valueName, onValueChange);
        }
    }
}
