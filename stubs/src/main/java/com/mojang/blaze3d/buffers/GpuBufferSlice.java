package com.mojang.blaze3d.buffers;

/**
 * Stand-in for the renderer's GpuBufferSlice: a range of a named GPU buffer, equal to another slice
 * of the same buffer, offset and length. Not the game's code.
 */
public record GpuBufferSlice(String buffer, long offset, long length) {
}
