package fr.fenvitec.livinghorizon.ui;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ConfirmLinkScreen} for the Discord link that returns to the screen it was opened from on
 * either answer. When {@link SodiumReturn} places its parent over Sodium's screen, Esc (key 256) is held
 * back on press and cancels on release.
 */
public final class DiscordLink extends ConfirmLinkScreen {
    public static final String URL = "https://chat.example/invite";

    private static final URI LINK = URI.create(URL);

    /** The screen this was opened from. */
    private final @Nullable Screen parent;

    /** Whether the key's press was held back here, to cancel on its release. */
    private boolean closeOnRelease;

    private DiscordLink(@Nullable Screen parent) {
        super(
                yes -> {
                    if (yes) browse();
                    // Either answer returns to the screen this was opened from.
                    Minecraft.getInstance().gui.setScreen(parent);
                },
                LINK,
                true);
        this.parent = parent;
    }

    /** Opens the confirmation, returning to {@code from} on either answer. */
    public static void open(@Nullable Screen from) {
        Minecraft.getInstance().gui.setScreen(new DiscordLink(from));
    }

    private static void browse() {
        Blaze3D.openUri(LINK);
    }

    /** Whether {@link SodiumReturn} places the parent over Sodium's screen. */
    private boolean overSodium() {
        return SodiumReturn.below(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Over Sodium's screen the press is swallowed here and answered on release.
        if (event.key() == 256 && overSodium()) {
            closeOnRelease = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Only a release whose press was held back here cancels; other releases go to the
        // confirmation screen.
        if (closeOnRelease && event.key() == 256) {
            // Cleared before the callback so a second release cannot cancel again.
            closeOnRelease = false;
            // Answering false returns to the parent without opening the link.
            callback.accept(false);
            return true;
        }
        return super.keyReleased(event);
    }
}
