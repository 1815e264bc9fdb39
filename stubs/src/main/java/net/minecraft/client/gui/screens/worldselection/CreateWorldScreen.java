package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's CreateWorldScreen: creating the world (the private {@code onCreate}, as in
 * the game) counts the creation and leaves the screen. Not the game's code.
 */
public class CreateWorldScreen extends Screen {
    private int created;

    public CreateWorldScreen() {
        super(Component.literal("Create New World"));
    }

    private void onCreate() {
        created++;
        minecraft.gui.setScreen(null);
    }

    /** How many times the world was created from this screen. */
    public int created() {
        return created;
    }
}
