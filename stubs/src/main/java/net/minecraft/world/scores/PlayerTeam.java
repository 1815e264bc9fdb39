package net.minecraft.world.scores;

/** Stand-in for the game's PlayerTeam: a named scoreboard team. Not the game's code. */
public class PlayerTeam {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
