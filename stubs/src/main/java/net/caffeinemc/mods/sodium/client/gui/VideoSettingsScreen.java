package net.caffeinemc.mods.sodium.client.gui;

import net.caffeinemc.mods.sodium.api.config.structure.ExternalButtonOptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionBuilder;
import net.caffeinemc.mods.sodium.api.config.structure.OptionPageBuilder;
import net.caffeinemc.mods.sodium.client.config.ConfigManager;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for Sodium's video settings screen: draws the registered mods' pages, each option with its name and
 * shown value (grey while disabled), presses buttons with itself as the current screen, and returns to its
 * parent on close. A new one reads the values from the bindings again. Not Sodium's code.
 */
public final class VideoSettingsScreen extends Screen {
    private static final int TEXT = 0xFFE0E0E0;
    private static final int DISABLED = 0xFF808080;

    private final @Nullable Screen parent;

    public VideoSettingsScreen(@Nullable Screen parent) {
        super(Component.literal("Video Settings"));
        this.parent = parent;
        config().resetAllOptionsFromBindings();
    }

    /** Presses the button option of that id (text form, e.g. "livinghorizon:debug"): its consumer gets this screen. */
    public void press(String id) {
        ConfigManager config = config();
        if (!(config.option(id) instanceof ExternalButtonOptionBuilder button)) {
            throw new IllegalArgumentException(id + " is no button");
        }
        if (!button.enabled(config)) throw new IllegalStateException(id + " is disabled");
        button.press(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ConfigManager config = config();
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        int y = 24;
        for (OptionPageBuilder page : config.pages()) {
            graphics.text(font, page.name() == null ? "" : page.name().getString(), 8, y, 0xFFFFFFFF);
            y += 12;
            for (OptionBuilder option : page.options()) {
                String name = option.name() == null ? option.id().toString() : option.name().getString();
                String shown = option.shown();
                graphics.text(font, shown.isEmpty() ? name : name + ": " + shown, 16, y, option.enabled(config) ? TEXT : DISABLED);
                y += 10;
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private static ConfigManager config() {
        ConfigManager config = ConfigManager.CONFIG;
        if (config == null) throw new IllegalStateException("Sodium's options are not registered yet");
        return config;
    }
}
