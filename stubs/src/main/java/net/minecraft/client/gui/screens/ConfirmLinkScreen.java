package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's ConfirmLinkScreen: asks whether to open a web address, showing the
 * address; the callback opens it on yes. Not the game's code.
 */
public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(BooleanConsumer callback, URI uri, boolean trusted) {
        super(callback,
                Component.literal(trusted ? "Open this link?" : "Open this link from an unknown website?"),
                Component.literal(uri.toString()));
    }
}
