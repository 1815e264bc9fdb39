package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/** Stand-in for the game's DoorBlock: a door, drawn as a full block. Not the game's code. */
public class DoorBlock extends Block {
    public DoorBlock(String name) {
        super(name, Shapes.block(), Fluids.EMPTY, List.of());
    }
}
