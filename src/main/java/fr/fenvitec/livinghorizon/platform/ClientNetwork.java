package fr.fenvitec.livinghorizon.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client-side Fabric payload receiver registration. */
public final class ClientNetwork {
	private ClientNetwork() {}

	/**
	 * Registers the Fabric client receiver, a global play receiver for {@link Network.Payload} that
	 * forwards into {@link Network}; {@link Network} itself is shared code.
	 */
	public static void register() {
		// Runs when the payload arrives and passes its data straight to the shared
		// Network.receive.
		ClientPlayNetworking.registerGlobalReceiver(Network.Payload.TYPE, (payload, context) -> Network.receive(payload.data()));
	}
}
