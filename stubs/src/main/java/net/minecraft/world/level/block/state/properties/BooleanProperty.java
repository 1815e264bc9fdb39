package net.minecraft.world.level.block.state.properties;

/** Stand-in for the game's BooleanProperty: a true/false block state value. Not the game's code. */
public final class BooleanProperty extends Property<Boolean> {
    private BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
