package fr.fenvitec.livinghorizon.track;

import fr.fenvitec.livinghorizon.LivingHorizonClient;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Reads the mobs around the player from the single-player world's own server, for the client to keep. */
public final class MobScan {
	/** Set while a scan is running: one at a time. */
	private static volatile boolean running;

	private MobScan() {}

	/** Whether a scan can start: a single-player world is open and no scan is running. */
	public static boolean available(Minecraft minecraft) {
		return !running && minecraft.getSingleplayerServer() != null && minecraft.level != null;
	}

	/**
	 * Reads, on the server's thread, the mobs of the shared kinds within {@code radius} chunks of the
	 * player in his dimension; the client keeps them in place of what it had in that circle, and the
	 * player is told how many were found.
	 */
	public static void start(Minecraft minecraft, int radius) {
		IntegratedServer server = minecraft.getSingleplayerServer();
		LocalPlayer player = minecraft.player;
		if (server == null || player == null) return;
		running = true;
		ResourceKey<Level> dimension = player.level().dimension();
		PositionsMessage.Mobs around = new PositionsMessage.Mobs(new ArrayList<>(),
				SharedPositions.dimensionId(dimension), player.getX(), player.getZ(), radius * 16.0);
		server.submit(() -> {
			ServerLevel level = server.getLevel(dimension);
			if (level == null) return around;
			for (Entity entity : level.getAllEntities()) {
				String type = EntityType.getKey(entity.getType()).toString();
				int kind = MobKinds.TYPES.indexOf(type) + 1;
				if (kind == 0 || entity.isRemoved() || !around.covers(around.dimension(), entity.getX(), entity.getZ()))
					continue;
				String field = MobKinds.variantField(type);
				int variant = field != null ? EntityNbt.save(entity, level).getIntOr(field, 0) & 0x7FF : 0;
				around.mobs().add(new PositionsMessage.Mob(entity.getUUID(), entity.getX(), entity.getY(), entity.getZ(),
						kind, around.dimension(), entity instanceof LivingEntity living && living.isBaby(), variant));
			}
			return around;
		}).whenComplete((found, error) -> {
			running = false;
			if (error != null) {
				LivingHorizonClient.LOGGER.warn("The mob scan failed", error);
				return;
			}
			FarPlayerTracker.get().mobs().replace(found);
			minecraft.gui.hud.getChat().addClientSystemMessage(
					Component.translatable("livinghorizon.scan.done", found.mobs().size()));
		});
	}
}
