/*
 * Runs each scenario as a static body inside a launched client, handing it a fresh temporary
 * folder, and drives the mod's option pages the way Sodium's settings screen does: values go
 * through ConfigManager's set, shown, enabled and apply, and buttons through press on a
 * VideoSettingsScreen. Every body first calls open, which points the game folder at the temporary
 * folder, makes a new Minecraft and reloads the options from their bindings. The bodies then check
 * the written config file, the screen now shown, FarConfig and FarPlayerTracker. These last two,
 * the Minecraft instance and ConfigManager.CONFIG are shared by all bodies, so each body sets up
 * the state it checks.
 */
package fr.fenvitec.livinghorizon.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.Blaze3D;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.QualityPreset;
import fr.fenvitec.livinghorizon.platform.Network;
import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.PositionsMessage;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen;
import net.fabricmc.loader.impl.standin.Launch;
import net.fabricmc.loader.impl.standin.Launched;
import net.fabricmc.loader.impl.standin.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's pages in Sodium's settings, used as Sodium's screen uses them. The bodies run inside the loader. */
class SodiumPagesTest {
    /**
     * Started once when the class loads and shared by every test; each test only delegates to it.
     */
    private static final Launched RUN = Launch.start(Side.CLIENT);
    /**
     * Used for both the press and the release, because the screens here react to the release and
     * not the press.
     */
    private static final KeyEvent ESC = new KeyEvent(256, 0, 0);

    /**
     * JUnit gives each test its own folder, so every body writes its config file into a folder
     * that starts empty.
     */
    @TempDir
    Path dir;

    /**
     * Calls the static method of that name through RUN, so each test's string must match one of
     * the bodies below, and that body must take the Path.
     */
    private void inside(String method) {
        RUN.call(SodiumPagesTest.class.getName(), method, dir);
    }

    @Test
    void pagesShowTheSettingsAndApplyingWritesTheFile() {
        inside("pages");
    }

    @Test
    void aPickedPresetIsAppliedAndSavedAndAnyOtherValueShowsCustom() {
        inside("presets");
    }

    @Test
    void restoreAndForgetActOnlyOnYesAndEscReleasedAnswersNo() {
        inside("confirmations");
    }

    @Test
    void buttonsOpenTheirScreensOverThePagesAndDiscordReturnsOnEitherAnswer() {
        inside("buttons");
    }

    @Test
    void aMobScanIsOfferedInASinglePlayerWorldAndKeepsTheMobsAround() {
        inside("scan");
    }

    @Test
    void formattersClampingAndEnabledProvidersFollowTheRules() {
        inside("rules");
    }

    /**
     * The pages must come in this order, and the file is read back only after apply; after setting
     * the distance to 700 and turning the mod off, both values must be in it.
     */
    static void pages(Path dir) throws IOException {
        ConfigManager config = open(dir);
        assertEquals(List.of("General", "Impostors", "Players", "Mobs", "Birds"),
                config.pages().stream().map(page -> page.name().getString()).toList());
        // The formatter writes the value followed by " blocks".
        assertEquals("256 blocks", config.shown("livinghorizon:impostordistance"));
        assertEquals("Normal", config.shown("livinghorizon:preset"));
        config.set("livinghorizon:impostordistance", 700);
        config.set("livinghorizon:enabled", false);
        config.apply();
        assertEquals(Map.of("impostorDistance", 700, "enabled", false), saved(dir, "impostorDistance", "enabled"));
    }

    /**
     * Picking HIGH and applying must change FarConfig enough for QualityPreset.of to recognise
     * HIGH and must write mobMaxDistance as 2048. Changing one setting afterwards (bird density to
     * 7) no longer matches any preset, so the dropdown must show Custom.
     */
    static void presets(Path dir) throws IOException {
        ConfigManager config = open(dir);
        config.set("livinghorizon:preset", SodiumOptions.Preset.HIGH);
        config.apply();
        assertEquals(QualityPreset.HIGH, QualityPreset.of(FarConfig.get()));
        assertEquals("High", config.shown("livinghorizon:preset"));
        assertEquals(Map.of("mobMaxDistance", 2048), saved(dir, "mobMaxDistance"));

        config.set("livinghorizon:birddensity", 7);
        config.apply();
        assertEquals("Custom", config.shown("livinghorizon:preset"));
    }

    static void confirmations(Path dir) {
        ConfigManager config = open(dir);
        VideoSettingsScreen pages = pagesScreen();
        // Each list is read in the order kept() returns: bird size, offline players kept, mobs
        // kept. Restore defaults brings bird size from 5 to 2 and keeps both entries, while each
        // forget empties only its own list.
        Map<String, List<Integer>> afterYes = Map.of("livinghorizon:restoredefaults", List.of(2, 1, 1),
                "livinghorizon:forgetsleepers", List.of(5, 0, 1), "livinghorizon:forgetmobs", List.of(5, 1, 0));
        for (String button : afterYes.keySet()) {
            // Reset at the start of each pass so every button starts from [5, 1, 1], whatever the
            // pass before it changed.
            FarConfig.get().birdSize = 5;
            FarPlayerTracker.get().mobs().forgetAll();
            // One offline player is received, so the resting list holds one spot.
            Network.receive(PositionsMessage.offline(List.of(
                    new PositionsMessage.Player("Sleeper", 1, 2, 3, 0, "minecraft:overworld", false, false, null))).get(0));
            // One mob is received, so the mob list holds one entry.
            Network.receive(PositionsMessage.mobs(new PositionsMessage.Mobs(List.of(
                    new PositionsMessage.Mob(new UUID(0, 1), 1, 2, 3, 1, "minecraft:overworld", false, 0)),
                    "minecraft:overworld", 0, 0, 10)));

            pages.press(button);
            Screen asked = Minecraft.getInstance().gui.screen();
            assertInstanceOf(ConfirmScreen.class, asked);
            // Pressing ESC alone must leave the question open.
            asked.keyPressed(ESC);
            assertSame(asked, Minecraft.getInstance().gui.screen());
            // The release answers no and goes back to the pages.
            asked.keyReleased(ESC);
            assertSame(pages, Minecraft.getInstance().gui.screen());
            // A no answer must change nothing.
            assertEquals(List.of(5, 1, 1), kept());

            pages.press(button);
            // Answering yes must also go back to the same pages screen object.
            yes(Minecraft.getInstance().gui.screen());
            assertSame(pages, Minecraft.getInstance().gui.screen());
            assertEquals(afterYes.get(button), kept());
        }
        assertEquals("2x", config.shown("livinghorizon:birdsize"));
    }

    /**
     * Each of the four buttons must open its screen over the pages, and ESC must close it only on
     * release. The link screen goes back to the pages whether it is answered no with ESC or yes,
     * and only the yes opens the address.
     */
    static void buttons(Path dir) {
        open(dir);
        VideoSettingsScreen pages = pagesScreen();
        Map<String, Class<?>> opens = Map.of("livinghorizon:debug", DebugScreen.class,
                "livinghorizon:impostorpreview", ImpostorScreen.class, "livinghorizon:choosemobs", MobTypesScreen.class,
                "livinghorizon:choosebirds", BirdTypesScreen.class);
        for (Map.Entry<String, Class<?>> button : opens.entrySet()) {
            pages.press(button.getKey());
            Screen opened = Minecraft.getInstance().gui.screen();
            assertInstanceOf(button.getValue(), opened);
            opened.keyPressed(ESC);
            assertInstanceOf(button.getValue(), Minecraft.getInstance().gui.screen());
            opened.keyReleased(ESC);
            assertSame(pages, Minecraft.getInstance().gui.screen());
        }

        pages.press("livinghorizon:discord");
        Screen link = Minecraft.getInstance().gui.screen();
        assertInstanceOf(DiscordLink.class, link);
        link.keyPressed(ESC);
        link.keyReleased(ESC);
        assertSame(pages, Minecraft.getInstance().gui.screen());
        pages.press("livinghorizon:discord");
        yes(Minecraft.getInstance().gui.screen());
        assertSame(pages, Minecraft.getInstance().gui.screen());
        // A single entry shows that the ESC answer opened nothing.
        assertEquals(List.of(URI.create(DiscordLink.URL)), Blaze3D.openedUris());
    }

    /**
     * With no single-player world the scan button is off. The test builds a server with two loaded
     * chunks and three mobs, sets the scan radius to 4 and applies, and then the button is on.
     * After one press and one server tick, only the near pig may be tracked.
     */
    static void scan(Path dir) {
        ConfigManager config = open(dir);
        Minecraft mc = Minecraft.getInstance();
        assertFalse(config.enabled("livinghorizon:scanmobs"));

        IntegratedServer server = new IntegratedServer(dir.resolve("world"));
        server.overworld().setChunkLoaded(new ChunkPos(0, 0), true);
        // The far pig at x 330 lies in chunk 20 (330 / 16 rounded down), which is loaded, so it
        // can only be left out because of its distance.
        server.overworld().setChunkLoaded(new ChunkPos(20, 0), true);
        Mob near = spawn(server, EntityTypes.PIG, 10, 10);
        spawn(server, EntityTypes.PIG, 330, 0);
        spawn(server, EntityTypes.ZOMBIE, 12, 12);
        mc.setSingleplayerServer(server);
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alice"));
        FarPlayerTracker.get().mobs().forgetAll();
        config.set("livinghorizon:scanradius", 4);
        config.apply();

        VideoSettingsScreen pages = pagesScreen();
        assertTrue(config.enabled("livinghorizon:scanmobs"));
        pages.press("livinghorizon:scanmobs");
        // The press closes the settings screen and opens no other screen.
        assertNull(mc.gui.screen());
        // The scan happens on the server tick, so the tracker is checked only after this tick.
        server.tickServer(() -> true);
        assertEquals(List.of(near.getUUID()),
                FarPlayerTracker.get().mobs().mobs().stream().map(PositionsMessage.Mob::id).toList());
        // The scan reports back with exactly one chat message.
        assertEquals(1, mc.gui.hud.getChat().messages().size());
    }

    /**
     * Checks how the sliders show their limits and their clamping, and which options an off switch
     * greys out. For offline players, 0 shows None, 1000 shows All and values in between show the
     * plain number. A distance of 0 shows No limit, and a roam of 0 is raised to the slider's
     * lowest value, shown as 8 blocks.
     */
    static void rules(Path dir) {
        ConfigManager config = open(dir);
        config.set("livinghorizon:maxofflineplayers", 0);
        assertEquals("None", config.shown("livinghorizon:maxofflineplayers"));
        config.set("livinghorizon:maxofflineplayers", 1000);
        assertEquals("All", config.shown("livinghorizon:maxofflineplayers"));
        config.set("livinghorizon:maxofflineplayers", 250);
        assertEquals("250", config.shown("livinghorizon:maxofflineplayers"));
        config.set("livinghorizon:playermaxdistance", 0);
        assertEquals("No limit", config.shown("livinghorizon:playermaxdistance"));
        config.set("livinghorizon:offlineroam", 0);
        assertEquals("8 blocks", config.shown("livinghorizon:offlineroam"));

        // A stored value out of its slider's range reads as the nearest end.
        FarConfig.get().impostorDistance = 5000;
        // The value was written straight to FarConfig, so the options must be reloaded from their
        // bindings before shown can reflect it.
        config.resetAllOptionsFromBindings();
        assertEquals("2000 blocks", config.shown("livinghorizon:impostordistance"));

        assertTrue(config.enabled("livinghorizon:offlineroam"));
        // Enabled follows the pending value, with no apply. Turning off offline life greys out the
        // roam slider but not the names option.
        config.set("livinghorizon:offlinelife", false);
        assertFalse(config.enabled("livinghorizon:offlineroam"));
        assertTrue(config.enabled("livinghorizon:offlinenames"));
        // Turning off sky birds greys out the bird style but not the bird choice button.
        config.set("livinghorizon:skybirds", false);
        assertFalse(config.enabled("livinghorizon:birdstyle"));
        assertTrue(config.enabled("livinghorizon:choosebirds"));
    }

    /** A client whose config folder is in that folder, with Sodium's options read from the settings. */
    private static ConfigManager open(Path dir) {
        // Set before the client is made, so the config folder is resolved inside the test's
        // folder.
        System.setProperty("fabric.gameDir", dir.toString());
        new Minecraft();
        ConfigManager config = ConfigManager.CONFIG;
        // Reloads every option from FarConfig, so a body starts from the values FarConfig holds at
        // that moment.
        config.resetAllOptionsFromBindings();
        return config;
    }

    private static VideoSettingsScreen pagesScreen() {
        VideoSettingsScreen pages = new VideoSettingsScreen(null);
        // Made the current screen so the checks can compare the screen shown after a button with
        // this same object.
        Minecraft.getInstance().gui.setScreen(pages);
        return pages;
    }

    private static void yes(Screen asked) {
        // Presses every child button labelled Yes; when there is none nothing happens, and the
        // next assertion fails instead.
        for (var child : asked.children())
            if (child instanceof Button button && button.getMessage().getString().equals("Yes")) button.onPress();
    }

    /** The bird size setting, the offline players kept and the mobs kept. */
    private static List<Integer> kept() {
        FarPlayerTracker tracker = FarPlayerTracker.get();
        // The order matches the lists in confirmations.
        return List.of(FarConfig.get().birdSize, tracker.resting().spots().size(), tracker.mobs().size());
    }

    private static Map<String, Object> saved(Path dir, String... keys) throws IOException {
        // Reads FarConfig.FILE from the config folder inside the test's folder, where open pointed
        // the game.
        var json = JsonParser.parseString(Files.readString(dir.resolve("config").resolve(FarConfig.FILE)))
                .getAsJsonObject();
        Map<String, Object> values = new HashMap<>();
        for (String key : keys) {
            // A key missing from the file makes Gson's get return null, so this line throws rather
            // than leaving the key out.
            var value = json.get(key).getAsJsonPrimitive();
            // The Object casts keep a boolean and an int as Boolean and Integer, so the map can
            // equal one built with Map.of.
            values.put(key, value.isBoolean() ? (Object) value.getAsBoolean() : (Object) value.getAsInt());
        }
        return values;
    }

    private static Mob spawn(IntegratedServer server, EntityType<Mob> type, double x, double z) {
        // Made with the LOAD reason, placed at height 64 and added to the overworld; the caller
        // picks only x and z.
        Mob mob = type.create(server.overworld(), EntitySpawnReason.LOAD);
        mob.setPos(x, 64, z);
        server.overworld().addFreshEntity(mob);
        return mob;
    }
}
