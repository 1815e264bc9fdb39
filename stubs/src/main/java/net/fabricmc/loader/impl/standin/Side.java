package net.fabricmc.loader.impl.standin;

/** Part of the stand-in for Fabric Loader: which side a run plays, the game's client or a dedicated server. */
public enum Side {
    CLIENT, SERVER
}
