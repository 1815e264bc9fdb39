package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

/** Stand-in for the game's Fluid: a kind of fluid and the tags it is in. Not the game's code. */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source;

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
        this.source = new FluidState(this, 8);
    }

    /** The still, full state of this fluid. */
    public FluidState defaultFluidState() {
        return source;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
