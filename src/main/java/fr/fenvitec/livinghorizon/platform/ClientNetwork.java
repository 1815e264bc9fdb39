package fr.fenvitec.livinghorizon.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client-side Fabric payload receiver registration. */
public final class ClientNetwork {
	private ClientNetwork() {}

	/** Registers the Fabric client receiver; {@link Network} itself is shared code.
	@effects registers a global play receiver for {@link Network.Payload}, forwarding into {@link Network}. */
	public static void register() {
		// Runs when the payload arrives and passes its data straight to the shared
		// Network.receive.
		ClientPlayNetworking.registerGlobalReceiver(Network.Payload.TYPE, (payload, context) -> Network.receive(payload.data()));
	}
}
