package com.mojang.blaze3d.systems;

/** Stand-in for the game's GPU device: only says which graphics API draws. Not the game's code. */
public final class GpuDevice {
    private final String backendName;

    public GpuDevice(String backendName) {
        this.backendName = backendName;
    }

    public String getBackendName() {
        return backendName;
    }
}
