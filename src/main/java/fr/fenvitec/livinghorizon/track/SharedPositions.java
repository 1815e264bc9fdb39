package fr.fenvitec.livinghorizon.track;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** How positions name what they refer to. */
public final class SharedPositions {
	private SharedPositions() {}

	/** The dimension's id, for example {@code minecraft:overworld}. */
	public static String dimensionId(ResourceKey<Level> dimension) {
		return dimension.identifier().toString();
	}
}
