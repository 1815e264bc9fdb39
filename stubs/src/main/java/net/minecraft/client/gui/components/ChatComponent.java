package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's chat panel: keeps the messages added to it. Not the game's code. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /** The messages shown so far, oldest first. */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
