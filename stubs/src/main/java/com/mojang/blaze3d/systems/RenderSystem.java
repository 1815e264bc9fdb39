package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the game's RenderSystem: keeps the GPU device once the client set it up, and the fog
 * buffer bound for shaders. Not the game's code.
 */
public final class RenderSystem {
    private static @Nullable GpuDevice device;
    private static @Nullable GpuBufferSlice shaderFog;

    private RenderSystem() {
    }

    /** Sets the device the client draws with (the stand-in client does it when it is created). */
    public static void initRenderer(GpuDevice gpu) {
        device = gpu;
    }

    /** The device, or null before the client set one up. */
    public static @Nullable GpuDevice tryGetDevice() {
        return device;
    }

    public static @Nullable GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(@Nullable GpuBufferSlice fog) {
        shaderFog = fog;
    }
}
