package fr.fenvitec.livinghorizon.platform;

import fr.fenvitec.livinghorizon.track.FarPlayerTracker;
import fr.fenvitec.livinghorizon.track.PositionsMessage;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** The positions payload, shared by the server that sends it and the client that receives it. */
public final class Network {
	private Network() {}

	/** One message of {@link PositionsMessage}, as bytes. */
	public record Payload(byte[] data) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Payload> TYPE =
				new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("livinghorizon", "positions"));
		public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = CustomPacketPayload.codec(
				(payload, buf) -> buf.writeByteArray(payload.data()), buf -> new Payload(buf.readByteArray()));

		@Override
		public CustomPacketPayload.Type<Payload> type() {
			return TYPE;
		}
	}

	/** Registers the payload type, on both sides. */
	public static void register() {
		PayloadTypeRegistry.playS2C().register(Payload.TYPE, Payload.CODEC);
	}

	/** Whether the player's client has the mod, and so can receive positions. */
	public static boolean canSend(ServerPlayer player) {
		return ServerPlayNetworking.canSend(player, Payload.TYPE);
	}

	public static void send(ServerPlayer player, byte[] data) {
		ServerPlayNetworking.send(player, new Payload(data));
	}

	/** A message arrived on the client; one that cannot be read is ignored. */
	public static void receive(byte[] data) {
		PositionsMessage.Decoded message = PositionsMessage.read(data);
		if (message != null) FarPlayerTracker.get().accept(message);
	}
}
