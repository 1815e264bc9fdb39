package fr.fenvitec.livinghorizon.debug;

import com.mojang.authlib.GameProfile;

import fr.fenvitec.livinghorizon.LivingHorizonClient;
import fr.fenvitec.livinghorizon.mixin.CreateWorldScreenAccessor;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.MobScan;
import fr.fenvitec.livinghorizon.track.RestingPlayers;
import fr.fenvitec.livinghorizon.track.SharedPositions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Builds the world the benchmark runs in: a superflat sheet at y=-61 covering
 * the whole benchmark area, so a measurement always takes place at the same
 * spot, on the same ground.
 *
 * {@link #isIn} tells whether the loaded world is this one, {@link #toSpot}
 * takes the player back to its mark (0, -60, 0), and {@link #crowd} /
 * {@link #placeCrowd} handle the resting players the benchmark adds.
 *
 * The world carries no vanilla mob: spawning is off and whatever the world
 * generated is killed. It is filled instead with summoned mobs, kept still by
 * NoAI.
 */
public final class BenchmarkWorld {
    /** Fixed seed, so every built world is the same. */
    private static final String SEED = "20261014";
    /** Tag of the benchmark's own mobs: the "kill" commands spare them. */
    public static final String TAG = "lh_bench";
    /** Half-size of the built square, in chunks. */
    private static final int RADIUS_CHUNKS = 48;
    /** Side, in chunks, of the square forceloaded and built at once. */
    private static final int BATCH = 16;
    /** Scan radius: the whole built sheet. */
    private static final int SCAN_RADIUS = RADIUS_CHUNKS;
    /** The sheet's top block: the player's mark is its top, y=-60. */
    private static final int GROUND = -61;
    /** The player's feet, one block above the ground; the mobs stand there too. */
    private static final int FEET = GROUND + 1;
    /** Marker file kept inside the world's folder: {@link #isIn} looks for it. */
    private static final String MARKER = "livinghorizon-benchmark";

    /** The benchmark's render distance, in chunks. */
    public static final int RENDER_DISTANCE = 12;

    /** Species of the summoned mobs, taken in turn. */
    private static final String[] KINDS = {
            "cow", "sheep", "pig", "chicken", "horse", "villager", "wolf", "cow",
    };
    /**
     * Name prefix of the resting players the benchmark places; their profiles
     * are made locally, with offline UUIDs.
     */
    private static final String CROWD = "LhBench";
    /** Z of the crowd's rows, 8 players each. */
    private static final int[] CROWD_ROWS = {48, 80, 112, 144, 208, 240};
    /**
     * The columns of a crowd row: x from -84 to 84 in steps of 24, so 8 players per row, each set
     * on the centre of its block (x + 0.5).
     */
    private static final int CROWD_FROM_X = -84;
    private static final int CROWD_TO_X = 84;
    private static final int CROWD_STEP_X = 24;

    /** The steps of the operation, followed one by one from {@link #tick}. */
    private enum Step { LEAVE, OPEN, CREATE, JOIN, BUILD, SCAN, IDLE }

    /**
     * A box of the world and the command that fills it.
     *
     * {@code command} carries the block and the modifiers of the "fill",
     * exactly as they go into the command ("minecraft:farmland", or
     * "minecraft:wheat[age=7]"). A piece whose two corners stand on one column
     * and whose command starts with "summon" is a mob: its command is run as
     * is.
     */
    private record Piece(int x1, int y1, int z1, int x2, int y2, int z2, String command) {
        /**
         * Both tests are needed: the oak trunk is also a one-column piece, and only its block
         * command keeps it from being taken for a mob.
         */
        boolean summon() {
            return x1 == x2 && z1 == z2 && command.startsWith("summon");
        }
    }

    /**
     * Only the client tick touches step, wait, batch and batchForced. The server thread writes
     * busy and batchLoaded only, which is why those two are volatile.
     */
    private static Step step = Step.IDLE;
    /**
     * Ticks spent in the current step. It is reset to 0 each time a step hands over to one that
     * counts.
     */
    private static int wait;

    /** The whole recipe, built once the world has been joined. */
    private static final List<Piece> PIECES = new ArrayList<>();

    /** Where the build is at, the forceloads being asynchronous on the server side. */
    private static int batch;
    /** True while a chain of commands still runs on the server thread: the ticks wait. */
    private static volatile boolean busy;
    /** The batch's chunks and their entities are loaded: the batch can be built. */
    private static volatile boolean batchLoaded;
    /** The forceload of the current batch has been asked for, nothing else. */
    private static boolean batchForced;

    private BenchmarkWorld() {}

    /** True while the sequence runs. */
    public static boolean running() {
        return step != Step.IDLE;
    }

    /** Starts the sequence, from leaving the current world; does nothing if it already runs. */
    public static void start(Minecraft mc) {
        if (running()) {
            return;
        }
        step = Step.LEAVE;
        wait = 0;
    }

    /** Advances the sequence of steps: called back from the client tick. */
    public static void tick(Minecraft mc) {
        switch (step) {
            // With no world loaded there is nothing to leave, and the sequence goes straight on to
            // opening the creation screen.
            case LEAVE -> {
                if (mc.level != null) {
                    leave(mc);
                }
                step = Step.OPEN;
            }
            case OPEN -> {
                // Disconnecting is not immediate. The screen opens only once both the client world
                // and the integrated server are gone.
                if (mc.level != null || mc.getSingleplayerServer() != null) {
                    return;
                }
                open(mc);
                step = Step.CREATE;
                wait = 0;
            }
            case CREATE -> {
                if (!(mc.gui.screen() instanceof CreateWorldScreen create)) {
                    // the screen arrives a few ticks later, and a world that
                    // refuses to open must not wedge the process forever
                    if (++wait > 20 * 60) {
                        fail(mc, "the world creation screen never opened");
                    }
                    return;
                }
                // When no flat preset is offered, the form is left untouched and the sequence
                // stops.
                if (!configure(create.getUiState())) {
                    fail(mc, "no flat world type");
                    return;
                }
                ((CreateWorldScreenAccessor) create).livinghorizon$create();
                step = Step.JOIN;
                wait = 0;
            }
            case JOIN -> {
                // All three must be present before the countdown starts. Until then this step
                // waits, with no time limit.
                if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
                    return;
                }
                // let the new world settle for a few seconds before building
                if (++wait < 60) {
                    return;
                }
                // The recipe is rebuilt and batch and batchForced are reset on every run, so a
                // second run starts again from the first batch.
                PIECES.clear();
                PIECES.addAll(pieces());
                batch = 0;
                batchForced = false;
                step = Step.BUILD;
                say(mc, Component.translatable("livinghorizon.benchmark.world.building"));
                // The rules run on the server thread and set busy, so the first BUILD tick waits
                // until they have been applied.
                server(mc, BenchmarkWorld::rules);
            }
            case BUILD -> build(mc);
            case SCAN -> {
                // Waits for the last chain posted by build() (kill, teleport, save) to finish
                // before counting.
                if (busy) {
                    return;
                }
                // a beat for the placements to be processed, then the scan;
                // the world is declared ready after a fixed margin
                if (++wait == 20) {
                    MobScan.start(mc, SCAN_RADIUS);
                } else if (wait > 200) {
                    step = Step.IDLE;
                    // The marker is written only here, so a world whose build stopped halfway is
                    // never taken for the benchmark world.
                    mark(mc);
                    say(mc, Component.translatable("livinghorizon.benchmark.world.ready"));
                }
            }
            default -> { }
        }
    }

    /**
     * Tells whether the loaded world is the benchmark one. The marker,
     * deposited once the setup had succeeded, is what counts: any other world
     * could look like the benchmark's without being it.
     */
    public static boolean isIn(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        return server != null
                && Files.isRegularFile(server.getWorldPath(LevelResource.ROOT).resolve(MARKER));
    }

    /** Takes the player back to its mark, head straight. */
    public static void toSpot(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            return;
        }
        // The client's own view is straightened at once. The teleport, posted to the server
        // thread, also sets yaw and pitch to 0 for every player.
        mc.player.setYRot(0.0F);
        mc.player.setXRot(0.0F);
        server.execute(() -> run(server, server.createCommandSourceStack().withSuppressedOutput(),
                "tp @a 0 " + FEET + " 0 0 0"));
    }

    /** Adds the benchmark's resting players, on their rows. */
    public static void placeCrowd(Minecraft mc) {
        if (mc.level == null) {
            return;
        }
        RestingPlayers resting = FarPlayerTracker.get().resting();
        String dimension = SharedPositions.dimensionId(mc.level.dimension());
        int n = 0;
        for (int z : CROWD_ROWS) {
            for (int x = CROWD_FROM_X; x <= CROWD_TO_X; x += CROWD_STEP_X) {
                // The names run from LhBench1 to LhBench48. The offline UUID is derived from the
                // name, so each player gets the same UUID on every run.
                n++;
                String name = CROWD + n;
                // The yaw spreads the facings: n = 1 gives 137 - 180 = -43, n = 2 gives 274 - 180
                // = 94, n = 3 gives 411 % 360 - 180 = -129. It always falls within -180..179.
                resting.fake(name, new GameProfile(
                        UUIDUtil.createOfflinePlayerUUID(name), name),
                        dimension, x + 0.5, FEET, z + 0.5, (float) ((n * 137) % 360 - 180), 60L,
                        null, List.of());
            }
        }
    }

    /** Removes the benchmark's resting players, and only them. */
    public static void clearCrowd() {
        String prefix = CROWD.toLowerCase(Locale.ROOT);
        FarPlayerTracker.get().resting().clearFakes(name -> name.startsWith(prefix));
    }

    /** How many players {@link #placeCrowd} places. */
    public static int crowd() {
        // (84 - (-84)) / 24 + 1 = 8 players per row, times 6 rows = 48.
        return CROWD_ROWS.length * ((CROWD_TO_X - CROWD_FROM_X) / CROWD_STEP_X + 1);
    }

    /** How many benchmark players have actually been placed. */
    public static int crowdPlaced() {
        int count = 0;
        for (RestingPlayers.Spot spot : FarPlayerTracker.get().resting().spots()) {
            if (spot.name().startsWith(CROWD)) {
                count++;
            }
        }
        return count;
    }

    /** Leaves the marker in the folder (the benchmark world now declares itself). */
    private static void mark(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            return;
        }
        Path marker = server.getWorldPath(LevelResource.ROOT).resolve(MARKER);
        try {
            // A failed write is only logged. The world stays usable, but isIn will not recognise
            // it.
            Files.writeString(marker, "Made by /livinghorizon benchmark world: the benchmark runs here at a fixed spot.\n");
        } catch (IOException e) {
            LivingHorizonClient.LOGGER.warn("Benchmark world: could not write {}", marker, e);
        }
    }

    private static void fail(Minecraft mc, String why) {
        step = Step.IDLE;
        LivingHorizonClient.LOGGER.warn("Benchmark world: {}", why);
        say(mc, Component.translatable("livinghorizon.benchmark.world.failed", why));
    }

    /** The whole form: flat world, fixed seed, no structures, creative. */
    private static boolean configure(WorldCreationUiState ui) {
        // The flat preset may sit in either list, and the first match wins.
        WorldCreationUiState.WorldTypeEntry flat = Stream
                .concat(ui.getNormalPresetList().stream(), ui.getAltPresetList().stream())
                .filter(entry -> entry.preset() != null && entry.preset().is(WorldPresets.FLAT))
                .findFirst()
                .orElse(null);
        if (flat == null) {
            return false;
        }
        ui.setName(I18n.get("livinghorizon.benchmark.world.name"));
        ui.setWorldType(flat);
        ui.setSeed(SEED);
        ui.setGenerateStructures(false);
        ui.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
        return true;
    }

    /** Leaves the current world for the title screen, without asking anything. */
    public static void leave(Minecraft mc) {
        // Precondition: a world is loaded, since mc.level is used without a null check.
        mc.level.disconnect(ClientLevel.DEFAULT_QUIT_MESSAGE);
        mc.disconnectWithSavingScreen();
        mc.gui.setScreen(new TitleScreen());
    }

    private static void open(Minecraft mc) {
        // The callback brings back the title screen when the creation screen is left.
        CreateWorldScreen.openFresh(mc, () -> mc.gui.setScreen(new TitleScreen()));
    }

    /**
     * Rules of a still world: no time, weather, spawning, fire or random
     * ticks. Each rule is set under both its old and its new name.
     */
    private static void rules(IntegratedServer server, CommandSourceStack source) {
        // A given game knows only one name of each pair. The command for the other name fails
        // without stopping the loop, and the suppressed output keeps the failure quiet.
        for (String rule : new String[] {
                "doDaylightCycle", "advance_time",
                "doWeatherCycle", "advance_weather",
                "doMobSpawning", "spawn_mobs",
                "doPatrolSpawning", "spawn_patrols",
                "doTraderSpawning", "spawn_wandering_traders",
                "doInsomnia", "spawn_phantoms",
                "doFireTick", "fire_spread_radius_around_player",
        }) {
            run(server, source, "gamerule " + rule + " false");
        }
        // no random ticks
        for (String rule : new String[] { "randomTickSpeed", "random_tick_speed" }) {
            run(server, source, "gamerule " + rule + " 0");
        }
        // 6000 is midday. With the daylight cycle off, it stays midday for every measurement.
        run(server, source, "time set 6000");
        run(server, source, "weather clear");
        run(server, source, "tp @a 0 " + FEET + " 0 0 0");
    }

    /**
     * Builds the sheet batch by batch, one step per tick: each batch is
     * forceloaded, waited for until its chunks and their entities are loaded,
     * built, then released.
     */
    private static void build(Minecraft mc) {
        if (busy) {
            return;
        }
        // 96 chunks across / 16 per batch = 6, so 36 batches, taken row by row along x.
        int side = (RADIUS_CHUNKS * 2) / BATCH;
        if (batch >= side * side) {
            step = Step.SCAN;
            wait = 0;
            // clear what the world generated, put the player on the mark, save
            server(mc, (server, source) -> {
                run(server, source, "kill @e[type=!minecraft:player,tag=!" + TAG + "]");
                run(server, source, "tp @a 0 " + FEET + " 0 0 0");
                run(server, source, "save-all flush");
            });
            return;
        }
        // Batch 0 gives bx = bz = -48, that is blocks -768..-513. Batch 7 gives bx = bz = -32.
        int bx = -RADIUS_CHUNKS + (batch % side) * BATCH;
        int bz = -RADIUS_CHUNKS + (batch / side) * BATCH;
        int x1 = bx * 16;
        int z1 = bz * 16;
        // Inclusive block bounds: a batch of 16 chunks covers 256 blocks, from bx * 16 to (bx +
        // 16) * 16 - 1.
        int x2 = (bx + BATCH) * 16 - 1;
        int z2 = (bz + BATCH) * 16 - 1;
        if (!batchForced) {
            // Set before the command is posted, so the following ticks poll the load instead of
            // asking for it again.
            batchForced = true;
            batchLoaded = false;
            overlay(mc, Component.translatable("livinghorizon.benchmark.world.progress", batch + 1, side * side));
            server(mc, (server, source) -> run(server, source,
                    "forceload add " + x1 + " " + z1 + " " + x2 + " " + z2));
            return;
        }
        if (!batchLoaded) {
            // "forceload" generates: as long as a chunk asked for is missing, a
            // fill would fail for nothing, and worse, silently
            server(mc, (server, source) -> {
                ServerLevel level = server.overworld();
                // Any missing chunk, or any chunk whose entities are not loaded yet, ends the
                // check with batchLoaded still false. The next tick posts the check again.
                for (int cx = bx; cx < bx + BATCH; cx++) {
                    for (int cz = bz; cz < bz + BATCH; cz++) {
                        if (!level.getChunkSource().hasChunk(cx, cz)) {
                            return;
                        }
                        // The entities are waited for too: the kill run before placing only
                        // reaches entities that are loaded.
                        if (!level.areEntitiesLoaded(chunk(cx, cz))) {
                            return;
                        }
                    }
                }
                batchLoaded = true;
            });
            return;
        }
        server(mc, (server, source) -> {
            // mobs that are not the benchmark's go first; each piece is then
            // placed on its part of the batch, and a "summon" lands where it is
            // bidden
            run(server, source, "kill @e[type=!minecraft:player,tag=!" + TAG + "]");
            for (Piece piece : PIECES) {
                place(server, source, piece, x1, z1, x2, z2);
            }
            // The batch is released only after its pieces are placed, all within the same chain on
            // the server thread.
            run(server, source, "forceload remove " + x1 + " " + z1 + " " + x2 + " " + z2);
        });
        // Advanced at once. busy keeps the next tick from starting the next batch before this
        // chain has run.
        batch++;
        batchForced = false;
    }

    private static long chunk(int x, int z) {
        return ChunkPos.pack(x, z);
    }

    /** Sends a piece onto the intersection of its columns and those of the batch. */
    private static void place(IntegratedServer server, CommandSourceStack source, Piece p,
                              int x1, int z1, int x2, int z2) {
        // Clipped to the batch. A fill that crosses a batch boundary is sent once per batch it
        // touches, each time for its own part. A summon's box is a single column, so it lands in
        // exactly one batch.
        int lowX = Math.max(p.x1, x1);
        int highX = Math.min(p.x2, x2);
        int lowZ = Math.max(p.z1, z1);
        int highZ = Math.min(p.z2, z2);
        if (lowX > highX || lowZ > highZ) {
            return;
        }
        if (p.summon()) {
            // Run as is, because the summon carries its own coordinates.
            run(server, source, p.command);
        } else {
            run(server, source, "fill " + lowX + " " + p.y1 + " " + lowZ + " "
                    + highX + " " + p.y2 + " " + highZ + " " + p.command);
        }
    }

    /** How many mobs the recipe summons. */
    public static int mobs() {
        // Rebuilds the recipe only to count it: 28 + 65 + 513 + 36 = 642 mobs from the four grids.
        return (int) pieces().stream().filter(Piece::summon).count();
    }

    /**
     * The whole recipe, generated the same way every time. Every piece carries
     * its box: that is what lets the build split it over the batches it
     * touches.
     */
    private static List<Piece> pieces() {
        List<Piece> pieces = new ArrayList<>();
        // One counter shared by all the grids, so every mob gets a distinct n, from 0 to 641.
        int[] id = {0};
        // 1. grids of mobs at different spacings
        grid(pieces, id, -36, 36, 12, 20, 56, 12, 180);
        grid(pieces, id, -96, 96, 16, 72, 136, 16, 180);
        // 2. a stone wall, then a wide grid of mobs beyond it
        pieces.add(fill(-104, -60, 96, -40, -41, 96, "minecraft:stone"));
        grid(pieces, id, -208, 208, 16, 192, 480, 16, 180);
        // 3. a stepped grass mound, then a sparse far grid
        for (int level = 0; level < 12; level++) {
            // Each layer is 2 blocks high and shrinks by 2 blocks on each side. Level 0 spans x
            // 64..176 and z 166..190. At level 11, z runs from 188 to 168, and fill() puts the
            // corners back in order.
            pieces.add(fill(64 + level * 2, -60 + level * 2, 166 + level * 2,
                    176 - level * 2, -60 + level * 2 + 1, 190 - level * 2,
                    "minecraft:grass_block"));
        }
        grid(pieces, id, -128, 128, 32, 576, 672, 32, 180);
        // 4. water, and a farmland carpet with ripe wheat
        pieces.add(fill(20, -61, 16, 32, -61, 28, "minecraft:water"));
        pieces.add(fill(-40, -61, 16, -24, -61, 28, "minecraft:farmland"));
        // The wheat stands one block up, on the farmland at -61.
        pieces.add(fill(-40, -60, 16, -24, -60, 28, "minecraft:wheat[age=7]"));
        // 5. a tree: trunk and persistent leaves; "keep" leaves the trunk in place
        pieces.add(fill(48, -60, 30, 48, -55, 30, "minecraft:oak_log"));
        pieces.add(fill(45, -56, 27, 51, -53, 33,
                "minecraft:oak_leaves[persistent=true] keep"));
        // 6. a solid pillar
        pieces.add(fill(60, -60, 60, 62, -36, 62, "minecraft:stone_bricks"));
        return pieces;
    }

    /** Summons a grid of still mobs, species in turn, each with its own fixed UUID. */
    private static void grid(List<Piece> pieces, int[] id, int fromX, int toX, int stepX,
                             int fromZ, int toZ, int stepZ, int yaw) {
        for (int z = fromZ; z <= toZ; z += stepZ) {
            for (int x = fromX; x <= toX; x += stepX) {
                // n % 8 picks the species in turn, and n also ends the UUID, so each summon gets
                // the same distinct UUID on every run.
                int n = id[0]++;
                String kind = KINDS[n % KINDS.length];
                // The tag is what the kills spare. Rotation takes the grid's yaw, which is 180 for
                // every grid here.
                String command = "summon minecraft:" + kind + " " + x + " " + FEET + " " + z
                        + " {NoAI:1b,Silent:1b,PersistenceRequired:1b,Tags:[\"" + TAG + "\"],"
                        + "Rotation:[" + yaw + "f,0f],UUID:[I;1279806316,1652,0," + n + "]}";
                pieces.add(new Piece(x, FEET, z, x, FEET, z, command));
            }
        }
    }

    /** A fill piece, with its box normalised whatever the order of the corners. */
    private static Piece fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        return new Piece(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2), block);
    }

    /** Runs a chain on the server thread; {@link #busy} then waits for it. */
    private static void server(Minecraft mc, Work work) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server == null) {
            fail(mc, "the world closed");
            return;
        }
        // busy is set on the client thread before posting and cleared on the server thread in
        // finally, even when a command throws, so a failed chain never blocks the ticks.
        busy = true;
        server.execute(() -> {
            try {
                work.run(server, server.createCommandSourceStack().withSuppressedOutput());
            } catch (RuntimeException e) {
                LivingHorizonClient.LOGGER.warn("Benchmark world: a step failed", e);
            } finally {
                busy = false;
            }
        });
    }

    private static void run(IntegratedServer server, CommandSourceStack source, String command) {
        server.getCommands().performPrefixedCommand(source, command);
    }

    /** A chat line, so that what an error is about names itself on screen instead of in the log. */
    private static void say(Minecraft mc, Component message) {
        mc.gui.hud.getChat().addClientSystemMessage(message);
    }

    /** A progress line above the hotbar: the chat stays for the warnings. */
    private static void overlay(Minecraft mc, @Nullable Component message) {
        if (mc.player == null || message == null) {
            return;
        }
        mc.player.sendOverlayMessage(message);
    }

    /** A step of the chain of commands. */
    @FunctionalInterface
    private interface Work {
        void run(IntegratedServer server, CommandSourceStack source);
    }
}
