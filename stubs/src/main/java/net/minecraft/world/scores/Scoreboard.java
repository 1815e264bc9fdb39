package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the game's Scoreboard: its teams and which team each player (by name) is in. Not the game's code. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** A new team; throws when the name is taken. */
    public synchronized PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team is already named " + name);
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    /** Puts the player in the team, out of any other. */
    public synchronized boolean addPlayerToTeam(String player, PlayerTeam team) {
        return teamsByPlayer.put(player, team) != team;
    }

    public synchronized PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
