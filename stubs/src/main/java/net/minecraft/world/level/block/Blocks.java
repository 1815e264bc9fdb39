package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/** Stand-in for the game's Blocks: a few blocks of each shape the mod's checks tell apart. Not the game's code. */
public final class Blocks {
    public static final Block AIR = new Block("air", Shapes.empty(), Fluids.EMPTY, List.of());
    public static final Block STONE = new Block("stone", Shapes.block(), Fluids.EMPTY, List.of());
    /** A bottom slab. */
    public static final Block STONE_SLAB = new Block("stone_slab", Shapes.box(0, 0, 0, 1, 0.5, 1), Fluids.EMPTY, List.of());
    public static final Block MAGMA_BLOCK = new Block("magma_block", Shapes.block(), Fluids.EMPTY, List.of());
    public static final Block FIRE = new Block("fire", Shapes.empty(), Fluids.EMPTY, List.of(BlockTags.FIRE));
    public static final Block CAMPFIRE = new CampfireBlock("campfire");
    /**
     * Collides as a full block in this stub, unlike the game's door, which is a panel three
     * sixteenths of a block thick along one side.
     */
    public static final Block OAK_DOOR = new DoorBlock("oak_door");
    public static final Block OAK_FENCE_GATE = new FenceGateBlock("oak_fence_gate");
    public static final Block WATER = new Block("water", Shapes.empty(), Fluids.WATER, List.of());
    public static final Block LAVA = new Block("lava", Shapes.empty(), Fluids.LAVA, List.of());

    private Blocks() {}
}
