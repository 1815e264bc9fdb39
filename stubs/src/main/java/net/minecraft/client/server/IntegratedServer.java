package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's IntegratedServer: the server of a single-player world, run inside the client. Not the game's code. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder, false);
    }
}
