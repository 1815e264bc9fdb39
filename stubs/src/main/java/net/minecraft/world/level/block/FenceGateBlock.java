package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/** Stand-in for the game's FenceGateBlock: a closed fence gate, a block and a half tall. Not the game's code. */
public class FenceGateBlock extends Block {
    public FenceGateBlock(String name) {
        super(name, Shapes.box(0, 0, 0.375, 1, 1.5, 0.625), Fluids.EMPTY, List.of());
    }
}
