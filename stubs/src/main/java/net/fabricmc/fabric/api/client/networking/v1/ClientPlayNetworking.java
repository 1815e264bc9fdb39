package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalClient;
import net.fabricmc.fabric.impl.networking.PayloadTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API's ClientPlayNetworking: the receivers of this JVM's client. Not Fabric's code. */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /**
     * Adds the receiver of a registered payload type; false when that type has one already. A type with no
     * registered codec is refused.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypes.PLAY_S2C.codec(type) == null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered");
        }
        return LocalClient.addReceiver(type, handler);
    }

    /** Receives one payload. */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a payload was received. */
    public interface Context {}
}
