package net.minecraft.client;

/** Stand-in for the game's OptionInstance: one video or game setting's current value. Not the game's code. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
