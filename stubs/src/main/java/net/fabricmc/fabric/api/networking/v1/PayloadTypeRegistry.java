package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for Fabric API's PayloadTypeRegistry: the codecs of the payloads a server sends. Not Fabric's code. */
public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {
    /** Registers a type once; a second registration of the same type is refused. */
    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    /** The payloads sent from the server to the clients while playing. */
    static PayloadTypeRegistry<FriendlyByteBuf> playS2C() {
        return PayloadTypes.PLAY_S2C;
    }
}
