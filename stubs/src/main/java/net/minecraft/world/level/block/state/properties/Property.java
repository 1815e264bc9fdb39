package net.minecraft.world.level.block.state.properties;

/** Stand-in for the game's block state Property: a named value a block state carries. Not the game's code. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getValueClass() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
