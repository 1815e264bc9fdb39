package net.minecraft.world.entity;

/** Stand-in for the game's EntitySpawnReason: why an entity is made. Not the game's code. */
public enum EntitySpawnReason {
    LOAD
}
