/*
 * Runs the server's jobs inside a launched loader. Each test forwards to the static method of the
 * given name through RUN.call, passing its temporary folder, which becomes the game folder. The
 * helpers build a server on that folder after clearing the tracker's stores, then place players
 * and mobs and run ticks. Once a client has joined through LocalClient, what the server shares
 * shows up in FarPlayerTracker, and the bodies read it there. They cover sharing on ticks,
 * rereading an edited settings file, saving positions on stop, releasing a stopped server, and
 * setting a damaged positions file aside.
 */
package fr.fenvitec.livinghorizon.track;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import fr.fenvitec.livinghorizon.ServerConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.impl.networking.LocalClient;
import net.fabricmc.loader.impl.standin.Launch;
import net.fabricmc.loader.impl.standin.Launched;
import net.fabricmc.loader.impl.standin.Side;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's jobs, started as the game starts them: the mod loaded by the stand-in loader, its mixin
 * hooked into the server's tick and stop. The bodies run inside the loader.
 */
class ServerJobsTest {
    /**
     * Held in a static field, so one launch serves every test of the class.
     */
    private static final Launched RUN = Launch.start(Side.CLIENT);

    @TempDir
    Path dir;

    /**
     * The body is looked up by name, so each string passed here must match a static method below
     * that takes a Path.
     */
    private void inside(String method) {
        RUN.call(ServerJobsTest.class.getName(), method, dir);
    }

    @Test
    void positionsAreSharedEveryFourthTickWithTheClientsThatHaveTheMod() {
        inside("shareOnTick");
    }

    @Test
    void theSettingsFileIsWrittenAndReadAgainWhenEdited() {
        inside("settingsReadAgain");
    }

    @Test
    void positionsAreSavedOnStopAndReadBackWithTheWorldsPlayers() {
        inside("positionsKept");
    }

    @Test
    void aStoppedServerIsNotKeptByItsPublisher() {
        inside("stoppedServerCollected");
    }

    @Test
    void aDamagedPositionsFileIsKeptAside() {
        inside("damagedFile");
    }

    static void shareOnTick(Path dir) {
        MinecraftServer server = server(dir);
        ServerPlayer alice = join(server, "Alice", 1, 1);
        ServerPlayer bob = join(server, "Bob", 5, 5);
        LocalClient.join(alice);
        // The sheep gets colour 14 in its extra data, and that value must come back as the mob's
        // variant. The zombie is spawned too, yet exactly one mob arrives.
        spawn(server, EntityTypes.SHEEP, 8, 8).extraData().putInt("Color", 14);
        spawn(server, EntityTypes.ZOMBIE, 9, 9);
        FarPlayerTracker tracker = FarPlayerTracker.get();

        tick(server, 1);
        assertEquals(List.of("Alice", "Bob"), names(tracker.players()));
        List<PositionsMessage.Mob> mobs = tracker.mobs().mobs();
        assertEquals(1, mobs.size());
        // The kind is a 1-based index into MobKinds.TYPES, hence the minus one.
        assertEquals("minecraft:sheep", MobKinds.TYPES.get(mobs.get(0).kind() - 1));
        assertEquals(14, mobs.get(0).variant());

        // Bob, whose client has no mod, is sent nothing: a send to him would have stopped the sharing.
        bob.setPos(50, 64, 50);
        // The share fell on tick 1, so ticks 2 to 4 send nothing and Bob still reads x 5; tick 5
        // is the next share and carries x 50.
        tick(server, 3);
        assertEquals(5, tracker.players().get(1).x());
        tick(server, 1);
        assertEquals(50, tracker.players().get(1).x());
    }

    static void settingsReadAgain(Path dir) throws IOException {
        MinecraftServer server = server(dir);
        // Only Alice joins through the local client; Bob is placed on the server alone.
        LocalClient.join(join(server, "Alice", 1, 1));
        join(server, "Bob", 5, 5);
        tick(server, 1);
        Path file = dir.resolve("config").resolve(ServerConfig.FILE);
        String written = Files.readString(file);
        assertTrue(written.contains("\"sharePlayers\": true"));

        Files.writeString(file, written.replace("\"sharePlayers\": true", "\"sharePlayers\": false, \"unknown\": 1"));
        // The timestamp is moved a minute ahead, making the edited file newer than the one the
        // server wrote at the first tick.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        // The file is read again on the next full run, the 26th, at tick 100.
        tick(server, 99);
        // Counting the first tick as 0, ticks 0 to 99 have run, so the old setting still holds and
        // both names arrive; tick 100 rereads the file.
        assertEquals(List.of("Alice", "Bob"), names(FarPlayerTracker.get().players()));
        tick(server, 1);
        // With sharePlayers off, Alice as viewer gets only herself, and the file the server writes
        // back has lost the unknown key.
        assertEquals(List.of("Alice"), names(FarPlayerTracker.get().players()));
        assertFalse(Files.readString(file).contains("unknown"));
        // Between full digests too, Alice is still sent her own position.
        tick(server, 4);
        assertEquals(List.of("Alice"), names(FarPlayerTracker.get().players()));
    }

    static void positionsKept(Path dir) throws IOException {
        UUID carol = id("Carol");
        Path world = dir.resolve("world");
        Files.createDirectories(world.resolve("playerdata"));
        // Carol exists only as a saved player file and a user cache entry with the same id, so the
        // world knows her without her ever joining.
        NbtIo.writeCompressed(TagParser.parseCompoundFully("{Pos:[120.5d,64d,-40d],Rotation:[90f,0f]}"),
                world.resolve("playerdata").resolve(carol + ".dat"));
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Carol\",\"uuid\":\"" + carol + "\"}]");

        MinecraftServer first = server(dir);
        LocalClient.join(join(first, "Alice", 1, 1));
        ServerPlayer bob = join(first, "Bob", 30, -7);
        tick(first, 1);
        // Carol is read from the world's player data and listed as offline, while Alice and Bob,
        // who are online, are not.
        assertEquals(List.of("Carol"), names(FarPlayerTracker.get().resting().spots()));
        // Bob leaves before the stop, so his last position, x 30 and z -7, has to come back from
        // the saved file in the second run.
        first.getPlayerList().remove(bob);
        tick(first, 4);
        first.stopServer();
        assertTrue(Files.isRegularFile(world.resolve(PositionPublisher.FILE)));

        MinecraftServer second = server(dir);
        LocalClient.join(join(second, "Dave", 0, 0));
        tick(second, 1);
        List<PositionsMessage.Player> offline = FarPlayerTracker.get().resting().spots();
        // In the second run only Dave is online, so Alice, who was online at the first stop, joins
        // Bob and Carol among the offline spots; sorting makes the check ignore their order.
        assertEquals(List.of("Alice", "Bob", "Carol"), names(offline).stream().sorted().toList());
        PositionsMessage.Player back = offline.stream().filter(p -> p.name().equals("Bob")).findFirst().orElseThrow();
        assertEquals(List.of(30.0, -7.0), List.of(back.x(), back.z()));
    }

    static void stoppedServerCollected(Path dir) throws InterruptedException {
        // The server is built in another method, so no local variable in this frame still refers
        // to it while collection is awaited.
        WeakReference<MinecraftServer> stopped = runAndStop(dir);
        // Up to 50 rounds of a GC request and a 20 ms sleep, about a second, before the reference
        // must be cleared.
        for (int i = 0; i < 50 && stopped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(stopped.get());
    }

    private static WeakReference<MinecraftServer> runAndStop(Path dir) {
        MinecraftServer server = server(dir);
        LocalClient.join(join(server, "Alice", 1, 1));
        tick(server, 1);
        server.stopServer();
        LocalClient.leave();
        return new WeakReference<>(server);
    }

    static void damagedFile(Path dir) throws IOException {
        Path file = dir.resolve("world").resolve(PositionPublisher.FILE);
        Files.createDirectories(file.getParent());
        // These few bytes do not decode as saved positions. On stop, the server moves them aside
        // as .bad and writes a fresh file that holds only Alice.
        Files.write(file, new byte[] {0, 0, 0, 3, 0, 0, 0, 3, 1});
        MinecraftServer server = server(dir);
        LocalClient.join(join(server, "Alice", 1, 1));
        tick(server, 1);
        server.stopServer();
        assertTrue(Files.isRegularFile(file.resolveSibling(PositionPublisher.FILE + ".bad")));
        assertEquals(List.of("Alice"), names(PositionsMessage.readSaved(Files.readAllBytes(file)).players()));
    }

    /** A server of a world in that folder, whose settings are in its config folder. */
    private static MinecraftServer server(Path dir) {
        // The game folder is set before the server is built, so its config folder and world lie
        // inside the temporary folder.
        System.setProperty("fabric.gameDir", dir.toString());
        // The tracker is shared through a static get, so its stores are cleared before each
        // server; otherwise spots from an earlier run would remain.
        FarPlayerTracker.get().resting().forgetAll();
        FarPlayerTracker.get().mobs().forgetAll();
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        server.overworld().setChunkLoaded(new ChunkPos(0, 0), true);
        return server;
    }

    private static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id(name), name));
        player.setPos(x, 64, z);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static Mob spawn(MinecraftServer server, EntityType<Mob> type, double x, double z) {
        Mob mob = type.create(server.overworld(), EntitySpawnReason.LOAD);
        mob.setPos(x, 64, z);
        server.overworld().addFreshEntity(mob);
        return mob;
    }

    private static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    private static UUID id(String name) {
        // Ids are derived from the name alone, so the same name always gives the same id; this is
        // how Carol's player file and cache entry match id("Carol").
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(List<PositionsMessage.Player> players) {
        return players.stream().map(PositionsMessage.Player::name).toList();
    }
}
