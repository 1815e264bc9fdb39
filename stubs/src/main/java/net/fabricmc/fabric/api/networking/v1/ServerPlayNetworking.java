package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalClient;
import net.fabricmc.fabric.impl.networking.PayloadTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Fabric API's ServerPlayNetworking: sends payloads to the in-process client joined as a player.
 * Not Fabric's code.
 */
public final class ServerPlayNetworking {
    /** The most bytes the game lets a payload from the server weigh. */
    private static final int MAX_PAYLOAD_BYTES = 1 << 20;

    private ServerPlayNetworking() {}

    /** Whether the player's client has a receiver for that type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return LocalClient.canReceive(player, type);
    }

    /**
     * Encodes the payload with its registered codec and hands the decoded copy to the player's client. An
     * unregistered type, a player whose client cannot receive it, or a payload over 1 MiB is refused.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        deliver(player, payload.type(), payload);
    }

    private static <T extends CustomPacketPayload> void deliver(
            ServerPlayer player, CustomPacketPayload.Type<T> type, CustomPacketPayload payload) {
        StreamCodec<? super FriendlyByteBuf, T> codec = PayloadTypes.PLAY_S2C.codec(type);
        if (codec == null) throw new IllegalArgumentException("Payload type " + type.id() + " is not registered");
        if (!LocalClient.canReceive(player, type)) {
            throw new IllegalStateException("The client of this player cannot receive " + type.id());
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        codec.encode(buffer, typed);
        if (buffer.readableBytes() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Payload " + type.id() + " weighs " + buffer.readableBytes()
                    + " bytes, more than " + MAX_PAYLOAD_BYTES);
        }
        T copy = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + type.id() + " left " + buffer.readableBytes() + " bytes unread");
        }
        LocalClient.deliver(type, copy);
    }
}
