/*
 * Hooks the server tick to run this server's position publisher once every PERIOD ticks, and saves
 * the publisher's data when the server stops. One runtime failure turns publishing off for the
 * rest of this server instance's life.
 */
package fr.fenvitec.livinghorizon.mixin;

import fr.fenvitec.livinghorizon.track.PositionPublisher;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The server tick is the trigger for sharing positions; stopping the server saves them. */
@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {

	@Unique
	private boolean livinghorizon$failed;

	@Inject(method = "tickServer", at = @At("HEAD"))
	private void livinghorizon$sharePositions(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
		// The cast through Object is needed because the mixin class does not extend
		// MinecraftServer at compile time.
		MinecraftServer self = (MinecraftServer) (Object) this;
		if (livinghorizon$failed || self.getTickCount() % PositionPublisher.PERIOD != 0) return;
		try {
			PositionPublisher.of(self).run();
		} catch (RuntimeException e) {
			LoggerFactory.getLogger("Living Horizon")
					.warn("Could not share the positions of this server, giving up", e);
			// The flag lives on this server instance, so a later server starts with publishing
			// enabled again.
			livinghorizon$failed = true;
		}
	}

	/**
	 * With require = 0, the mixin still applies if stopServer cannot be found; positions are then
	 * simply not saved.
	 */
	@Inject(method = "stopServer", at = @At("HEAD"), require = 0)
	private void livinghorizon$savePositions(CallbackInfo ci) {
		PositionPublisher publisher = PositionPublisher.existing((MinecraftServer) (Object) this);
		// Saves only when a publisher already exists for this server, so stopping never creates
		// one.
		if (publisher != null) publisher.save();
	}
}
