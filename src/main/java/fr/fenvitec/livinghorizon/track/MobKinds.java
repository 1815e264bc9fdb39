package fr.fenvitec.livinghorizon.track;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The kinds of mobs whose positions are shared. */
public final class MobKinds {
	private MobKinds() {}

	/**
	 * The entity ids of the shared kinds. A message carries the index + 1, so new kinds go at the end
	 * and none is ever moved or removed.
	 */
	public static final List<String> TYPES = List.of(
			"minecraft:cow", "minecraft:pig", "minecraft:sheep", "minecraft:chicken",
			"minecraft:horse", "minecraft:donkey", "minecraft:mule", "minecraft:llama",
			"minecraft:trader_llama", "minecraft:goat", "minecraft:camel", "minecraft:cat",
			"minecraft:wolf", "minecraft:fox", "minecraft:ocelot", "minecraft:panda",
			"minecraft:polar_bear", "minecraft:mooshroom", "minecraft:turtle", "minecraft:frog",
			"minecraft:armadillo", "minecraft:sniffer", "minecraft:villager", "minecraft:wandering_trader",
			"minecraft:iron_golem", "minecraft:snow_golem", "minecraft:rabbit", "minecraft:slime",
			"minecraft:magma_cube");

	/** The numeric NBT field holding the variant of each kind that has one. */
	private static final Map<String, String> VARIANTS = Map.of(
			"minecraft:sheep", "Color",
			"minecraft:horse", "Variant",
			"minecraft:llama", "Variant",
			"minecraft:trader_llama", "Variant",
			"minecraft:rabbit", "RabbitType",
			"minecraft:slime", "Size",
			"minecraft:magma_cube", "Size");

	/** The numeric NBT field holding the variant of that kind, or null when it has none. */
	public static @Nullable String variantField(String type) {
		return VARIANTS.get(type);
	}
}
