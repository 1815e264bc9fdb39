package net.minecraft.world.level;

/** Stand-in for the game's GameType: the game modes, with their saved ids. Not the game's code. */
public enum GameType {
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
