package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/**
 * Stand-in for the game's EntityType: a kind of entity, its id and how to make one. The kinds are in
 * {@link EntityTypes}. Not the game's code.
 */
public final class EntityType<T extends Entity> {
    private final Identifier id;
    private final EntityFactory<T> factory;

    EntityType(Identifier id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.id;
    }

    /** A new entity of this kind in the level, not yet added to it; null for kinds not made this way (players). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        return "EntityType{" + id + "}";
    }

    /** Makes an entity of a kind. */
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
