package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for the game's EntityTypes: the kinds of entity the mod and its example name. Every mob
 * kind makes a plain {@link Mob}. Not the game's code.
 */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"), null);
    public static final EntityType<Mob> COW = mob("cow");
    public static final EntityType<Mob> PIG = mob("pig");
    public static final EntityType<Mob> SHEEP = mob("sheep");
    public static final EntityType<Mob> CHICKEN = mob("chicken");
    public static final EntityType<Mob> HORSE = mob("horse");
    public static final EntityType<Mob> DONKEY = mob("donkey");
    public static final EntityType<Mob> MULE = mob("mule");
    public static final EntityType<Mob> LLAMA = mob("llama");
    public static final EntityType<Mob> TRADER_LLAMA = mob("trader_llama");
    public static final EntityType<Mob> GOAT = mob("goat");
    public static final EntityType<Mob> CAMEL = mob("camel");
    public static final EntityType<Mob> CAT = mob("cat");
    public static final EntityType<Mob> WOLF = mob("wolf");
    public static final EntityType<Mob> FOX = mob("fox");
    public static final EntityType<Mob> OCELOT = mob("ocelot");
    public static final EntityType<Mob> PANDA = mob("panda");
    public static final EntityType<Mob> POLAR_BEAR = mob("polar_bear");
    public static final EntityType<Mob> RABBIT = mob("rabbit");
    public static final EntityType<Mob> MOOSHROOM = mob("mooshroom");
    public static final EntityType<Mob> TURTLE = mob("turtle");
    public static final EntityType<Mob> FROG = mob("frog");
    public static final EntityType<Mob> ARMADILLO = mob("armadillo");
    public static final EntityType<Mob> SNIFFER = mob("sniffer");
    public static final EntityType<Mob> VILLAGER = mob("villager");
    public static final EntityType<Mob> WANDERING_TRADER = mob("wandering_trader");
    public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem");
    public static final EntityType<Mob> SNOW_GOLEM = mob("snow_golem");
    public static final EntityType<Mob> SLIME = mob("slime");
    public static final EntityType<Mob> MAGMA_CUBE = mob("magma_cube");
    public static final EntityType<Mob> PARROT = mob("parrot");
    public static final EntityType<Mob> ZOMBIE = mob("zombie");

    private EntityTypes() {}

    /**
     * Makes a kind with only an id and a factory and registers it nowhere, unlike the game, whose
     * kinds also carry a mob category and a hit box size and sit in the built-in entity type
     * registry.
     */
    private static EntityType<Mob> mob(String name) {
        return new EntityType<>(Identifier.withDefaultNamespace(name), Mob::new);
    }
}
