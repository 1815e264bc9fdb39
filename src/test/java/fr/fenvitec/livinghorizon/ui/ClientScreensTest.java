/*
 * Opens the client's screens inside a launched loader, in the same way as ServerJobsTest. Each
 * test calls a static body by name with its temporary folder, and the client is created after that
 * folder is set as the game folder. The bodies check that Mod Menu's entry gives the settings
 * screen and that it saves on close. They also check that every screen draws the version and its
 * own text and then returns to its parent, and that the preview bake records its draws on the
 * atlas. Drawn text and blits are read back from a GuiGraphicsExtractor after extractRenderState.
 */
package fr.fenvitec.livinghorizon.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.terraformersmc.modmenu.ModMenu;

import fr.fenvitec.livinghorizon.FarConfig;
import fr.fenvitec.livinghorizon.ModVersion;
import fr.fenvitec.livinghorizon.render.impostor.ImpostorAtlas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.fabricmc.loader.impl.standin.Launch;
import net.fabricmc.loader.impl.standin.Launched;
import net.fabricmc.loader.impl.standin.Side;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.DrawnText;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's screens, opened as Mod Menu and Sodium's pages open them. The bodies run inside the loader. */
class ClientScreensTest {
    private static final Launched RUN = Launch.start(Side.CLIENT);

    @TempDir
    Path dir;

    private void inside(String method) {
        // The body is looked up by name, so each string must match a static method below that
        // takes a Path.
        RUN.call(ClientScreensTest.class.getName(), method, dir);
    }

    @Test
    void modMenusConfigScreenSavesAChangedSettingWhenItCloses() {
        inside("modMenu");
    }

    @Test
    void eachScreenOpensOverItsParentDrawsItsTextAndGoesBack() {
        inside("screens");
    }

    @Test
    void thePreviewBakeSendsItemDrawsToTheAtlasAndOnlyThen() {
        inside("bake");
    }

    static void modMenu(Path dir) throws IOException {
        Minecraft mc = client(dir);
        Screen parent = new Parent();
        Screen screen = ModMenu.configScreen("livinghorizon", parent);
        assertInstanceOf(FarConfigScreen.class, screen);
        mc.gui.setScreen(screen);
        // The value is read before the toggle, so the saved file can be checked against its
        // opposite.
        boolean before = FarConfig.get().enabled;
        ((CycleButton<?>) widget(screen, "Distant Players")).onPress();
        // After this key press the parent must be showing again, and the settings file must have
        // been written on the way out.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertSame(parent, mc.gui.screen());
        String saved = Files.readString(dir.resolve("config").resolve(FarConfig.FILE));
        // Pressing Distant Players flipped enabled, so the saved file must hold the opposite of
        // the value read before.
        assertEquals(!before, JsonParser.parseString(saved).getAsJsonObject().get("enabled").getAsBoolean());
    }

    static void screens(Path dir) {
        Minecraft mc = client(dir);
        // Screens and expected texts are paired by index. No player is set here, so ImpostorScreen
        // shows its notice, "Join a world".
        List<Function<Screen, Screen>> screens = List.of(FarConfigScreen::new, DebugScreen::new, ImpostorScreen::new,
                MobTypesScreen::new, BirdTypesScreen::new);
        List<String> shows = List.of("Living Horizon", "Voxy: not installed", "Join a world", "Mobs Shown",
                "Birds Shown");
        for (int i = 0; i < screens.size(); i++) {
            Screen parent = new Parent();
            mc.gui.setScreen(parent);
            Screen screen = screens.get(i).apply(parent);
            mc.gui.setScreen(screen);
            String drawn = String.join("\n", texts(screen));
            // The joined text is also passed as the failure message, so a miss shows everything
            // that was drawn.
            assertTrue(drawn.contains("v" + ModVersion.get()), drawn);
            assertTrue(drawn.contains(shows.get(i)), drawn);
            screen.onClose();
            assertSame(parent, mc.gui.screen());
        }
    }

    static void bake(Path dir) {
        Minecraft mc = client(dir);
        // A level and a player holding a shield are set before the screen is shown, so that
        // addOptions, which bakes, finds a player.
        mc.level = new ClientLevel(Level.OVERWORLD);
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alice"));
        mc.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Identifier.parse("minecraft:shield"), 1));
        ImpostorScreen screen = new ImpostorScreen(null);
        mc.gui.setScreen(screen);

        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        // The first blit is the baked target drawn by drawOver; its draws are the player model,
        // then the held item with its count of 1.
        RenderTarget atlas = graphics.blits().getFirst();
        assertEquals(List.of("minecraft:player", "1 minecraft:shield"), atlas.draws());
        // Once the bake is over, drawing() is null again, and an item entity drawn later by the
        // level renderer is labelled item_entity rather than going to the atlas.
        assertNull(ImpostorAtlas.drawing());
        assertEquals("item_entity", mc.levelRenderer.drawItemEntity("1 minecraft:stick").label);
    }

    /** A client whose config folder is in that folder. */
    private static Minecraft client(Path dir) {
        System.setProperty("fabric.gameDir", dir.toString());
        return new Minecraft();
    }

    private static List<String> texts(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        return graphics.texts().stream().map(DrawnText::text).toList();
    }

    private static AbstractWidget widget(Screen screen, String name) {
        // Searches each OptionsList among the children for a widget whose message starts with the
        // name and a colon, the form in which the option buttons show "name: value".
        for (var child : screen.children())
            if (child instanceof OptionsList list)
                for (AbstractWidget widget : list.children())
                    if (widget.getMessage().getString().startsWith(name + ":")) return widget;
        throw new AssertionError("no " + name + " on " + screen);
    }

    /** The screen a screen is opened from. */
    private static final class Parent extends Screen {
        Parent() {
            super(Component.literal("parent"));
        }
    }
}
