/*
 * Builds a small world and prints what a client with the mod ends up holding. It first writes a
 * saved player file and a name cache, so that one player exists only offline. It then starts a
 * server, loads a 5 by 5 square of chunks around the origin, joins two players, and spawns four
 * mobs, two of them with a variant field in their extra data. Only the first player gets a client
 * connection. After 101 server ticks it stops the server and prints the client tracker's online
 * players, resting players and kept mobs, followed by the paths of the server settings file and
 * the positions file.
 */
package fr.fenvitec.livinghorizon.example;

import com.mojang.authlib.GameProfile;

import fr.fenvitec.livinghorizon.ServerConfig;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.MobKinds;
import fr.fenvitec.livinghorizon.track.PositionsMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.LocalClient;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.standin.Launch;
import net.fabricmc.loader.impl.standin.Side;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;

/**
 * Starts the game stand-in with the mod loaded through the stand-in Fabric Loader, runs a server with two players
 * (Alice's client has the mod, Bob's has not) and a few mobs, and prints what Alice's client received.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) {
        // The loader is asked to call the method named "inside" on this class, so that string must
        // follow any rename of the method below.
        Launch.start(Side.CLIENT).run(Example.class, "inside");
    }

    /** Runs inside the stand-in loader, with the mod's mixins applied. */
    static void inside() throws IOException {
        // The game folder comes from the fabric.gameDir property, or else a folder named run under
        // the working directory; it is made absolute so the printed paths are full.
        Path run = Path.of(System.getProperty("fabric.gameDir", "run")).toAbsolutePath().normalize();
        Path world = run.resolve("world");

        // Carol played this world before: her player file and the name cache of the server.
        UUID carol = UUID.nameUUIDFromBytes("Carol".getBytes(StandardCharsets.UTF_8));
        // The offline player's id is the name-based UUID of the name's UTF-8 bytes, as join
        // derives ids, so the cache entry and the player file's name agree.
        Files.createDirectories(world.resolve("playerdata"));
        // The player file is compressed NBT named after the id; it holds only position, rotation
        // and dimension, and the name is found only in the cache written next.
        NbtIo.writeCompressed(TagParser.parseCompoundFully(
                "{Pos:[120.5d,64d,-40d],Rotation:[90f,0f],Dimension:\"minecraft:overworld\"}"),
                world.resolve("playerdata").resolve(carol + ".dat"));
        Files.writeString(run.resolve("usercache.json"), "[{\"name\":\"Carol\",\"uuid\":\"" + carol + "\"}]");

        MinecraftServer server = new MinecraftServer(world);
        ServerLevel overworld = server.overworld();
        // Chunks -2 to 2 on each axis, 25 in all, cover blocks -32 to 47, so every player and mob
        // placed below stands in a loaded chunk (the second player at 40, 30 falls in chunk 2, 1).
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) overworld.setChunkLoaded(new ChunkPos(x, z), true);
        ServerPlayer alice = join(server, "Alice", 0, 0);
        // This player gets no client connection, so canSend gives false for him and he is sent no
        // positions.
        join(server, "Bob", 40, 30);
        // The tracker read at the end is the one fed through this client.
        LocalClient.join(alice);
        spawn(overworld, EntityTypes.COW, 10, 5);
        // The variant goes in under the same field names MobKinds reads for sheep ("Color") and
        // horses ("Variant").
        spawn(overworld, EntityTypes.SHEEP, -12, 8).extraData().putInt("Color", 14);
        spawn(overworld, EntityTypes.HORSE, 20, -15).extraData().putInt("Variant", 3);
        // Zombies are not among the kinds in MobKinds.TYPES.
        spawn(overworld, EntityTypes.ZOMBIE, 3, 3);

        // A run every fourth tick; the first is a full digest, and so is the 26th, at tick 100.
        for (int tick = 0; tick <= 100; tick++) server.tickServer(() -> true);
        server.stopServer();

        FarPlayerTracker tracker = FarPlayerTracker.get();
        System.out.println("Alice's client (with the mod) received:");
        for (PositionsMessage.Player player : tracker.players())
            System.out.printf("  online player  %-6s at %.1f %.1f %.1f in %s%n",
                    player.name(), player.x(), player.y(), player.z(), player.dimension());
        for (PositionsMessage.Player player : tracker.resting().spots())
            System.out.printf("  offline player %-6s at %.1f %.1f %.1f in %s%n",
                    player.name(), player.x(), player.y(), player.z(), player.dimension());
        for (PositionsMessage.Mob mob : tracker.mobs().mobs())
            System.out.printf("  mob %-16s variant %d at %.1f %.1f %.1f%n",
                    MobKinds.TYPES.get(mob.kind() - 1), mob.variant(), mob.x(), mob.y(), mob.z());
        System.out.println("Bob's client has no mod and received nothing.");
        System.out.println("Server settings: " + FabricLoader.getInstance().getConfigDir().resolve(ServerConfig.FILE));
        System.out.println("Positions: " + world.resolve("livinghorizon-positions.dat"));
    }

    /**
     * Puts the player at height 64 in the overworld, with an id made from the name in the same way
     * as the offline player's above.
     */
    private static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(x, 64, z);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * The mob is created with the LOAD spawn reason, placed at height 64 and added to the level;
     * it is returned so the caller can set its extra data.
     */
    private static Mob spawn(ServerLevel level, EntityType<Mob> type, double x, double z) {
        Mob mob = type.create(level, EntitySpawnReason.LOAD);
        mob.setPos(x, 64, z);
        level.addFreshEntity(mob);
        return mob;
    }
}
