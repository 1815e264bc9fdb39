package com.mojang.blaze3d;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's Blaze3D helpers: there is no browser to open, so {@link #openUri} records
 * the address it was asked to open. Not the game's code.
 */
public final class Blaze3D {
    private static final List<URI> OPENED = new ArrayList<>();

    private Blaze3D() {
    }

    public static synchronized void openUri(URI uri) {
        OPENED.add(uri);
    }

    /** The addresses asked for so far, oldest first. */
    public static synchronized List<URI> openedUris() {
        return List.copyOf(OPENED);
    }
}
