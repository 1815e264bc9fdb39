package net.minecraft.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.server.IntegratedServer;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the game's Minecraft client: the one client of this JVM (the last one created), with
 * its screens, settings, font, level renderer, the level and player in game, and the single-player
 * server. It draws through a stand-in renderer, not OpenGL. Not the game's code.
 */
public class Minecraft {
    private static volatile @Nullable Minecraft instance;

    public final Gui gui;
    public final Options options = new Options();
    public final Font font = new Font();
    public final LevelRenderer levelRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;

    private final Thread thread;
    private @Nullable IntegratedServer singleplayerServer;

    /** A client whose window is 640 by 360 scaled pixels. */
    public Minecraft() {
        this(640, 360);
    }

    /** A client whose window is {@code width} by {@code height} scaled pixels; it becomes {@link #getInstance()}. */
    public Minecraft(int width, int height) {
        this.gui = new Gui(width, height);
        this.levelRenderer = new LevelRenderer(width, height);
        this.thread = Thread.currentThread();
        RenderSystem.initRenderer(new GpuDevice("stand-in"));
        instance = this;
    }

    /** The client, or null before one was created. */
    public static Minecraft getInstance() {
        return instance;
    }

    /** Whether the caller runs on the thread that created this client. */
    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** The server of the single-player world open, or null. */
    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Opens a single-player world on {@code server} (null when it closes). */
    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }
}
