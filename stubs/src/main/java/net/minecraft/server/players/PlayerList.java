package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the game's PlayerList: the players online on a server. Not the game's code. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ServerPlayer> view = Collections.unmodifiableList(players);

    /** The player joins: he is listed and put into his level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /** The player leaves: he is no longer listed, and is taken out of his level. */
    public void remove(ServerPlayer player) {
        if (players.remove(player)) player.discard();
    }

    public List<ServerPlayer> getPlayers() {
        return view;
    }
}
