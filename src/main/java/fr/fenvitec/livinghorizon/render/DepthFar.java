package fr.fenvitec.livinghorizon.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

/** What the mod needs to know of how the game draws. */
public final class DepthFar {
    private DepthFar() {}

    /** Whether the game draws through OpenGL, so that GL calls of the mod's own are allowed. */
    public static boolean openGl() {
        GpuDevice device = RenderSystem.tryGetDevice();
        return device != null && device.getBackendName().startsWith("OpenGL");
    }
}
