package net.minecraft.client.input;

/** Stand-in for the game's KeyEvent: a key press or release, with its key code, scan code and modifiers. Not the game's code. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
