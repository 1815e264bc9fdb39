package fr.fenvitec.livinghorizon.track;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.client.entity.ClientMannequin;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Client entities used as puppets for the shown dots.
 */
public final class Puppets {
	private Puppets() {}

	/** Puppets are numbered downwards from a large negative id. */
	private static int next = -1_000_000;

	public static <T extends Entity> @Nullable T numbered(@Nullable T entity) {
		// A null entity does not use up a number. Each puppet gets a distinct id, one below the
		// last.
		if (entity != null) entity.setId(next--);
		return entity;
	}

	public static <T extends Entity> @Nullable T create(EntityType<T> type, Level level) {
		return numbered(type.create(level, EntitySpawnReason.LOAD));
	}

	/** Keeps the entity at rest, see {@code MobGait}. */
	public static Runnable atRest(Entity entity) {
		return MobGait.atRest(entity);
	}

	/** A remote player puppet with all its skin layers shown. */
	public static RemotePlayer player(ClientLevel level, GameProfile profile) {
		RemotePlayer player = numbered(new RemotePlayer(level, profile));
		// 0x7F sets the seven low bits, one for each skin layer, so all of them are shown.
		player.getEntityData().set(Avatar.DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0x7F);
		return player;
	}

	/**
	 * Applies the skin of a mannequin once its lookup is done.
	 */
	public static void skin(Entity entity) {
		if (!(entity instanceof ClientMannequin mannequin)
				|| mannequin.skinLookup == null || !mannequin.skinLookup.isDone()) return;
		CompletableFuture<Optional<PlayerSkin>> lookup = mannequin.skinLookup;
		/* The lookup is taken only once. */
		mannequin.skinLookup = null;
		try {
			// The lookup is done, so join does not block. It throws when the lookup failed.
			lookup.join().ifPresent(mannequin::setSkin);
		} catch (RuntimeException unknown) {
			/* A failed lookup leaves the default skin. */
		}
	}

	/**
	 * Keeps the cape of a mannequin still by pinning its cloak to the position of the entity.
	 */
	public static void cape(Entity entity) {
		if (!(entity instanceof ClientMannequin mannequin)) return;
		ClientAvatarState state = mannequin.avatarState();
		// The cloak's current and previous positions follow the entity's, so the cape does not lag
		// behind and swing.
		state.xCloak = mannequin.getX();
		state.yCloak = mannequin.getY();
		state.zCloak = mannequin.getZ();
		state.xCloakO = mannequin.xo;
		state.yCloakO = mannequin.yo;
		state.zCloakO = mannequin.zo;
	}

	/** Drives the walk animation of a puppet. */
	public static void walk(LivingEntity entity, float speed, float multiplier, float scale) {
		entity.walkAnimation.update(speed, multiplier, scale);
	}
}
