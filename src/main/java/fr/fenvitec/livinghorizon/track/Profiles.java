/*
 * Thin static accessors over authlib's profile and property records, used where the look of a
 * player is read (his textures property, its value and signature) and where a puppet needs a
 * profile rebuilt from one texture; withSkin builds a new profile whose property map holds only
 * that single textures entry.
 */
package fr.fenvitec.livinghorizon.track;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class Profiles {
	private Profiles() {}

	public static String name(GameProfile profile) {
		return profile.name();
	}

	public static UUID id(GameProfile profile) {
		return profile.id();
	}

	/** The properties of the profile, the skin textures among others. */
	public static PropertyMap properties(GameProfile profile) {
		return profile.properties();
	}

	public static String value(Property property) {
		return property.value();
	}

	/**
	 * Nullable: an unsigned texture has no signature, and the look keeps it null.
	 */
	public static @Nullable String signature(Property property) {
		return property.signature();
	}

	/** A profile carrying only the given skin textures. */
	public static GameProfile withSkin(UUID id, String name, Property textures) {
		return new GameProfile(id, name, new PropertyMap(ImmutableMultimap.of("textures", textures)));
	}
}
