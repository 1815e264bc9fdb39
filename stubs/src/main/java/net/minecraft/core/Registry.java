package net.minecraft.core;

/** Stand-in for the game's Registry: only named, through ResourceKeys, by the stand-in. Not the game's code. */
public interface Registry<T> {
}
