package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's Block: a kind of block with its collision shape, the fluid it holds, the
 * tags it is in and its default state. Not the game's code.
 */
public class Block {
    private final String name;
    private final VoxelShape collision;
    private final Fluid fluid;
    private final Set<TagKey<Block>> tags;
    private BlockState defaultState;

    public Block(String name, VoxelShape collision, Fluid fluid, List<TagKey<Block>> tags) {
        this.name = name;
        this.collision = collision;
        this.fluid = fluid;
        this.tags = Set.copyOf(tags);
        this.defaultState = new BlockState(this, Map.of());
    }

    protected final void registerDefaultState(BlockState state) {
        defaultState = state;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public VoxelShape collisionShape() {
        return collision;
    }

    public Fluid fluid() {
        return fluid;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
