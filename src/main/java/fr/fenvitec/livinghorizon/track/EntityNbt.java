package fr.fenvitec.livinghorizon.track;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;

/** An entity's saved NBT. */
public final class EntityNbt {
	private EntityNbt() {}

	/** The entity as the game saves it, without its type id, with the level's registries. */
	public static CompoundTag save(Entity entity, Level level) {
		TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
		entity.saveWithoutId(output);
		return output.buildResult();
	}
}
