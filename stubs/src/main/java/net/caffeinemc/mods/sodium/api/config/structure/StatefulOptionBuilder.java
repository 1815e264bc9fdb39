package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.ConfigState;
import net.caffeinemc.mods.sodium.api.config.StorageEventHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Sodium's builder of an option holding a value (default, binding, storage handler). It keeps
 * the value last read from the binding and the pending one a run edits, as Sodium's screen does.
 * Not Sodium's code.
 */
public abstract class StatefulOptionBuilder<V, B extends StatefulOptionBuilder<V, B>> extends OptionBuilder {
    private @Nullable V defaultValue;
    private @Nullable StorageEventHandler storageHandler;
    private @Nullable Consumer<V> setter;
    private @Nullable Supplier<V> getter;
    private @Nullable V stored;
    private @Nullable V pending;

    StatefulOptionBuilder(Identifier id) {
        super(id);
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    public B setName(Component name) {
        this.name = Objects.requireNonNull(name);
        return self();
    }

    public B setTooltip(Component tooltip) {
        this.tooltip = Objects.requireNonNull(tooltip);
        return self();
    }

    public B setDefaultValue(V value) {
        this.defaultValue = Objects.requireNonNull(value);
        return self();
    }

    public B setStorageHandler(StorageEventHandler handler) {
        this.storageHandler = Objects.requireNonNull(handler);
        return self();
    }

    public B setBinding(Consumer<V> setter, Supplier<V> getter) {
        this.setter = Objects.requireNonNull(setter);
        this.getter = Objects.requireNonNull(getter);
        return self();
    }

    @Override
    public B setEnabledProvider(Function<ConfigState, Boolean> provider, Identifier... dependencies) {
        super.setEnabledProvider(provider, dependencies);
        return self();
    }

    public @Nullable V defaultValue() {
        return defaultValue;
    }

    public @Nullable StorageEventHandler storageHandler() {
        return storageHandler;
    }

    /** The value shown, a pending edit included. */
    public @Nullable V value() {
        return pending;
    }

    /** Whether the shown value differs from the one last read from the binding. */
    public boolean changed() {
        return !Objects.equals(stored, pending);
    }

    /** Edits the shown value the way its control would; nothing reaches the binding before an apply. */
    public void set(Object value) {
        pending = accept(Objects.requireNonNull(value));
    }

    /** Reads the value from the binding's getter, dropping a pending edit. */
    public void readBinding() {
        if (getter == null) throw new IllegalStateException(id() + " has no binding");
        stored = pending = getter.get();
    }

    /** Hands the pending value to the binding's setter. */
    public void writeBinding() {
        if (setter == null) throw new IllegalStateException(id() + " has no binding");
        setter.accept(pending);
        stored = pending;
    }

    @Override
    public String shown() {
        return pending == null ? "" : show(pending);
    }

    /** The value as the control takes it, or an IllegalArgumentException for a value of the wrong kind. */
    abstract V accept(Object value);

    abstract String show(V value);
}
