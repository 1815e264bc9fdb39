package net.minecraft.client;

/** Stand-in for the game's Options: the render distance (in chunks, 12 by default). Not the game's code. */
public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** The render distance in use, in chunks. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
