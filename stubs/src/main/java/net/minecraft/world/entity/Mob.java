package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for the game's Mob: here one plain class for every mob kind. Not the game's code. */
public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
