package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/** Stand-in for the game's Fluids: no fluid, water and lava. Not the game's code. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid(FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(FluidTags.LAVA);

    private Fluids() {}
}
