package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Stand-in for the game's Level: one dimension's entities, block states and loaded chunks. Every
 * block is air until set. No chunk is loaded until {@link #setChunkLoaded} says so; the entities of
 * an unloaded chunk are kept but not seen, as in the game, while players are always seen. Not the
 * game's code.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    private final ResourceKey<Level> dimension;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public int getMinY() {
        return -64;
    }

    public int getHeight() {
        return 384;
    }

    /** Adds the entity; false when one with its UUID is already here. */
    public synchronized boolean addFreshEntity(Entity entity) {
        purge();
        return entities.putIfAbsent(entity.getUUID(), entity) == null;
    }

    /** The entity with that UUID, when it is here, not removed and its chunk loaded. */
    public synchronized Entity getEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity != null && seen(entity) ? entity : null;
    }

    /** The entities that are not removed and whose chunk is loaded, players included. */
    public synchronized Iterable<Entity> getAllEntities() {
        purge();
        List<Entity> all = new ArrayList<>();
        for (Entity entity : entities.values())
            if (seen(entity)) all.add(entity);
        return all;
    }

    private boolean seen(Entity entity) {
        return !entity.isRemoved() && entity.level() == this
                && (entity instanceof Player || areEntitiesLoaded(ChunkPos.containing(entity.blockPosition()).pack()));
    }

    private void purge() {
        entities.values().removeIf(entity -> entity.isRemoved() || entity.level() != this);
    }

    /** Sets the block; air clears it. Flags are taken and not used. */
    public synchronized boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockPos at = pos.immutable();
        BlockState old = state.isAir() ? blocks.remove(at) : blocks.put(at, state);
        return !state.equals(old == null ? Blocks.AIR.defaultBlockState() : old);
    }

    @Override
    public synchronized BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Loads or unloads the chunk; the stand-in's way of saying which part of the world is live. */
    public synchronized void setChunkLoaded(ChunkPos chunk, boolean loaded) {
        if (loaded) loadedChunks.add(chunk.pack());
        else loadedChunks.remove(chunk.pack());
    }

    public synchronized boolean hasChunkAt(BlockPos pos) {
        return loadedChunks.contains(ChunkPos.containing(pos).pack());
    }

    /** Whether the entities of the chunk, given by {@link ChunkPos#pack()}, are loaded. */
    public synchronized boolean areEntitiesLoaded(long chunk) {
        return loadedChunks.contains(chunk);
    }

    /** Whether the entities at that place are simulated: here, when its chunk is loaded. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return hasChunkAt(pos);
    }
}
