package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

/**
 * Stand-in for the game's MinecraftServer: keeps its world folder, levels (the overworld from the
 * start), player list, scoreboard and tick count. {@link #tickServer} runs the tasks handed to
 * {@link #submit} and counts the tick; the thread that last ticked it (at first, the one that made
 * it) is its thread. Not the game's code.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final boolean dedicated;
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private volatile boolean published;
    private volatile int tickCount;

    /** A server that is not dedicated (a single-player world), over that world folder. */
    public MinecraftServer(Path worldFolder) {
        this(worldFolder, false);
    }

    public MinecraftServer(Path worldFolder, boolean dedicated) {
        this.worldFolder = worldFolder;
        this.dedicated = dedicated;
        addLevel(Level.OVERWORLD);
    }

    /** The stand-in's way to open a dimension: its level, made when it does not exist yet. */
    public final synchronized ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public synchronized ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public synchronized Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public synchronized ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** The place inside the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId());
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** Whether the world is open to the LAN. */
    public boolean isPublished() {
        return published;
    }

    /** The stand-in's way to open the world to the LAN, or close it. */
    public void setPublished(boolean published) {
        this.published = published;
    }

    /** One tick: runs the tasks handed over so far, then counts the tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        List<Runnable> due = new ArrayList<>();
        for (Runnable task; (task = tasks.poll()) != null; ) due.add(task);
        due.forEach(Runnable::run);
        tickCount++;
    }

    /** Stops the server: it is no longer running. */
    public void stopServer() {
        running = false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task on the server's thread: at once when already on it, else at the next tick. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable run = () -> {
            try {
                future.complete(task.get());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        };
        if (isSameThread()) run.run();
        else tasks.add(run);
        return future;
    }
}
