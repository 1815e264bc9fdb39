package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/** Stand-in for the game's CampfireBlock: a low block that is lit or not (lit at first). Not the game's code. */
public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock(String name) {
        super(name, Shapes.box(0, 0, 0, 1, 0.4375, 1), Fluids.EMPTY, List.of());
        registerDefaultState(new BlockState(this, Map.of(LIT, true)));
    }
}
